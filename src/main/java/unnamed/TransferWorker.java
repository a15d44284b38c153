package unnamed;

/**
 * Receives the answer of one licence check: licensed, not licensed, or an error.
 */
public interface TransferWorker {
    void onSuccess();

    void onNotLicensed();

    void onError();
}
