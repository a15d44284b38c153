/*
 * Callback that takes a flagged result record and reports readiness.
 */
package unnamed;

public interface ResultSink {
    void onResult(int flags, TransferRecord record);

    boolean isReady();
}
