/*
 * Shows a swipeable full-screen pager over a list of media items passed in the starting intent,
 * opened at a given position. Each page gets a fragment chosen by the item's load state, plus a
 * blurred thumbnail taken from a shared cache. The starting item's blurred thumbnail also serves
 * as the background while a shared-element enter transition runs, and it is handed to that item's
 * first fragment. The last page the user selected is returned as the result. A broadcast receiver,
 * registered in onResume and unregistered in onStop, closes the player when the intent asked it to
 * listen.
 */
package cz.sollaria.mobiusactioncam.player;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;

import cz.sollaria.blurimage.BlurImage;
import cz.sollaria.mobiusactioncam.R;

import java.util.ArrayList;

import android.support.v4.app.FragmentStatePagerAdapter;
import unnamed.MediaItem;
import unnamed.MediaFragment;
import unnamed.ImageMediaFragment;
import unnamed.VideoUnsupportedFragment;
import unnamed.VideoMediaFragment;
import unnamed.ThumbnailCache;
import unnamed.UiUtils;
import unnamed.TransitionAdapter;

public class MediaPlayerActivity extends FragmentActivity {

    private ViewPager viewPager;
    private ArrayList<MediaItem> items;
    /**
     * Starting index from the intent. getItem resets it to -1 once that page's fragment is built,
     * so only the first creation of the starting page gets the precomputed thumbnail and
     * markPanelShown.
     */
    private int currentPosition;
    private boolean listenToClose;
    /**
     * Blurred thumbnail of the starting item. It is computed once in onCreate and used both as the
     * background and by the starting page's fragment.
     */
    private Bitmap thumbnail;
    private ImageView backgroundImage;
    private ThumbnailCache thumbnailCache;
    private BroadcastReceiver closeReceiver;

    /**
     * One Intent is reused, so the result always carries the last position passed to onPageSelected(). If it
     * never runs, no result is set here.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        private Intent intent = new Intent();

        @Override
        public final void onPageSelected(int position) {
            // putExtra overwrites the same key, so the result holds the latest selected index.
            intent.putExtra("position", position);
            setResult(RESULT_OK, intent);
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide-out exit animation replaces the default one.
        // Every exit goes through here, including back.
        overridePendingTransition(0, R.anim.player_slide_out);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player_activity);

        Bundle args = getIntent().getExtras();
        // The starting intent must carry extras, with "items" and a "position" that lies within
        // that list, because both are used below without checks.
        items = args.getParcelableArrayList("items");
        currentPosition = args.getInt("position");
        listenToClose = args.getBoolean("listenToClose");
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);

        // blurred cached thumbnail is shown as background
        thumbnailCache = ThumbnailCache.getInstance(this);
        MediaItem currentItem = items.get(currentPosition);
        // The cache is keyed by the item's hashCode, so a hit depends on the same key having been
        // used when the thumbnail was stored.
        thumbnail = thumbnailCache.get(currentItem.hashCode());
        if (thumbnail != null) {
            thumbnail = BlurImage.blurBitmap(this, thumbnail);
            backgroundImage.setImageBitmap(thumbnail);
        }

        MediaPagerAdapter adapter = new MediaPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Pages are separated by a 20dp gap filled with black.
        viewPager.setPageMargin(UiUtils.dpToPx(20.0F));
        viewPager.setPageMarginDrawable(new ColorDrawable(Color.BLACK));
        viewPager.setAdapter(adapter);
        // The start page is set before the listener is attached, so this first selection sets no
        // result. For example, opening at 3 and pressing back without swiping leaves the result
        // unset.
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOnPageChangeListener(pageChangeListener);

        // shared element enter animation
        boolean doAnim = false;
        // Applies only on a fresh start (no saved state) on API 21 and later, and only when
        // "no_animation" is not set. The pager is hidden so the shared element animates over the
        // blurred background.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!args.getBoolean("no_animation", false)) {
                doAnim = true;
                viewPager.setVisibility(View.GONE);

                Transition enterTransition = getWindow().getSharedElementEnterTransition();
                if (enterTransition != null) {
                    enterTransition.addListener(new TransitionAdapter() {
                        @Override
                        public void onTransitionEnd(Transition transition) {
                            // The listener removes itself so it reacts to this one transition
                            // only.
                            transition.removeListener(this);

                            viewPager.setVisibility(View.VISIBLE);
                            backgroundImage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onTransitionCancel(Transition transition) {
                            transition.removeListener(this);

                            // A cancelled transition never ends, so the pager is shown here.
                            viewPager.setVisibility(View.VISIBLE);
                            backgroundImage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onTransitionStart(Transition transition) {
                            // Keeps the pager hidden while the transition runs, in case something
                            // made it visible in the meantime.
                            viewPager.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
        // Without the enter animation the background is hidden at once and the pager shows from
        // the start.
        if (doAnim == false) {
            backgroundImage.setVisibility(View.GONE);
        }

        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is always created, but it only closes the player when the intent
                // set "listenToClose".
                if (listenToClose) finish();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(closeReceiver, new IntentFilter("cz.sollaria.mobiusactioncam.CLOSE_MEDIA_PLAYER_EXTERNAL"));
        UiUtils.hideSystemUi(this);
    }

    @Override
    public void onStop() {
        unregisterReceiver(closeReceiver);
        super.onStop();
    }

    /**
     * FragmentStatePagerAdapter can destroy and rebuild pages, so getItem may run again for
     * positions that were already shown.
     */
    final class MediaPagerAdapter extends FragmentStatePagerAdapter {

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Fragment getItem(int position) {
            MediaItem item = items.get(position);
            MediaFragment fragment = null;
            // IMAGE gets an image fragment, VIDEO and AUDIO share the video fragment, and
            // UNREADABLE gets the unsupported fragment. Any other state returns null with no
            // fragment.
            switch (item.state) {
                case MediaItem.LoadState.IMAGE:
                    fragment = new ImageMediaFragment();
                    break;
                case MediaItem.LoadState.VIDEO:
                case MediaItem.LoadState.AUDIO:
                    fragment = new VideoMediaFragment();
                    break;
                case MediaItem.LoadState.UNREADABLE:
                    fragment = new VideoUnsupportedFragment();
                    break;
                default:
                    return null;
            }

            Bitmap thumbnailBmp = null;
            // Example: opened at 2. The first getItem(2) takes the already blurred thumbnail and
            // marks the panel shown, and currentPosition becomes -1. A later rebuild of page 2
            // falls to the else branch and blurs from the cache again.
            if (position == currentPosition) {
                currentPosition = -1;
                fragment.markPanelShown();
                thumbnailBmp = thumbnail;
            } else {
                // Other pages blur their cached thumbnail on the spot, so each build of a page
                // costs one blur. A cache miss passes null.
                thumbnailBmp = thumbnailCache.get(item.hashCode());
                if (thumbnailBmp != null) {
                    thumbnailBmp = BlurImage.blurBitmap(MediaPlayerActivity.this, thumbnailBmp);
                }
            }
            fragment.setThumbnail(thumbnailBmp);

            fragment.setMediaItem(item);
            return fragment;
        }

    }
}
