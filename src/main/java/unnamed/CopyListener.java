/*
 * Tracks one file copy from the extracted folder to the storage root, turns byte counts into a
 * percentage across all files, and undoes the run on failure. All instances for one run share the
 * task, the copiedFiles list and totalSize, so progress and cleanup cover every file.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;

final class CopyListener implements AbstractFile.FileCopyListener {

    final FileCopyTask task;
    final ArrayList<AbstractFile> copiedFiles;
    final long totalSize;
    final File[] files;

    CopyListener(FileCopyTask task, ArrayList<AbstractFile> copiedFiles, long totalSize, File[] files) {
        this.task = task;
        this.copiedFiles = copiedFiles;
        this.totalSize = totalSize;
        this.files = files;
    }

    /**
     * Deletes each extracted source file and each finished copy, raises the cancel flag so the
     * copy loop stops, then reports onFail on the main thread.
     */
    private void cancelCopy() {
        for (File f : this.files) {
            if (f.exists()) {
                f.delete();
            }
        }
        for (AbstractFile f : this.copiedFiles) {
            if (f.exists()) {
                f.delete();
            }
        }
        task.cancelled = true;
        task.handler.post(new Runnable() {
            @Override
            public final void run() {
                task.callback.onFail();
            }
        });
    }

    @Override
    public final void onError() {
        cancelCopy();
    }

    @Override
    public final void onProgress(final long progress) {
        // bytesCopied holds the files already done, so 300 bytes done plus 200 of the current file
        // over 1000 total shows 50.
        task.handler.post(new ProgressRunnable(task, (int)((task.bytesCopied + progress) * 100 / totalSize)));
    }

    @Override
    public final void onCanceled(AbstractFile destDir) {
        // Unlike cancelCopy, this posts no callback.
        destDir.delete();
        for (File f : this.files) {
            if (f.exists()) {
                f.delete();
            }
        }
        for (AbstractFile f : this.copiedFiles) {
            if (f.exists()) {
                f.delete();
            }
        }
    }

    @Override
    public final void onCopied(AbstractFile tempFile, AbstractFile realFile) {
        task.bytesCopied += tempFile.length();
        copiedFiles.add(realFile);
        tempFile.delete();
        if (!realFile.renameTo(tempFile.getName())) {
            cancelCopy();
        }
    }

    @Override
    public final boolean isCancelled() {
        return task.cancelled;
    }

}
