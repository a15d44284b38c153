/*
 * Prepares a VideoPlayer for its descriptor, using the MJPEG decoder when the header's code is
 * MJPG or IJPG and a MediaPlayer for anything else. On the decoder path it wraps each VideoPlayer
 * listener as the matching decoder callback, then builds frameOffsets either from the index chunk
 * (idx1) for MJPG or by walking length-prefixed chunks for IJPG, sizes the read buffer and
 * allocates the two bitmaps that playback alternates between. Success is posted to the main thread
 * as a prepared callback, and failures go to the error listener. The MediaPlayer path wires the
 * same listeners and prepares synchronously on the thread running this runnable.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PrepareRunnable implements Runnable {
    final VideoPlayer videoPlayer;

    public PrepareRunnable(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    @Override
    public final void run() {
        if (MjpegDecoder.isSupportedFile(videoPlayer.descriptor)) {
            videoPlayer.decoder = new MjpegDecoder();
            videoPlayer.decoder.setDataSource(videoPlayer.descriptor);
            // Takes the surface stored on the VideoPlayer at this moment; later changes go through
            // VideoPlayer.setSurface.
            videoPlayer.decoder.setSurface(videoPlayer.surface);

            if (videoPlayer.preparedListener != null) {
                videoPlayer.decoder.preparedListener = new MjpegDecoder.PreparedCallback() {
                    @Override
                    public final void onPrepared() {
                        // prepared is set only inside this callback, so it stays false when no
                        // prepared listener was given.
                        videoPlayer.prepared = true;
                        videoPlayer.preparedListener.onPrepared(videoPlayer);
                    }
                };
            }

            if (videoPlayer.completionListener != null) {
                videoPlayer.decoder.completionListener = new MjpegDecoder.CompletionCallback() {
                    @Override
                    public final void onCompletion() {
                        videoPlayer.completionListener.onCompletion();
                    }
                };
            }

            if (videoPlayer.seekListener != null) {
                videoPlayer.decoder.seekListener = new MjpegDecoder.SeekCallback() {
                    @Override
                    public final void onSeekComplete() {
                        videoPlayer.seekListener.onSeekComplete();
                    }
                };
            }

            if (videoPlayer.errorListener != null) {
                videoPlayer.decoder.errorListener = new MjpegDecoder.ErrorCallback() {
                    @Override
                    public final void onError(Exception exception) {
                        videoPlayer.errorListener.onError(videoPlayer, exception);
                    }
                };
            }

            MjpegDecoder mjpeg = videoPlayer.decoder;
            // The header read below does not seek, so it starts from the file's current position.
            mjpeg.currentFrame = 0;
            try {
                long streamLength = mjpeg.file.length();
                byte[] buffer = new byte[220];
                mjpeg.file.read(buffer, 0, 220);
                mjpeg.width = MjpegDecoder.readIntLE(buffer, 64);
                mjpeg.height = MjpegDecoder.readIntLE(buffer, 68);
                mjpeg.fourCC = new String(buffer, 112, 4, "ISO-8859-1");
                switch (mjpeg.fourCC) {
                    case "MJPG":
                        mjpeg.frameDuration = MjpegDecoder.readIntLE(buffer, 32) / 1000;
                        mjpeg.frameCount = MjpegDecoder.readIntLE(buffer, 48);
                        // Each index entry takes 16 bytes, so a frame count above a sixteenth of
                        // the file length cannot be fully indexed and is rejected before the array
                        // is allocated.
                        if (mjpeg.frameCount < 0 || mjpeg.frameCount > streamLength / 16)
                            throw new IOException("Invalid frame count: " + mjpeg.frameCount);
                        mjpeg.frameOffsets = new int[mjpeg.frameCount * 2];
                        // The size at 216 belongs to the list that begins at 220, so the index
                        // chunk's 8-byte header sits at 220 plus that size.
                        int moviSize = MjpegDecoder.readIntLE(buffer, 216);
                        mjpeg.file.seek(220 + moviSize);
                        mjpeg.file.read(buffer, 0, 8);
                        // Bytes 4 to 7 of that chunk header give the index length in bytes.
                        int idx1Size = MjpegDecoder.readIntLE(buffer, 4);
                        if (idx1Size < 0 || idx1Size > streamLength)
                            throw new IOException("Invalid index size: " + idx1Size);
                        byte[] idx1b = new byte[idx1Size];
                        mjpeg.file.read(idx1b);
                        int listIndex = 0;
                        // Only whole 16-byte entries are read; any trailing bytes are ignored.
                        for (int offset = 0; offset + 16 <= idx1b.length; offset += 16) {
                            // Each entry needs two free slots, so an index with more entries than
                            // frames fails here rather than overrunning the array.
                            if (listIndex + 1 >= mjpeg.frameOffsets.length)
                                throw new IOException("Index has more entries than frames");
                            // An entry's offset counts from position 220, and 8 more steps over
                            // the frame chunk's own header. Example: offset 4 with size 1000 gives
                            // data at 232 and length 1000.
                            mjpeg.frameOffsets[listIndex++] = 220 + MjpegDecoder.readIntLE(idx1b, 8 + offset) + 8;
                            int frameSize = MjpegDecoder.readIntLE(idx1b, offset + 12);
                            if (frameSize < 0 || frameSize > streamLength)
                                throw new IOException("Invalid frame size: " + frameSize);
                            mjpeg.frameOffsets[listIndex++] = frameSize;
                            if (frameSize > mjpeg.maxFrameSize) mjpeg.maxFrameSize = frameSize;
                        }
                        break;
                    case "IJPG":
                        mjpeg.frameDuration = MjpegDecoder.readIntLE(buffer, 32) / 10000;
                        List<Integer> offsetsAndSizes = new ArrayList<>();
                        for (int offset = 288; offset < streamLength; ) {
                            // The 4-byte length sits at offset, and the frame data is taken to
                            // start right after it, at offset+4.
                            offsetsAndSizes.add(offset + 4);
                            mjpeg.file.seek(offset);
                            mjpeg.file.read(buffer, 0, 4);
                            int len = MjpegDecoder.readIntLE(buffer, 0);
                            // The length may not run past the end of the file, and because it is
                            // never negative every step moves offset forward by at least 8.
                            if (len < 0 || len > streamLength - offset)
                                throw new IOException("Invalid frame size: " + len);
                            offsetsAndSizes.add(len);
                            // Example: a chunk at 288 with length 1001 gives data at 292 and the
                            // next chunk at 288+8+1001+1 = 1298; the padding byte keeps every
                            // chunk at an even offset.
                            offset += 8 + len;
                            if ((len % 2) == 1) ++offset;
                            if (len > mjpeg.maxFrameSize) mjpeg.maxFrameSize = len;
                        }
                        mjpeg.frameOffsets = new int[offsetsAndSizes.size()];
                        for (int i = 0; i < mjpeg.frameOffsets.length; ++i) {
                            mjpeg.frameOffsets[i] = offsetsAndSizes.get(i);
                        }
                        // The list holds two entries per chunk, so halving its size gives the
                        // frame count.
                        mjpeg.frameCount = mjpeg.frameOffsets.length / 2;
                        break;
                    default:
                        // Any other code returns without either a prepared or an error callback.
                        return;
                }

                // An existing buffer is kept when it is already large enough; readFrameData
                // rejects frames longer than the buffer.
                if (mjpeg.frameBuffer == null || mjpeg.frameBuffer.length < mjpeg.maxFrameSize)
                    mjpeg.frameBuffer = new byte[mjpeg.maxFrameSize];
                // Two bitmaps of the video's size, which decodeFrameReusingBitmap swaps before
                // each decode.
                mjpeg.decodeOptions.inBitmap = Bitmap.createBitmap(mjpeg.width, mjpeg.height, Bitmap.Config.ARGB_8888);
                mjpeg.reusableBitmap = Bitmap.createBitmap(mjpeg.width, mjpeg.height, Bitmap.Config.ARGB_8888);

                // Posted through the decoder's main-thread handler, so onPrepared, and with it
                // prepared = true, runs on the main thread.
                if (mjpeg.preparedListener != null)
                    mjpeg.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            mjpeg.preparedListener.onPrepared();
                        }
                    });
            } catch (Exception exception) {
                exception.printStackTrace();
                // This is the adapter set above, so the VideoPlayer's own listener receives the
                // error together with the player.
                if (mjpeg.errorListener != null) {
                    mjpeg.errorListener.onError(exception);
                }
            }
        } else try {
            videoPlayer.player = new MediaPlayer();
            videoPlayer.player.setDataSource(videoPlayer.descriptor);
            videoPlayer.player.setSurface(videoPlayer.surface);

            if (videoPlayer.preparedListener != null) {
                videoPlayer.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        videoPlayer.prepared = true;
                        videoPlayer.preparedListener.onPrepared(videoPlayer);
                    }
                });
            }

            if (videoPlayer.completionListener != null) {
                videoPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer mp) {
                        videoPlayer.completionListener.onCompletion();
                    }
                });
            }

            if (videoPlayer.seekListener != null) {
                videoPlayer.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public final void onSeekComplete(MediaPlayer mp) {
                        videoPlayer.seekListener.onSeekComplete();
                    }
                });
            }

            if (videoPlayer.errorListener != null) {
                videoPlayer.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        videoPlayer.errorListener.onError(videoPlayer, new Exception("what: " + what + ", extra: " + extra));
                        // Returning false reports the error as unhandled, after which MediaPlayer
                        // goes on to call the completion listener.
                        return false;
                    }
                });
            }

            // Blocks this thread until preparation ends; the prepared listener fires when it
            // succeeds.
            videoPlayer.player.prepare();
        } catch (IOException exception) {
            exception.printStackTrace();
            if (videoPlayer.errorListener != null) {
                videoPlayer.errorListener.onError(videoPlayer, exception);
            }
        }
    }
}
