package unnamed;

/**
 * Holds one transfer attempt and couples the worker's run state to the result sink's readiness.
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
        worker.cancel();
    }

    /**
     * The result is delivered first, so isReady() reflects it when choosing whether the worker
     * resumes or suspends.
     */
    final void handleResult(int flags, TransferRecord record) {
        resultSink.onResult(flags, record);

        if (resultSink.isReady()) {
            worker.resume();
        } else {
            worker.suspend();
        }
    }

    final void stop() {
        worker.suspend();
    }
}
