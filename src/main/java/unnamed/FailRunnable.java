package unnamed;

/**
 * Posted to the main thread when extraction fails or the extracted files cannot be listed or
 * hold no file.
 */
final class FailRunnable implements Runnable {

    final FileCopyTask task;

    FailRunnable(FileCopyTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.onFail();
    }

}
