/*
 * Plays a video or audio item on a TextureView through a VideoPlayer and drives the play button,
 * seek bar and slide-in controls around it. The player is built the first time the surface becomes
 * available and is prepared on a separate thread; onPrepared then sizes the container, seeks to
 * the saved position and either starts playing or waits for a tap. The play button's drawable
 * doubles as playback state: the pause icon marks paused, the replay icon marks playing with the
 * button hidden, and the play icon marks finished, which makes the next start seek to 0 and makes
 * a state save record the full duration. The thumbnail covers the surface until the first seek
 * completes and a frame is drawn.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.view.AspectRelativeLayout;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class VideoMediaFragment extends MediaFragment implements View.OnClickListener {

    /**
     * Position restored from the saved state, 0 by default; onPrepared treats a negative value as
     * 0 and shows the play icon when the value equals the duration.
     */
    private int savedPosition = 0;

    private ImageView playButton;
    private TextView positionText;
    private TextView durationText;
    private SeekBar seekBar;
    private View controlsPanel;
    private AspectRelativeLayout videoContainer;

    ImageView thumbnailView;
    private Drawable pauseIcon;
    private Drawable replayIcon;
    private Drawable playIcon;

    /**
     * Set by the first completed seek and never cleared, so only that seek arms the thumbnail
     * fade.
     */
    private boolean playbackStarted;
    /**
     * True from the first completed seek until onSurfaceTextureUpdated starts the thumbnail fade.
     */
    private boolean thumbnailFadePending;
    /**
     * Limits playback analytics to one event per fragment instance.
     */
    private boolean analyticsSent;

    private Surface surface;
    /**
     * Created on the first surface and kept when the surface is lost and comes back, so playback
     * continues with the same player.
     */
    private VideoPlayer player;

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // Whether playback was running when the drag began, so it resumes only in that case.
        private boolean wasPlaying;

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags seek; setProgress calls from frame updates and onPrepared arrive with
            // fromUser false and just update the position text.
            if (fromUser)
                player.seekTo(progress);

            positionText.setText(AppUtils.formatShortTime(progress));
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            // Playback pauses during the drag and the auto-hide countdown is held, so the controls
            // stay while the user seeks.
            wasPlaying = player.isPlaying();
            if (wasPlaying)
                player.pause();

            autoHideThread.pauseTimer();
            // A finished video shows the play icon, which would make the next start seek to 0;
            // switching to the pause icon keeps the dragged position as the resume point.
            if (playButton.getDrawable() == playIcon)
                playButton.setImageDrawable(pauseIcon);
            setControlsVisible(true);
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            if (wasPlaying)
                player.start();

            // The countdown restarts on release, so the panel and controls hide 2000 ms after the
            // drag ends.
            autoHideThread.resetTimer();
        }
    };

    private TextureView.SurfaceTextureListener surfaceListener = new SimpleSurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Each new texture gets a new Surface; an existing player is only pointed at it.
            surface = new Surface(surfaceTexture);
            if (player == null) {
                player = new VideoPlayer();
                // The descriptor is kept on the player so onDestroy can close it.
                player.descriptor = mediaItem.resolveSource(getContext()).openFileDescriptor();
                player.setSurface(surface);

                player.seekListener = seekCompleteListener;
                player.preparedListener = preparedListener;
                player.completionListener = completionListener;
                player.errorListener = errorListener;

                // The listeners are assigned before the prepare thread starts, so they are in
                // place when preparation finishes.
                new Thread(new PrepareRunnable(player)).start();
            } else
                player.setSurface(surface);

            // The window stays full screen and awake while a surface is available.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // When the surface goes away the video is paused and the button is left fully visible;
            // a replay icon, which marks playing, becomes the pause icon so the button shows the
            // paused state on return.
            if (player != null) {
                if (player.prepared && player.isPlaying())
                    player.pause();

                if (playButton.getDrawable() == replayIcon)
                    playButton.setImageDrawable(pauseIcon);

                playButton.setVisibility(View.VISIBLE);
                playButton.setAlpha(1f);
            }

            surface.release();
            surfaceTexture.release();

            return true;
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // While playing, the fade waits until the position is past 0; when paused, the frame
            // drawn after the first seek is enough.
            if (player != null && player.prepared) {
                // Fade the thumbnail out once the first video frame is shown
                if (thumbnailFadePending && (!player.isPlaying() || player.getCurrentPosition() > 0)) {
                    thumbnailFadePending = false;
                    thumbnailView.animate()
                            .alpha(0)
                            .setDuration(300)
                            .setInterpolator(new DecelerateInterpolator(1.5f))
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationEnd(Animator animation) {
                                    // The listener is removed at the end because a view's animator
                                    // keeps it for later animate() calls on the same view.
                                    animation.removeListener(this);
                                    thumbnailView.setVisibility(View.GONE);
                                }
                            });
                }

                // The bar follows the player only while it plays; each update also refreshes
                // positionText through onProgressChanged.
                if (player.isPlaying())
                    seekBar.setProgress(player.getCurrentPosition());
            }
        }
    };

    private VideoPlayer.PreparedListener preparedListener = new VideoPlayer.PreparedListener() {
        @Override
        public final void onPrepared(VideoPlayer player) {
            int duration = player.getDuration();
            durationText.setText(AppUtils.formatShortTime(duration));
            // The seek bar range is the duration, so bar progress and player position use the same
            // unit.
            seekBar.setMax(duration);

            int position = savedPosition < 0 ? 0 : savedPosition;

            positionText.setText(AppUtils.formatShortTime(position));
            seekBar.setProgress(position);

            // The size comes from the decoder when the player has one, otherwise from the platform
            // player; 1920 by 1080 gives an aspect ratio of about 1.78.
            int w = player.decoder == null ? player.player.getVideoWidth() : player.decoder.width;
            int h = player.decoder == null ? player.player.getVideoHeight() : player.decoder.height;
            videoContainer.setAspectRatio((double) w / h);

            // The completion of this seek is the one that arms the thumbnail fade.
            player.seekTo(position);

            playButton.setAlpha(1f);
            playButton.setOnClickListener(VideoMediaFragment.this);

            // A page marked shown starts at once; its button, hidden in onCreateView when
            // panelShown was already set, gets the replay icon that marks playing.
            if (VideoMediaFragment.this.panelShown) {
                playButton.setImageDrawable(replayIcon);
                player.start();

                sendPlaybackAnalytics();
            } else {
                // Otherwise the button waits for a tap: the play icon when the saved position
                // equals the duration, such as 60000 of 60000, so the next start seeks to 0, else
                // the pause icon.
                playButton.setImageDrawable(savedPosition == duration ? playIcon : pauseIcon);
                playButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private VideoPlayer.SeekCompleteListener seekCompleteListener = new VideoPlayer.SeekCompleteListener() {
        @Override
        public void onSeekComplete() {
            // Only the first completed seek counts; later seeks from the seek bar change nothing
            // here.
            if (playbackStarted) return;
            playbackStarted = thumbnailFadePending = true;
        }
    };

    private VideoPlayer.CompletionListener completionListener = new VideoPlayer.CompletionListener() {
        @Override
        public void onCompletion() {
            // Clicks are off while the button's toggle animation runs; its end sets the play icon
            // at scale 1 and turns clicks back on.
            playButton.setOnClickListener(null);

            // Moved to the end explicitly, because onSurfaceTextureUpdated updates the bar only
            // while the player is playing.
            seekBar.setProgress(seekBar.getMax());

            UiUtils.fadeToggle(playButton, new UiUtils.ToggleCallback() {
                @Override
                public void onFinished() {
                    playButton.setImageDrawable(playIcon);
                    playButton.setScaleX(1f);
                    playButton.setScaleY(1f);
                    playButton.setOnClickListener(VideoMediaFragment.this);
                }
            });
        }
    };

    private VideoPlayer.ErrorListener errorListener = new VideoPlayer.ErrorListener() {
        @Override
        public void onError(VideoPlayer player, Exception e) {
            // The message names the class of the decoder or platform player that failed, plus the
            // FourCC when a decoder is in use.
            String message = "MediaPlayerVideoFragment.onError() - error in " + (player.decoder == null ? player.player : player.decoder).getClass().getName() +
                    (player.hasDecoder() ? ", container: " + player.getFourCC() : "");

            Analytics.getInstance().logBugReport(e, message, "MEDIA_PLAYER", 1);
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_video, container, false);
        TextureView videoSurface;

        playButton = (ImageView) view.findViewById(R.id.play_btn);
        videoContainer = (AspectRelativeLayout) view.findViewById(R.id.video_container);
        videoSurface = (TextureView) view.findViewById(R.id.video_texture);
        videoSurface.setSurfaceTextureListener(surfaceListener);

        positionText = (TextView) view.findViewById(R.id.position_txt);
        durationText = (TextView) view.findViewById(R.id.duration_txt);
        seekBar = (SeekBar) view.findViewById(R.id.video_seekbar);
        seekBar.setOnSeekBarChangeListener(seekListener);

        thumbnailView = (ImageView) view.findViewById(R.id.thumbnail_image);
        controlsPanel = view.findViewById(R.id.controls_panel);
        controlsPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Shifted down by its measured height so the controls start out of sight below, the mirror
        // of the info panel above.
        controlsPanel.setTranslationY(controlsPanel.getMeasuredHeight());

        Resources resources = getContext().getResources();
        pauseIcon = resources.getDrawable(R.drawable.ic_pause_24dp);
        replayIcon = resources.getDrawable(R.drawable.ic_replay_24dp);
        playIcon = resources.getDrawable(R.drawable.ic_play_24dp);

        if (thumbnail != null)
            thumbnailView.setImageBitmap(thumbnail);
        else
            thumbnailView.setVisibility(View.GONE);

        // A page marked shown starts playing in onPrepared, so its button starts hidden.
        if (panelShown)
            playButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    protected final String getDescription() {
        // Audio items show only the duration; video adds the resolution on a second line.
        if (mediaItem.state == MediaItem.LoadState.AUDIO)
            return mediaItem.durationText;
        else
            return mediaItem.durationText + "\n" + mediaItem.resolutionText;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            savedPosition = savedInstanceState.getInt("videoPosition", 0);
    }

    @Override
    protected final View getTouchTarget() {
        // A tap anywhere on the page toggles the info panel.
        return getView();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before preparation, so a page recreated then starts from 0.
        if (player != null && player.prepared) {
            // Any drawable but the play icon means not finished, so the current position is saved;
            // a finished video saves the duration, which onPrepared recognises to show the play
            // icon.
            boolean playing = playButton.getDrawable() != playIcon;
            outState.putInt("videoPosition", playing ? player.getCurrentPosition() : player.getDuration());
        }
    }

    @Override
    public final void onDestroy() {
        if (player != null) {
            // A decoder is released on its own; otherwise the platform player is released first
            // and then the descriptor opened for it is closed, if its channel is still open.
            if (player.decoder != null)
                player.decoder.release();
            else {
                player.player.release();
                try {
                    RandomAccessFile fd = FileDescriptorWrapper.wrap(player.descriptor);
                    if (fd != null && fd.getChannel().isOpen())
                        fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close goes through the same error listener as playback errors and
                    // is logged as a bug report.
                    if (player.errorListener != null)
                        player.errorListener.onError(player, e);
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public final void onClick(View v) {
        // This fragment also listens for play button clicks, and clicks from other views are
        // ignored.
        if (v.getId() != R.id.play_btn) return;

        playButton.animate().cancel();
        if (player.isPlaying())
            pausePlayback();
        else
            startPlayback();
    }

    @Override
    protected final void onHidden() {
        // Leaving the page pauses playback, holds the countdown, hides the controls and leaves the
        // button on screen: a playing video turns to the pause icon, while a finished one keeps
        // the play icon.
        super.onHidden();

        if (player != null && player.prepared && player.isPlaying())
            player.pause();

        autoHideThread.pauseTimer();

        if (playButton.getDrawable() != playIcon)
            playButton.setImageDrawable(pauseIcon);

        playButton.setAlpha(1f);
        playButton.setVisibility(View.VISIBLE);

        setControlsVisible(false);
    }

    @Override
    public final void showPanel() {
        super.showPanel();
        setControlsVisible(true);

        // The button fades back only when it is hidden or partly transparent, with clicks off
        // until the fade ends.
        if (playButton.getVisibility() != View.VISIBLE || playButton.getAlpha() != 1f) {
            playButton.setOnClickListener(null);
            UiUtils.fadeIn(playButton, new UiUtils.FadeCallback() {
                @Override
                public final void onFinished() {
                    playButton.setOnClickListener(VideoMediaFragment.this);
                }
            });
        }
    }

    @Override
    public final void hidePanel() {
        super.hidePanel();

        setControlsVisible(false);

        // Only while playing, marked by the replay icon, does the button fade out with the panel;
        // a paused or finished video keeps its button on screen.
        if (playButton.getDrawable() == replayIcon) {
            playButton.setOnClickListener(null);
            UiUtils.fadeOutAndHide(playButton, new UiUtils.FadeCallback() {
                @Override
                public final void onFinished() {
                    playButton.setOnClickListener(VideoMediaFragment.this);
                }
            });
        }
    }

    private synchronized void startPlayback() {
        if (player.isPlaying()) return;

        // Clicks stay off until the exit animation ends, so taps during it do nothing.
        playButton.setOnClickListener(null);

        // The play icon means finished, so playback restarts from the beginning.
        if (playButton.getDrawable() == playIcon)
            player.seekTo(0);

        player.start();
        hidePanel();

        // The button grows to twice its size while fading out, then is hidden, reset to scale 1
        // and given the replay icon that marks playing.
        playButton.animate()
                .alpha(0)
                .scaleX(2)
                .scaleY(2)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        animation.removeListener(this);
                        playButton.setVisibility(View.GONE);
                        playButton.setScaleX(1f);
                        playButton.setScaleY(1f);
                        playButton.setImageDrawable(replayIcon);
                        playButton.setOnClickListener(VideoMediaFragment.this);
                    }
                });

        // Only the first start of this fragment sends an event.
        sendPlaybackAnalytics();
    }

    private synchronized void pausePlayback() {
        if (!player.isPlaying()) return;

        playButton.setOnClickListener(null);
        player.pause();

        // The button flips: it turns 90 degrees in 100 ms, jumps to -90 with the pause icon, turns
        // the last 90 degrees back to 0, and then clicks are turned back on.
        playButton.animate()
                .rotationYBy(90f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        animator.removeListener(this);
                        playButton.setRotationY(-90f);
                        playButton.setImageDrawable(pauseIcon);
                        playButton.animate()
                                .rotationYBy(90f)
                                .setDuration(100)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public final void onAnimationEnd(Animator animation) {
                                        animation.removeListener(this);
                                        playButton.setOnClickListener(VideoMediaFragment.this);
                                    }
                })
                ;}
        });

        // Pausing shows only the controls, not the info panel, and restarts the countdown, so
        // hidePanel hides the controls again 2000 ms later while the paused button stays.
        setControlsVisible(true);
        autoHideThread.resetTimer();
    }

    private void setControlsVisible(boolean visible) {
        // A translation of 0 puts the controls in place; their height moves them just below, where
        // onCreateView first put them.
        controlsPanel.animate()
                .translationY(visible ? 0 : controlsPanel.getHeight())
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator(1.5f));
    }

    private void sendPlaybackAnalytics() {
        // Sent once per fragment instance; the event name separates audio, video played through a
        // decoder (with its FourCC) and other video.
        if (analyticsSent) return;
        else
            analyticsSent = true;

        String event;

        if(mediaItem.state == MediaItem.LoadState.AUDIO)
            event = "MEDIA_PLAYER_AUDIO";
        else if (player.hasDecoder())
            event = "MEDIA_PLAYER_VIDEO_" + player.getFourCC();
        else
            event = "MEDIA_PLAYER_VIDEO";

        Analytics.getInstance().trackFeatureUsage(event);
    }
}
