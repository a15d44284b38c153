/*
 * Base for the pages of a media viewer: it holds the media item and thumbnail handed in through
 * the setters, fills a shared info panel from the item, and lets each subclass supply the
 * description text and the view whose taps toggle that panel. The panel starts translated above
 * its own height; showPanel slides it in and restarts an AutoHideThread countdown, which after
 * 2000 ms posts hidePanel to the main thread. Changes of the user-visible hint go to onVisible and
 * onHidden, and onDestroy stops the thread.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class MediaFragment extends Fragment {

    View infoPanel;

    /**
     * Set only through markPanelShown and cleared in onHidden and onSaveInstanceState; subclasses
     * read it to decide whether to act at once.
     */
    protected boolean panelShown;
    protected MediaItem mediaItem;
    protected Bitmap thumbnail;
    protected AutoHideThread autoHideThread;

    protected abstract View getTouchTarget();
    protected abstract String getDescription();

    public final void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public final void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the item saved under "mediaPath"; otherwise mediaItem is set only through
        // setMediaItem.
        if (savedInstanceState != null)
            mediaItem = savedInstanceState.getParcelable("mediaPath");
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        // onHidden is skipped while there is no view, since subclass overrides touch views and the
        // auto-hide thread; onVisible is called either way.
        if (isVisibleToUser)
            onVisible();
        else if (getView() != null)
            onHidden();

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mediaPath", mediaItem);

        // panelShown is not saved in the bundle, and it is also cleared on the live instance here.
        panelShown = false;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        infoPanel = view.findViewById(R.id.info_panel);

        // Start with the info panel moved up out of sight
        infoPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        infoPanel.setTranslationY(-infoPanel.getMeasuredHeight());

        ImageView backBtn = (ImageView) view.findViewById(R.id.media_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getActivity().finish();
            }
        });

        TextView title = (TextView) view.findViewById(R.id.info_title_txt);
        TextView credit = (TextView) view.findViewById(R.id.info_credit_txt);
        TextView date = (TextView) view.findViewById(R.id.info_date_txt);
        TextView description = (TextView) view.findViewById(R.id.info_description_txt);

        title.setText(mediaItem.fileName);
        credit.setText(mediaItem.sizeText);
        date.setText(mediaItem.dateText);
        // The description line is the one text each subclass supplies.
        description.setText(getDescription());

        // A new thread is started for each created view; onDestroy stops the current one.
        autoHideThread = new AutoHideThread();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the subclass's touch target view already
        // exists here.
        getTouchTarget().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Taps act only when the panel rests fully shown (0) or fully hidden (minus its
                // height); a tap during a slide matches neither and is ignored.
                final float translation = infoPanel.getTranslationY();
                if (translation == 0)
                    hidePanel();
                else if (translation == -infoPanel.getHeight())
                    showPanel();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (autoHideThread != null) {
            // stopped is set before the interrupt so the woken thread sees it and exits instead of
            // posting hidePanel.
            autoHideThread.stopped = true;
            autoHideThread.wakeThread();
        }

        super.onDestroy();
    }

    protected void onVisible() { }

    protected void onHidden() {
        panelShown = false;
    }

    public final void markPanelShown() {
        panelShown = true;
    }

    public void showPanel() {
        infoPanel.animate()
                .translationY(0)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator(1.5f));

        // Every show restarts the 2000 ms countdown, so the panel hides itself unless the timer is
        // reset again or paused.
        autoHideThread.resetTimer();
    }

    public void hidePanel() {
        // Slides the panel back up by its current height in 150 ms; the countdown is left as it
        // is.
        infoPanel.animate()
                .translationY(-infoPanel.getHeight())
                .setDuration(150);
    }

    public final class AutoHideThread extends Thread {
        /**
         * Countdown before auto-hide, in milliseconds as passed to Thread.sleep.
         */
        static final int PANEL_HIDE_TIME = 2000;

        /**
         * Bound to the main looper, because hidePanel animates views.
         */
        private Handler handler;
        /**
         * Written by the main thread and read by this loop; volatile makes each write visible to
         * it.
         */
        private volatile boolean restartRequested;
        private volatile boolean paused;
        volatile boolean stopped;

        public AutoHideThread() {
            handler = new Handler(Looper.getMainLooper());
            // Starts as soon as it is built and first sleeps without end, since no restart is
            // requested yet.
            start();
        }

        /**
         * A reset during a running countdown restarts it: resets at 0 and at 1500 ms hide the
         * panel at about 3500 ms.
         */
        public final void resetTimer() {
            restartRequested = true;
            paused = false;
            wakeThread();
        }

        /**
         * Clearing restartRequested sends the wake-up into the paused branch, so the thread waits
         * without end until the next reset.
         */
        public final void pauseTimer() {
            paused = true;
            restartRequested = false;
            wakeThread();
        }

        final void wakeThread() {
            // Interrupted in any state: a thread that has already chosen its sleep time gets the
            // interrupt when it enters the sleep, and then reads the flags the caller just set.
            interrupt();
        }

        @Override
        public final void run() {
            while (!stopped) {
                try {
                    // A requested restart sleeps for the countdown; otherwise the thread waits for
                    // an interrupt in the longest possible sleep.
                    Thread.sleep(restartRequested ? PANEL_HIDE_TIME : Long.MAX_VALUE);
                } catch (Exception e) {
                    // Woken up early: restart the countdown, or go back to waiting when paused
                    if (restartRequested) continue;
                    else if (paused) {
                        // A pause wake-up clears paused and loops back to the open-ended sleep.
                        paused = false;
                        continue;
                    }
                }

                // Reached after a full countdown, or after a wake-up with neither flag set, such
                // as onDestroy's; a stop ends the thread here, otherwise the request is used up so
                // the next loop waits without end.
                if (stopped)
                    return;
                else
                    restartRequested = false;

                // hidePanel runs on the main thread through the handler, and the loop then waits
                // for the next reset.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        hidePanel();
                    }
                });
            }
        }
    }
}
