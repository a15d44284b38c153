/*
 * Copies or moves a list of media items into a destination folder on a worker thread while a
 * progress dialog shows the percent done and the time left. The caller fills items, destination,
 * totalBytes, deleteSource and listener, then calls showProgressDialog. That call shows the dialog
 * and starts TransferThread. The thread copies each item's source through one FileCopyListener,
 * which records results and posts UI updates to the handler. The volatile cancelled flag is shared
 * by the Stop button, the error path and the worker loop. Success, cancel and failure each report
 * back on the handler's thread.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public final class TransferTask {
    /**
     * Used as the percent denominator, so it should hold the combined size of all items before
     * showProgressDialog is called.
     */
    public long totalBytes;
    public boolean deleteSource;
    public ArrayList<MediaItem> items;
    public AbstractFile destination;
    public TransferListener listener;
    public Context context;
    Dialog progressDialog;
    /**
     * Volatile because the Stop button and the error callback set it while the worker thread reads
     * it.
     */
    volatile boolean cancelled;
    ProgressBar progressBar;
    TextView percentText, timeText;
    public Handler handler;

    public TransferTask(Context context) {
        this.context = context;
        // A Handler built without arguments binds to the Looper of the calling thread. The task
        // should therefore be built on the UI thread, since every posted update touches views.
        handler = new Handler();
    }

    public final void showProgressDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only raises the flag. The worker sees it through isCancelled and after each
                // item.
                cancelled = true;
            }
        });
        View view = View.inflate(context, R.layout.progress_dialog, null);
        progressBar = view.findViewById(R.id.progressBar);
        percentText = view.findViewById(R.id.percentText);
        timeText = view.findViewById(R.id.timeText);
        TextView info = view.findViewById(R.id.InfoText);
        info.setText(deleteSource ? R.string.moving_in_progress : R.string.copying_in_progress);
        builder.setView(view);
        progressDialog = UiUtils.setDialogWrapContent(builder.show());

        // The progress views are assigned before the thread starts, so the first progress update
        // finds them.
        new TransferThread().start();
    }

    /**
     * Posts to the handler so that the listener first gets the partial results and then
     * onFinished, followed by an error alert. The success path does not call onFinished.
     */
    public final void notifyFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTransferred(results, deleteSource);
                    listener.onFinished();
                }
                UiUtils.showHtmlAlert(context, R.string.error, R.string.general_error);
            }
        });
    }

    public interface TransferListener {
        void onTransferred(ArrayList<Pair<MediaItem, AbstractFile>> target, boolean wasMoving);

        void onFinished();
    }

    /**
     * Created by the worker when run starts, and read by runnables that later run on the handler's
     * thread.
     */
    ArrayList<Pair<MediaItem, AbstractFile>> results;

    final class TransferThread extends Thread {
        /**
         * bytesDone sums the destination lengths of finished items, and startTime marks the start
         * of the whole transfer for the rate.
         */
        private long bytesDone, startTime;
        private MediaItem currentItem;
        private AbstractFile.FileCopyListener itemListener = new AbstractFile.FileCopyListener() {
            @Override
            public void onError() {
                // Setting the flag makes run return after the current copyTo instead of going on
                // to the next item.
                cancelled = true;
                progressDialog.dismiss();
                notifyFailed();
            }

            @Override
            public void onProgress(long copied) {
                final long total = bytesDone + copied;
                // For example, with 40 MB done, 10 MB copied of the current item and totalBytes
                // 200 MB, total is 50 MB and the percent is 25. After 20000 ms elapsed, timeLeft
                // is 150 * 20000 / 50 = 60000 ms.
                final int percent = (int) ((float) total / totalBytes * 100);
                // remaining time estimated from the average rate so far
                final long timeLeft = ((totalBytes - total) * (System.currentTimeMillis() - startTime)) / total;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(percent);
                        percentText.setText(percent + " %");
                        // The estimate is shown only after 10 seconds, while earlier updates show
                        // just the percent.
                        if (System.currentTimeMillis() - startTime >= 10 * 1000) {
                            timeText.setText(AppUtils.formatDuration(timeLeft));
                        }
                    }
                });
            }


            @Override
            public boolean isCancelled() {
                return cancelled;
            }

            @Override
            public void onCanceled(AbstractFile destination) {
                // On cancel the listener gets the partial results but no onFinished call and no
                // alert.
                cancelled = true;
                progressDialog.dismiss();
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTransferred(results, deleteSource);
                        }
                    });
                }
            }

            @Override
            public void onCopied(AbstractFile source, AbstractFile destination) {
                // currentItem is set by run just before each copy, so it pairs the right item with
                // its destination.
                results.add(new Pair<>(currentItem, destination));
                destination.setLastModified(source.lastModified());
                // Adding the copied length here makes the next item's progress start from the
                // bytes already finished.
                bytesDone += destination.length();
                // When moving, a source is deleted only after its own copy has completed.
                if (deleteSource)
                    source.delete();
            }
        };

        @Override
        public void run() {
            results = new ArrayList<>(items.size());
            startTime = System.currentTimeMillis();
            for (MediaItem item : items) {
                currentItem = item;
                AbstractFile source = item.resolveSource(context);
                // Each source gets an empty file named after it under destination, created before
                // the copy starts.
                source.copyTo(destination.createFile(source.getName()), itemListener);
                // A cancelled or failed transfer returns here and skips the dismiss and success
                // alert below.
                if (cancelled) return;
            }
            progressDialog.dismiss();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onTransferred(results, deleteSource);
                    int textResourceId;
                    // The message depends on whether exactly one item was transferred and on
                    // whether it was a move or a copy.
                    if (items.size() == 1)
                        textResourceId = deleteSource ? R.string.file_has_been_moved : R.string.file_has_been_copied;
                    else
                        textResourceId = deleteSource ? R.string.files_have_been_moved : R.string.files_have_been_copied;
                    UiUtils.showHtmlAlert(context, R.string.info, textResourceId);
                }
            });
        }
    }
}
