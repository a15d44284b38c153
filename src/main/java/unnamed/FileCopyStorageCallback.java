/*
 * Starts a copy run once storage access is granted: it keeps the chosen root, removes leftover
 * temporary files, shows the progress dialog and launches the download thread. The dialog's views
 * are stored on the task for later progress updates.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

public final class FileCopyStorageCallback implements StorageAccessActivity.StorageAccessHelper.ResultCallback {

    final FileCopyTask task;

    public FileCopyStorageCallback(FileCopyTask task) {
        this.task = task;
    }

    @Override
    public final void onStorageResult(AbstractFile root, boolean success) {
        // A failed storage request does nothing: no dialog and no callback.
        if (success) {

            task.storageRoot = root;

            AbstractFile[] files = task.storageRoot.listFiles();
            if (files != null) {
                for (AbstractFile f : files) {
                    String name = f.getName();
                    // These names match the empty copy targets that ExtractCallback creates.
                    if (name.startsWith("mac_") && name.endsWith(".tmp")) {
                        f.delete();
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(task.context);
            // Back and outside touches cannot close it, so the cancel button, which sets the flag,
            // is the only way out.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, new CancelClickListener(task));
            View layout = View.inflate(task.context, R.layout.dialog_video_copy, null);
            // These views must be set before showStatus, whose posted runnable writes to them.
            task.progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
            task.percentText = (TextView) layout.findViewById(R.id.percentText);
            task.messageText = (TextView) layout.findViewById(R.id.messageText);
            ((TextView) layout.findViewById(R.id.warningText)).setText(R.string.storage_permission_warning);
            builder.setView(layout);

            layout.setKeepScreenOn(true);

            task.progressDialog = UiUtils.setDialogWrapContent(builder.show());
            task.showStatus(R.string.ui_preparing_for_copy);

            // sourceItem.url is downloaded to tempFile.
            new Thread(new DownloadTask(task.sourceItem.url, task.tempFile, new DownloadCallback(task))).start();

        }
    }

}
