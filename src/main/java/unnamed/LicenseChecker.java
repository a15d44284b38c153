package unnamed;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of one license check. The listener collects results, and invokeCallback reports
 * them once.
 */
public final class LicenseChecker {
	
	/**
	 * Available license checker results.
	 */
	public enum LicenseResult {
		/**
		 * The application is not licensed to the user.
		 */
		NOT_LICENSED,
		
		/**
		 * The signature of the APK is different to the signature used by developer.
		 */
		SIGNATURE_NOT_VALID,
		
		/**
		 * The installer ID is not valid.
		 */
		INVALID_INSTALLER_ID;
	}
	
	/**
	 * App distribution sources.
	 */
	public enum Store {
		/**
		 * Google Play Distribution
		 */
		GOOGLE_PLAY("com.android.vending|com.google.android.feedback"),
		
		/**
		 * Amazon App Store Distribution
		 */
		AMAZON_APP_STORE("com.amazon.venezia");
		
		/**
		 * packages holds installer package names separated by '|'. toString returns that string
		 * unchanged.
		 */
		private Store(String packages) {
            this.packages = packages;
        }

		public final String packages;
		
		@Override
        public String toString() {
            return packages;
        }
	}
	
	/**
	 * Callback receiving the license check results.
	 */
	public interface Callback {
		/**
		 * @param results license check results
		 */
		void onResults(LicenseResult[] results);
		
		void onFinished();
	}
	
	public LicenseChecker(Context context) {
		this.context = context;
		this.allowedPackages = new ArrayList<String>();
	}
	
	public boolean accepted;
	public boolean finished;
	
	public Context context;
	public List<String> allowedPackages;
	/**
	 * results is not created by the constructor; check creates it before the listener adds to it or
	 * invokeCallback runs.
	 */
	public ArrayList<LicenseResult> results;
	public boolean ready;
	
	public Callback callback;
	/**
	 * Exactly one callback method runs. onResults gets a non-empty array, and onFinished runs when
	 * no results were collected. callback must be non-null.
	 */
	public void invokeCallback() {
		if(results.size() > 0) {
			LicenseResult[] results = new LicenseResult[this.results.size()];
			callback.onResults(this.results.toArray(results));
		} else {
			callback.onFinished();
		}
	}
	
	/**
	 * Asks the licence server about this package. Its answer reaches the callback through a
	 * LicenseCheckerListener.
	 */
	public void check(Callback callback) {
		this.callback = callback;
		results = new ArrayList<LicenseResult>();
		TransferJob job = new TransferJob(new StrictResultSink(), new NullTransferListener(),
				new LicenseCheckerListener(this), new SecureRandom().nextInt(), context.getPackageName(), "78");
		LicenseServer.checkLicense(job);
	}
	
	public String publicKey;
	
	public String deviceId;
}
