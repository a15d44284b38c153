package unnamed;

/**
 * Holds one licence request and passes the server's answer through the result sink to the worker.
 */
final class TransferJob {
    final TransferWorker worker;
    final String path;
    final String key;
    final int attempt;

    private final TransferListener listener;
    private final ResultSink resultSink;

    TransferJob(ResultSink resultSink, TransferListener listener, TransferWorker worker, int attempt, String path, String key) {
        this.resultSink = resultSink;
        this.listener = listener;
        this.worker = worker;
        this.attempt = attempt;
        this.path = path;
        this.key = key;
    }

    final void pause() {
        worker.onError();
    }

    /**
     * The result is delivered first, so isReady() reflects it when choosing whether the worker
     * hears success or a refusal.
     */
    final void handleResult(int flags, TransferRecord record) {
        resultSink.onResult(flags, record);

        if (resultSink.isReady()) {
            worker.onSuccess();
        } else {
            worker.onNotLicensed();
        }
    }

    final void stop() {
        worker.onNotLicensed();
    }
}
