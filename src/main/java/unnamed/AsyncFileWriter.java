/*
 * Queues byte arrays with their destination paths and writes them in submission order on a single
 * background thread, which starts when the writer is constructed. write() appends a task, raises
 * pendingCount and interrupts the thread to wake it from an indefinite sleep. The thread drains
 * the queue, overwriting each file, then lowers the count. Both sides change the queue and count
 * under the queue's lock and report each new count to the optional listener while holding it.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

/**
 * Writes byte arrays to files on a background thread.
 *
 */
public final class AsyncFileWriter {

    public interface PendingListener {
        void onPendingChanged(int value);
    }

    public static AsyncFileWriter instance;

    public PendingListener listener;
    public boolean quitting;
    public volatile int pendingCount;

    final LinkedList<WriteTask> queue = new LinkedList<>();

    final class WriterThread extends Thread {

        WriterThread() {
            start();
        }

        @Override public final void run() {
            WriteTask task;
            while (true) {
                task = null;
                synchronized (queue) {
                    // quitting is read only when the queue is empty, so queued writes finish
                    // before the thread exits.
                    if (queue.size() > 0)
                        task = queue.removeFirst();
                    else if (quitting)
                        break;
                }
                // An interrupt that arrives while a file is being written stays set, so the next
                // sleep throws at once and the wake-up is not lost.
                if (task == null) try {
                    Thread.sleep(Long.MAX_VALUE);
                    break;
                } catch (Exception ignored) { }
                else {
                    // Any failure, including a path with no parent directory, is only printed, and
                    // the task still counts as done.
                    try {
                        File file = new File(task.path);
                        //noinspection ResultOfMethodCallIgnored
                        file.getParentFile().mkdirs();
                        FileOutputStream stream = new FileOutputStream(file);
                        stream.write(task.data, 0, task.data.length);
                        stream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    synchronized (queue) {
                        --pendingCount;
                        notifyPending();
                    }
                }
            }
        }

    }

    final class WriteTask {
        protected byte[] data;
        protected String path;
        WriteTask(byte[] data, String path) {
            this.data = data;
            this.path = path;
        }
    }

    /**
     * Declared after queue, so field initialization order makes sure the queue exists before the
     * thread starts running.
     */
    private final WriterThread writerThread = new WriterThread();

    final void notifyPending() {
        PendingListener listener = this.listener;
        if (listener != null)
            listener.onPendingChanged(pendingCount);
    }

    public final synchronized void write(byte[] data, String path) {
        WriteTask task = new WriteTask(data, path);
        synchronized (queue) {
            queue.add(task);
            ++pendingCount;
            notifyPending();
            writerThread.interrupt();
        }
    }

}
