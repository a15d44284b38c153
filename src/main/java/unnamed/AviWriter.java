/*
 * Records an MJPEG video as an AVI (RIFF) file. startRecording writes the full header with
 * placeholder sizes, frame counts and rate, and remembers the file offsets of those fields. The
 * background FrameWriter thread takes each frame left in pendingFrame, appends it as a "00dc"
 * chunk and records an offset/size pair. stop then appends the idx1 index on a new thread, seeks
 * back to fill in the placeholders and closes the file. The lock object keeps frame writes and
 * this finalization from interleaving on the shared file pointer.
 */
package unnamed;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public final class AviWriter {
    /**
     * File offset of the avih maximum-bytes-per-second field, which stop writes as zero.
     */
    long maxBytesPos;
    RandomAccessFile file;
    public boolean recording;
    /**
     * totalFramesPos (avih) and streamLengthPos (strh) both receive the final frame count in stop.
     */
    long totalFramesPos;
    long streamLengthPos;
    /**
     * moviSizePos is the offset of the movi LIST size field, and moviStart the offset of the
     * "movi" fourcc that index offsets are measured from; moviSizePos equals moviStart - 4.
     */
    long moviSizePos;
    long moviStart;
    long microSecPos;
    long streamRatePos;
    /**
     * elapsedMillis sums the gaps between consecutive frames, so n frames contribute n-1 gaps;
     * lastFrameTime 0 means no frame has been written yet.
     */
    long elapsedMillis;
    long lastFrameTime;
    final Object lock = new Object();
    /**
     * Flat list of pairs: chunk offset from moviStart, then chunk data size, so size()/2 is the
     * frame count.
     */
    ArrayList<Integer> indexEntries = new ArrayList<Integer>();
    /**
     * The writer thread is started as soon as AviWriter is constructed, before any recording
     * begins.
     */
    public FrameWriter frameWriter = new FrameWriter();

    /**
     * Little-endian order, as RIFF requires: 0x12345678 becomes bytes 78 56 34 12.
     */
    static byte[] intToBytes(int value) {
        return new byte[] {
            (byte) (value & 0xff),
            (byte) ((value >> 8) & 0xff),
            (byte) ((value >> 16) & 0xff),
            (byte) ((value >> 24) & 0xff)
        };
    }

    private static byte[] shortToBytes(short value) {
        return new byte[] {
            (byte) (value & 0xff),
            (byte) ((value >> 8) & 0xff)
        };
    }

    /**
     * recording is cleared at once, but the finalization takes lock, so it waits for any frame
     * write already in progress.
     */
    public final void stop() {
        if (!recording) {
            return;
        }

        recording = false;
        new Thread(new Runnable() {
            public final void run() {
                synchronized (lock) {
                    try {
                        // Write AVI index (idx1 chunk)
                    	int frameCount = indexEntries.size() / 2;
                        long moviEnd = file.getFilePointer();
                        // moviStart - 4 is the movi LIST size field; the size counts from the
                        // "movi" fourcc to the end of the last chunk.
                        file.seek(moviStart - 4);
                        file.write(intToBytes((int) (moviEnd - moviStart)));
                        file.seek(moviEnd);
                        file.write("idx1".getBytes("ISO-8859-1"));
                        // Each index entry is 16 bytes (fourcc, flags, offset, size), so 10 frames
                        // give a 160-byte chunk.
                        file.write(intToBytes(frameCount * 4 * 4));
                        for (int i = 0, e = 0; i < frameCount; i++) {
                            file.write("00dc".getBytes("ISO-8859-1"));
                            file.write(intToBytes(0x10));   // keyframe flag
                            file.write(intToBytes(indexEntries.get(e++)));
                            file.write(intToBytes(indexEntries.get(e++)));
                        }
                        long fileEnd = file.getFilePointer();

                        // Update file size
                        file.seek(4);
                        // The RIFF size excludes the 8 bytes of "RIFF" and the size field itself.
                        file.write(intToBytes((int) (fileEnd - 8)));

                        // Update frame count
                        file.seek(totalFramesPos);
                        file.write(intToBytes(frameCount));
                        file.seek(streamLengthPos);
                        file.write(intToBytes(frameCount));

                        // Update movi list size
                        file.seek(moviSizePos);
                        file.write(intToBytes((int) (moviEnd - moviStart)));

                        // Update average frame rate
                        long frameMillis = frameCount > 1 ? elapsedMillis / (frameCount - 1) : 0;
                        int framesPerSec = frameMillis > 0 && frameMillis <= 1000 ? (int) (1000 / frameMillis) : 30;
                        file.seek(streamRatePos);
                        file.write(intToBytes(framesPerSec));
                        file.seek(microSecPos);
                        // framesPerSec is at least 1 on every path (frameMillis <= 1000 or the
                        // default 30), so this division cannot be by zero.
                        file.write(intToBytes(1000000 / framesPerSec));

                        // Reset maximum bytes per second
                        file.seek(maxBytesPos);
                        file.write(intToBytes(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Closing in finally releases the file even when one of the header
                            // updates throws.
                            file.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Ignored while a recording is active. Timing and the index are reset before the new file is
     * written. Any exception leaves recording false, so frames are not marked as recorded.
     */
    public final void startRecording(String filename, int frameWidth, int frameHeight) {
        if (recording) {
            return;
        }

        lastFrameTime = 0;
        elapsedMillis = 0;
        indexEntries.clear();

        try {
        	// Create directory if needed
            new File(filename).getParentFile().mkdirs();

            // Create video file
            file = new RandomAccessFile(filename, "rw");
            file.write("RIFF".getBytes());
            file.write(intToBytes(0));   // file size, filled at the end
            file.write("AVI ".getBytes("ISO-8859-1"));

            // hdrl LIST
            file.write("LIST".getBytes("ISO-8859-1"));
            // 192 = 4 ("hdrl") + 8 + 56 (avih chunk) + 8 + 116 (strl LIST).
            file.write(intToBytes(192));
            file.write("hdrl".getBytes("ISO-8859-1"));

            // avih header (AVIMAINHEADER)
            file.write("avih".getBytes("ISO-8859-1"));
            file.write(intToBytes(56));

            // The offsets are saved so that stop can overwrite these fields; until then the header
            // assumes 30 fps, which is 33333 microseconds per frame.
            microSecPos = file.getFilePointer();
            file.write(intToBytes(1000000 / 30)); // microseconds per frame
            maxBytesPos = file.getFilePointer();
            file.write(intToBytes(0));    // maximum bytes per second
            file.write(intToBytes(0));
            file.write(intToBytes(0x910));    // AVIF_HASINDEX | AVIF_ISINTERLEAVED | AVIF_TRUSTCKTYPE
            totalFramesPos = file.getFilePointer();
            file.write(intToBytes(0));    // total frame count, filled at the end
            file.write(intToBytes(0));
            file.write(intToBytes(1));    // number of streams
            file.write(intToBytes(frameWidth * frameHeight * 3));  // suggested buffer size
            file.write(intToBytes(frameWidth));
            file.write(intToBytes(frameHeight));
            file.write(intToBytes(0));
            file.write(intToBytes(0));
            file.write(intToBytes(0));
            file.write(intToBytes(0));

            // strl LIST
            file.write("LIST".getBytes("ISO-8859-1"));
            // 116 = 4 ("strl") + 8 + 56 (strh chunk) + 8 + 40 (strf chunk).
            file.write(intToBytes(116));
            file.write("strl".getBytes("ISO-8859-1"));

            // strh header (AVISTREAMHEADER)
            file.write("strh".getBytes("ISO-8859-1"));
            file.write(intToBytes(56));

            file.write("vids".getBytes("ISO-8859-1"));
            file.write("MJPG".getBytes("ISO-8859-1"));
            file.write(intToBytes(0));    // dwFlags
            file.write(intToBytes(0));    // wPriority | wLanguage
            file.write(intToBytes(0));    // initial frames
            file.write(intToBytes(1));    // scale

            streamRatePos = file.getFilePointer();
            // With scale 1, the rate is frames per second; stop replaces the 30 with the measured
            // rate.
            file.write(intToBytes(30));   // rate = scale * rate_fps
            file.write(intToBytes(0));    // start

            streamLengthPos = file.getFilePointer();
            file.write(intToBytes(0));    // total frame count, filled at the end

            file.write(intToBytes(0));    // suggested buffer size
            file.write(intToBytes(-1));   // stream quality
            file.write(intToBytes(0));    // sample size
            file.write(intToBytes(0));    // frame rectangle: left, top
            file.write(intToBytes(0));    // frame rectangle: right, bottom

            // strf header, BITMAPINFOHEADER
            file.write("strf".getBytes("ISO-8859-1"));
            file.write(intToBytes(40));
            // The first 40 is the chunk size and the second is biSize; the header fields total
            // 4+4+4+2+2+4+4+4+4+4+4 = 40 bytes.
            file.write(intToBytes(40));
            file.write(intToBytes(frameWidth));
            file.write(intToBytes(frameHeight));
            file.write(shortToBytes((short) 1));  // biPlanes
            file.write(shortToBytes((short) 0));  // biBitCount
            file.write("MJPG".getBytes("ISO-8859-1"));  // biCompression
            file.write(intToBytes(frameWidth * frameHeight * 3));  // biSizeImage
            file.write(intToBytes(0));    // biXPelsPerMeter
            file.write(intToBytes(0));    // biYPelsPerMeter
            file.write(intToBytes(0));    // biClrUsed
            file.write(intToBytes(0));    // biClrImportant

            // movi LIST
            file.write("LIST".getBytes("ISO-8859-1"));
            moviSizePos = file.getFilePointer();
            file.write(intToBytes(0));    // movi list size, filled at the end
            moviStart = file.getFilePointer();
            file.write("movi".getBytes("ISO-8859-1"));

            // Set only after the whole header is written, so a failure part way through never
            // marks the writer as recording.
            recording = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-slot handoff: pendingFrame holds at most one frame, so a frame stored before the
     * thread reads the previous one replaces it.
     */
    public final class FrameWriter extends Thread {
        public byte[] pendingFrame;
        private boolean stopRequested;

        FrameWriter() {
            start();
        }

        public final void run() {
            while (!stopRequested) {
                // With nothing pending, the thread sleeps for a very long time and continues only
                // when something interrupts it.
                if (pendingFrame == null) {
                    try {
                        sleep(99999999);
                    } catch (Exception ignored) {
                    }
                }

                byte[] frame = pendingFrame;
                pendingFrame = null;

                synchronized (lock) {
                    // Accumulate the time elapsed since the previous frame
                    elapsedMillis += (lastFrameTime == 0 ? 0 : (System.currentTimeMillis() - lastFrameTime));
					lastFrameTime = System.currentTimeMillis();
                    try {
                        // Write MJPEG frame
                        long chunkStart = file.getFilePointer();
                        file.write("00dc".getBytes("ISO-8859-1"));
                        file.write(intToBytes(0));
                        long frameStart = file.getFilePointer();
                        file.write(frame);
                        // Zero bytes equal to the remainder of the chunk length (header included)
                        // modulo 4 are appended, and they count toward chunkSize.
                        int padding = (int) (file.getFilePointer() - chunkStart) % 4;
                        if (padding > 0) {
                            file.write(new byte[padding]);
                        }
                        long chunkEnd = file.getFilePointer();
                        // The size placeholder is overwritten once the data length is known; it
                        // covers the frame and its padding but not the 8-byte chunk header.
                        file.seek(chunkStart + 4);
                        int chunkSize = (int) (chunkEnd - frameStart);
                        file.write(intToBytes(chunkSize));
                        file.seek(chunkEnd);

                        // Index entry
                        indexEntries.add((int) (chunkStart - moviStart));
                        indexEntries.add(chunkSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * The loop checks the flag only at its top, so a sleeping thread exits only after it is
         * woken. The method always returns true.
         */
        public final boolean requestStop() {
            stopRequested = true;
            return true;
        }
    }
}
