/*
 * Handles the download's outcome: on success it starts extraction on a new thread, and on error it
 * stops the run on the main thread.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;

final class DownloadCallback implements HttpHelper.DownloadListener {

    final FileCopyTask task;

    DownloadCallback(FileCopyTask task) {
        this.task = task;
    }

    @Override
    public final void onComplete() {

        task.showStatus(R.string.ui_decompressing_video);

        // The archive is extracted into its own folder, which ExtractCallback lists afterwards.
        new Thread(new UnzipRunnable(task.tempFile.getParentFile(), task.tempFile, new ExtractCallback(task))).start();

    }

    @Override
    public final void onProgress(int progress) {
        task.handler.post(new ProgressRunnable(task, progress));
    }

    @Override
    public final boolean isCancelled() {
        return task.cancelled;
    }

    @Override
    public final void onError() {
        task.handler.post(new Runnable() {
            @Override
            public final void run() {
                task.cancelled = true;
                task.progressDialog.dismiss();
                task.callback.onCancel();
            }
        });
    }

    @Override
    public final void onCancelled() {
        // Only the partial download is removed; no callback is posted.
        task.tempFile.delete();
    }
}
