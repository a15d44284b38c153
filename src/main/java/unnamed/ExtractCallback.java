package unnamed;

import cz.sollaria.mobiusactioncam.R;
import java.io.File;
import java.util.ArrayList;

final class ExtractCallback implements FileUtils.ExtractListener {

    final FileCopyTask task;

    ExtractCallback(FileCopyTask task) {
        this.task = task;
    }

    @Override
    public final void onComplete() {
        // The archive is deleted first, so the listing below holds the extracted files rather than
        // the archive.
        task.tempFile.delete();
        task.showStatus(R.string.ui_copying_video);

        File path = task.tempFile.getParentFile();

        File[] files = path.listFiles();
        if (files != null) {

            ArrayList<AbstractFile> copiedFiles = new ArrayList<>();

            task.bytesCopied = 0;

            // The sum of all file sizes is the denominator for copy progress.
            long totalSize = 0;
            for (File f : files) {
                if (f.isFile()) totalSize += f.length();
            }

            for (File f : files) {
                // Only the archive's top-level files go to the card root; its folders stay here.
                if (f.isDirectory()) continue;

                AbstractFile src = AbstractFile.fromObject(task.context, f);
                // Each file gets its own new empty mac_<millis>.tmp file, which the next storage
                // access run deletes.
                AbstractFile destFile = task.storageRoot.createFile("mac_" + System.currentTimeMillis() + ".tmp");
                src.copyTo(destFile, new CopyListener(task, copiedFiles, totalSize, files));

                // Checked after each file. A cancel dismisses the dialog without calling the
                // callback here.
                if (task.cancelled) {
                    task.progressDialog.dismiss();
                    return;
                }

            }

            task.progressDialog.dismiss();
            // A download that held no file, such as a page instead of an archive, has installed
            // nothing.
            task.handler.post(copiedFiles.isEmpty() ? new FailRunnable(task) : new DoneRunnable(task));

        } else {
            // A null listing counts as failure.
            task.progressDialog.dismiss();
            task.handler.post(new FailRunnable(task));
        }
    }

    @Override
    public final void onProgress(int progress) {
        task.handler.post(new ProgressRunnable(task, progress));
    }

    @Override
    public final boolean shouldCancel() {
        return task.cancelled;
    }

    @Override
    public final void onCancelled() {
        task.tempFile.delete();
        // The files extracted so far go too, so that a later run does not copy them.
        File[] files = task.tempFile.getParentFile().listFiles();
        if (files != null) for (File f : files) f.delete();
        // UnzipRunnable also ends here when extraction fails, which no cancel asked for.
        if (!task.cancelled) {
            task.progressDialog.dismiss();
            task.handler.post(new FailRunnable(task));
        }
    }
}
