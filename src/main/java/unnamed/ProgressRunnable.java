/*
 * Runs on the main thread to show a percent on the task's progress bar and as text such as "42 %".
 */
package unnamed;

final class ProgressRunnable implements Runnable {

    final int percent;
    final FileCopyTask task;

    ProgressRunnable(FileCopyTask task, int percent) {
        this.task = task;
        this.percent = percent;
    }

    @Override
    public final void run() {
        task.progressBar.setProgress(percent);
        task.percentText.setText(percent + " %");
    }

}
