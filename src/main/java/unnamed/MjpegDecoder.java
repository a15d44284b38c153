/*
 * Plays motion-JPEG video stored in one of two container layouts, tagged MJPG or IJPG, by reading
 * each frame's compressed bytes from the file and decoding them into bitmaps for a render thread.
 * Frame positions live in frameOffsets as pairs of data offset and byte length, filled by
 * PrepareRunnable or readHeader before playback starts. The playback thread turns the wall-clock
 * time since startTime into a frame index, decodes that frame under bitmapLock and hands it to the
 * renderer with setPending. Seeks and stops go through the playback thread, and release must come
 * last because it recycles the bitmaps and closes the file.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

public final class MjpegDecoder {
    /**
     * Guards frame hand-off and stop state; it is also passed to the renderer's constructor, so
     * both sides share this one object.
     */
    final Object frameLock = new Object();
    /**
     * Held around every read-and-decode and around seek position changes, so the two alternating
     * bitmaps and currentFrame always change together.
     */
    final Object bitmapLock = new Object();
    PlaybackThread playbackThread;
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    boolean playing;
    Bitmap reusableBitmap;
    Handler handler;
    RandomAccessFile file;
    String fourCC;
    /**
     * Two ints per frame: element 2n is the byte offset of frame n's data in the file and 2n+1 is
     * its length, so the array is twice frameCount long.
     */
    int[] frameOffsets;
    /**
     * Shared read buffer for one frame; readFrameData refuses any length that would not fit in it.
     */
    byte[] frameBuffer;
    /**
     * Milliseconds per frame; every conversion between time and frame index multiplies or divides
     * by it.
     */
    int frameDuration;
    RenderThread renderer;
    /**
     * Index of the frame last decoded; requestStop sets it to Integer.MAX_VALUE so the playback
     * loop's bound check ends the loop.
     */
    int currentFrame;
    public int width, height;
    int frameCount;
    int maxFrameSize;
    PreparedCallback preparedListener;
    SeekCallback seekListener;
    CompletionCallback completionListener;
    ErrorCallback errorListener;

    {
        // A mutable output with inBitmap set lets each decode write into an existing bitmap of the
        // same size instead of allocating a new one per frame.
        decodeOptions.inMutable = true;
        decodeOptions.inSampleSize = 1;
        // Callbacks posted through this handler run on the main thread, not on the playback
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public MjpegDecoder() {
        renderer = new RenderThread(frameLock);
        // The playback thread starts inside its own constructor and then sleeps, so building the
        // decoder already leaves it waiting for a resume.
        playbackThread = new PlaybackThread();
    }

    // Reads a little-endian 32-bit integer
    static int readIntLE(byte[] bytes, int offset) {
        // Example: the bytes 0x40 0x01 0x00 0x00 give 64 + 256 = 320.
        return (bytes[offset + 3] & 255) << 24 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 1] & 255) << 8 | bytes[offset] & 255;
    }

    public static boolean isSupportedFile(FileDescriptor descriptor) {
        RandomAccessFile file = FileDescriptorWrapper.wrap(descriptor);
        if (file == null) return false;

        try {
            // Offset 112 holds the four-character code that the header parsers also read.
            file.seek(112L);
            byte[] buffer = new byte[4];
            file.read(buffer);
            // PrepareRunnable reads the header from the current position without seeking first, so
            // the position is put back at 0 here.
            file.seek(0L);
            try {
                // Replaces the wrapper's fd field with a new empty descriptor, detaching this
                // temporary wrapper from the caller's descriptor before it is dropped.
                Field fileDescriptor = file.getClass().getDeclaredField("fd");
                fileDescriptor.setAccessible(true);
                fileDescriptor.set(file, new FileDescriptor());
            } catch (Exception e) {
                e.printStackTrace();
            }
            String fourCC = new String(buffer, "ISO-8859-1");
            // Any other code, including the zeros left by a short read, gives false.
            return fourCC.equals("MJPG") || fourCC.equals("IJPG");
        } catch (IOException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    private void readFrameData(int idx) throws IOException {
        // idx is the even index of a pair, so idx+1 must be in range as well.
        if (idx + 1 >= this.frameOffsets.length || idx < 0)
            throw new IllegalArgumentException();
        int frameOffset = this.frameOffsets[idx], frameLength = this.frameOffsets[idx + 1];
        if (frameLength < 0 || frameLength > this.frameBuffer.length)
            throw new IllegalArgumentException();
        this.file.seek(frameOffset);
        this.file.read(this.frameBuffer, 0, frameLength);
    }

    public final int getPosition() {
        return this.frameDuration * this.currentFrame;
    }

    final int getFrameIndex(int msec) {
        // Example: 1000 ms at 40 ms per frame gives 25; with 10 frames the result is clamped to 9,
        // the last frame.
        int frameIndex = (int) (((double) msec) / ((double) this.frameDuration));
        return Math.min(frameIndex, this.frameOffsets.length / 2 - 1);
    }

    public final Bitmap decodeFrame(int targetSize) {
        // getFrameIndex(0) yields 0, so this decodes the first frame's pair.
        int firstOffsetIdx = this.getFrameIndex(0) * 2;
        try {
            this.readFrameData(firstOffsetIdx);
            int frameSize = this.frameOffsets[firstOffsetIdx + 1];
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds, which calculateInSampleSize combines
            // with targetSize to pick the sample size for the second, real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(this.frameBuffer, 0, frameSize, options);
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, targetSize);
            options.inJustDecodeBounds = false;
            // Uses its own options rather than decodeOptions, so the bitmaps kept for playback are
            // not reused or changed here.
            Bitmap decoded = BitmapFactory.decodeByteArray(this.frameBuffer, 0, frameSize, options);
            if (decoded == null)
                return null;
            decoded = BitmapUtils.downscaleBitmap(decoded, targetSize);
            return decoded;
        } catch (Exception exception) {
            exception.printStackTrace();
            if (this.errorListener != null) {
                this.errorListener.onError(exception);
            }
            return null;
        }
    }

    public final void release() {
        // The threads are told to stop first so they stop producing frames; the locks below then
        // wait for any decode or draw already in progress.
        this.playbackThread.requestStop();
        this.renderer.stopped = true;
        this.renderer.interrupt();
        // Under both locks, so no decode or draw is using the bitmaps. The file is closed inside
        // them, so a later decode fails at the read instead of reaching a recycled bitmap.
        synchronized (this.bitmapLock) {
            synchronized (this.frameLock) {
                if (this.reusableBitmap != null) {
                    this.reusableBitmap.recycle();
                }
                if (this.decodeOptions.inBitmap != null) {
                    this.decodeOptions.inBitmap.recycle();
                }
                try {
                    this.file.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                    if (this.errorListener != null) {
                        this.errorListener.onError(exception);
                    }
                }
            }
        }
    }

    public final void seekTo(int msec) {
        // A seek made while an earlier one is still decoding is dropped by requestSeek.
        this.playbackThread.requestSeek(msec);
    }

    public final void setSurface(Surface surface) {
        this.renderer.setSurface(surface);
    }

    public interface PreparedCallback {
        void onPrepared();
    }

    public interface CompletionCallback {
        void onCompletion();
    }

    public interface SeekCallback {
        void onSeekComplete();
    }

    public interface ErrorCallback {
        void onError(Exception exception);
    }

    public final void setDataSource(FileDescriptor fd) {
        if (fd != null && !this.playing) {
            // Ignored for a null descriptor or while playing.
            this.file = FileDescriptorWrapper.wrap(fd);
        }
    }

    public final boolean readHeader() {
        try {
            // One read of 300 bytes covers every field used below, up to the first IJPG chunk
            // length at 288.
            byte[] buffer = new byte[300];
            this.file.read(buffer, 0, 300);
            this.width = readIntLE(buffer, 64);
            this.height = readIntLE(buffer, 68);
            this.fourCC = new String(buffer, 112, 4, "ISO-8859-1");
            switch (this.fourCC) {
                case "MJPG":
                    // The value at 32 is the per-frame time in thousandths of a millisecond for
                    // MJPG, hence the division by 1000; IJPG divides the same field by 10000.
                    this.frameDuration = readIntLE(buffer, 32) / 1000;
                    this.frameCount = readIntLE(buffer, 48);
                    // Only the first frame's pair is recorded: data at 232 with the length stored
                    // at 228.
                    this.frameOffsets = new int[] {232, readIntLE(buffer, 228)};
                    break;
                case "IJPG":
                    this.frameDuration = readIntLE(buffer, 32) / 10000;
                    this.frameOffsets = new int[] {292, readIntLE(buffer, 288)};
                    // Frames are counted as PrepareRunnable walks them: the next chunk size sits
                    // 8 + len bytes further, plus 1 when len is odd.
                    for (long offset = 288; offset < this.file.length(); this.frameCount++) {
                        this.file.seek(offset);
                        this.file.read(buffer, 0, 4);
                        int len = readIntLE(buffer, 0);
                        if (len < 0)
                            throw new IOException("Invalid frame size: " + len);
                        offset += 8 + len + (len % 2);
                    }
                    break;
                default:
                    return false;
            }
            if (this.frameOffsets[1] < 0 || this.frameOffsets[1] > this.file.length())
                throw new IOException("Invalid frame size: " + this.frameOffsets[1]);
            // Sized to the first frame only, whereas PrepareRunnable sizes it to the largest
            // frame.
            this.frameBuffer = new byte[this.frameOffsets[1]];
            this.decodeOptions.inBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            if (this.errorListener != null) {
                this.errorListener.onError(exception);
            }
            return false;
        }
    }

    public final int getDuration() {
        return this.frameDuration * this.frameCount;
    }

    final Bitmap decodeFrameReusingBitmap(int frameIndex) {
        // frameOffsets holds two ints per frame, so frame 3 starts at element 6.
        int firstOffsetIdx = frameIndex * 2;
        try {
            synchronized (this.bitmapLock) {
                this.readFrameData(firstOffsetIdx);
                // Swapping before each decode makes consecutive frames land in alternating
                // bitmaps, so the bitmap handed to the renderer last time is not overwritten by
                // the next decode.
                Bitmap prevBuffer = this.decodeOptions.inBitmap;
                this.decodeOptions.inBitmap = this.reusableBitmap;
                this.reusableBitmap = prevBuffer;
                int frameSize = this.frameOffsets[firstOffsetIdx + 1];
                // If the decoder rejects the reused bitmap it throws IllegalArgumentException,
                // which the catch below turns into an error callback and a null result.
                return BitmapFactory.decodeByteArray(this.frameBuffer, 0, frameSize, this.decodeOptions);
            }
        } catch (IllegalArgumentException | IOException exception) {
            exception.printStackTrace();
            if (this.errorListener != null) {
                this.errorListener.onError(exception);
            }
            return null;
        }
    }

    final class PlaybackThread extends Thread {
        Thread seekThread;
        private long startTime;
        private volatile boolean stopRequested;

        PlaybackThread() {
            this.start();
        }

        final void requestStop() {
            synchronized (MjpegDecoder.this.frameLock) {
                this.stopRequested = true;
                // The stop flag and the out-of-range frame index are set together under frameLock;
                // the interrupt then ends any long sleep in run.
                MjpegDecoder.this.currentFrame = Integer.MAX_VALUE;
            }
            this.interrupt();
        }

        final void requestSeek(int targetPosition) {
            // While a seek thread exists, further seeks are dropped until that thread clears the
            // field as its last step.
            if (this.seekThread == null) {
                synchronized (MjpegDecoder.this.bitmapLock) {
                    // Backdates startTime by the target so the elapsed time computed in run equals
                    // the seek position; 2000 ms at 40 ms per frame gives index 50.
                    this.startTime = System.currentTimeMillis() - (long) targetPosition;
                    MjpegDecoder.this.currentFrame = MjpegDecoder.this.getFrameIndex(targetPosition);
                    this.seekThread = new SeekFrameThread(MjpegDecoder.this.currentFrame);
                }
            }
        }

        public final void resumePlayback() {
            MjpegDecoder.this.playing = true;
            // The same backdating from the current frame: frame 50 at 40 ms puts startTime at now
            // minus 2000.
            this.startTime = System.currentTimeMillis() - MjpegDecoder.this.currentFrame * MjpegDecoder.this.frameDuration;
            ThreadInterrupter.interruptIfTimedWaiting(this);
        }

        final void pausePlayback() {
            MjpegDecoder.this.playing = false;
        }

        @Override
        public final void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            while (!this.stopRequested) {
                // Wait until woken up by resumePlayback
                try {
                    // This sleep acts as a wait that ends only through an exception such as an
                    // interrupt, which requestStop sends.
                    Thread.sleep(99999999L);
                } catch (Exception exception) {
                }
                while (!this.stopRequested && MjpegDecoder.this.currentFrame < MjpegDecoder.this.frameCount) {
                    // While paused, the same long sleep holds the loop until an interrupt.
                    if (!MjpegDecoder.this.playing) {
                        try {
                            Thread.sleep(99999999L);
                        } catch (Exception exception) {
                        }
                    }
                    long playbackStart = this.startTime;
                    long elapsedPlayTime = System.currentTimeMillis() - playbackStart;
                    // Example: 130 ms elapsed at 40 ms per frame gives index 3.
                    int newFrameIndex = (int) ((double) elapsedPlayTime / MjpegDecoder.this.frameDuration);
                    if (newFrameIndex == MjpegDecoder.this.currentFrame) {
                        // If frame 3 is still the current one, this sleeps until startTime plus
                        // 160, where frame 4 begins.
                        long nextTargetTime = playbackStart + (long) ((MjpegDecoder.this.currentFrame + 1) * MjpegDecoder.this.frameDuration);
                        long sleepTime = nextTargetTime - System.currentTimeMillis();
                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (Exception exception) {
                            }
                        }
                    }
                    Bitmap bitmap;
                    synchronized (MjpegDecoder.this.bitmapLock) {
                        // The index change and the decode share one lock, so a concurrent
                        // requestSeek cannot move currentFrame between them.
                        MjpegDecoder.this.currentFrame = newFrameIndex;
                        bitmap = MjpegDecoder.this.decodeFrameReusingBitmap(MjpegDecoder.this.currentFrame);
                    }
                    MjpegDecoder.this.renderer.setPending(bitmap);
                }
                // At the end the decoder is reset to paused at frame 0, so a later start plays
                // from the beginning.
                MjpegDecoder.this.playing = false;
                MjpegDecoder.this.currentFrame = 0;
                if (MjpegDecoder.this.completionListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            completionListener.onCompletion();
                        }
                    });
                }
            }
            try {
                // Reached only after the stop flag ends the outer loop.
                MjpegDecoder.this.file.close();
            } catch (Exception exception) {
            }
        }

        final class SeekFrameThread extends Thread implements RenderThread.DrawListener {
            private int frameIndex = 0;

            SeekFrameThread(int frame) {
                super();
                this.frameIndex = frame;
                // Registers itself before starting, so the next draw reported to this listener
                // signals the seek as complete, and onDraw then unregisters it.
                MjpegDecoder.this.renderer.drawListener = this;
                this.start();
            }

            @Override
            public final void onDraw(Canvas canvas, int width, int height) {
                if (MjpegDecoder.this.seekListener != null) {
                    MjpegDecoder.this.seekListener.onSeekComplete();
                }
                MjpegDecoder.this.renderer.drawListener = null;
            }

            @Override
            public final void run() {
                // Polls in 1 ms steps while the playback thread is RUNNABLE, so the seek decode
                // runs once that thread is sleeping or blocked, for example on bitmapLock.
                while (MjpegDecoder.this.playbackThread.getState() == Thread.State.RUNNABLE) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception exception) {
                    }
                }
                Bitmap frame = MjpegDecoder.this.decodeFrameReusingBitmap(this.frameIndex);
                MjpegDecoder.this.renderer.setPending(frame);
                // Clearing the field lets requestSeek accept the next seek.
                PlaybackThread.this.seekThread = null;
            }
        }
    }
}
