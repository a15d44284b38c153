/*
 * Shared state for one download, extract and copy run, read and written by the storage, download,
 * extract and copy callbacks on worker threads and on the main thread.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public final class FileCopyTask {

    public FileListItem sourceItem;
    AbstractFile storageRoot;
    public Context context;
    public Callback callback;
    /**
     * Volatile because the main thread sets it and worker threads poll it.
     */
    public volatile boolean cancelled;
    /**
     * Sum of the lengths of the files copied so far; ExtractCallback resets it to 0 before
     * copying.
     */
    long bytesCopied;
    public Dialog progressDialog;
    ProgressBar progressBar;
    public File tempFile;
    TextView percentText;
    TextView messageText;
    Handler handler;

    public FileCopyTask(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts to the main thread, so worker threads may call it; the bar and percent text restart at
     * zero.
     */
    final void showStatus(final int messageId) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                messageText.setText(messageId);
                progressBar.setProgress(0);
                percentText.setText("0 %");
            }
        });
    }

    /**
     * onDone follows a full copy, onCancel follows a download error, and onFail follows a failed
     * extraction, extract listing or copy.
     */
    public interface Callback {
        void onDone();
        void onCancel();
        void onFail();
    }
}
