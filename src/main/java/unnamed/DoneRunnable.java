/*
 * Posted to the main thread to report a finished copy through the callback.
 */
package unnamed;

final class DoneRunnable implements Runnable {

    final FileCopyTask task;

    DoneRunnable(FileCopyTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.onDone();
    }

}
