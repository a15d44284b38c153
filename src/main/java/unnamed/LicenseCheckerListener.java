/*
 * Passes each transfer outcome back to its LicenseChecker. A not-licensed outcome first adds
 * NOT_LICENSED to the checker's results, and every outcome then calls invokeCallback.
 */
package unnamed;

public final class LicenseCheckerListener implements TransferWorker {

	final LicenseChecker checker;
	
	public LicenseCheckerListener(LicenseChecker checker) {
		this.checker = checker;
	}
	
	@Override
	public void onSuccess() {
		checker.invokeCallback();
	}

	@Override
	public void onNotLicensed() {
		checker.results.add(LicenseChecker.LicenseResult.NOT_LICENSED);
		checker.invokeCallback();
	}

	@Override
	public void onError() {
		checker.invokeCallback();
	}

}
