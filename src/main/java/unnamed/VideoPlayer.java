/*
 * Gives callers one playback interface that forwards each call to the MJPEG decoder when
 * PrepareRunnable created one, and to the MediaPlayer otherwise. Listeners and the surface must be
 * set before preparing, because PrepareRunnable copies them into whichever backend it builds.
 */
package unnamed;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.FileDescriptor;

public final class VideoPlayer {

    Surface surface;
    public FileDescriptor descriptor;
    public boolean prepared;
    public MediaPlayer player;
    public MjpegDecoder decoder;

    public SeekCompleteListener seekListener;
    public PreparedListener preparedListener;
    public ErrorListener errorListener;
    public CompletionListener completionListener;

    public final boolean hasDecoder() {
        return decoder != null;
    }

    public final int getCurrentPosition() {
        return decoder == null ? player.getCurrentPosition() : decoder.getPosition();
    }

    public final int getDuration() {
        return decoder == null ? player.getDuration() : decoder.getDuration();
    }

    public final String getFourCC() {
        return decoder == null ? null : decoder.fourCC;
    }

    public final boolean isPlaying() {
        // For the decoder this is the playing flag, which the playback thread clears when the
        // video ends.
        return decoder == null ? player.isPlaying() : decoder.playing;
    }

    public final void pause() {
        if (decoder == null)
            player.pause();
        else
            decoder.playbackThread.pausePlayback();
    }

    public final void start() {
        if (decoder == null)
            player.start();
        else {
            decoder.playbackThread.resumePlayback();
        }
    }

    public final void seekTo(int msec) {
        if (decoder == null) {
            int duration = player.getDuration();
            // Rounds down to a multiple of 500 ms and then clamps to the duration; for example,
            // 1234 gives 1000.
            int position = (int) ((float) msec / 500) * 500;
            if (position > duration) {
                position = duration;
            }
            player.seekTo(position);
        } else {
            decoder.seekTo(msec);
        }
    }

    public final void setSurface(Surface surface) {
        // Stored here so that a backend created later by PrepareRunnable picks up the surface.
        this.surface = surface;

        if (player != null)
            player.setSurface(surface);
        else if (decoder != null) {
            decoder.setSurface(surface);
        }
    }

    public interface PreparedListener {
        void onPrepared(VideoPlayer mp);
    }

    public interface ErrorListener {
        void onError(VideoPlayer mp, Exception exception);
    }

    public interface CompletionListener {
        void onCompletion();
    }

    public interface SeekCompleteListener {
        void onSeekComplete();
    }
}
