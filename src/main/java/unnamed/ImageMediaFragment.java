/*
 * Shows one still image in a zoomable view that loads it from the media item's URI, with the
 * thumbnail as a preview while it loads. The zoom state saved in onSaveInstanceState is read back
 * in onCreate, which runs before onCreateView, so setImage and the ready callback can restore the
 * earlier scale and center. Zoom limits come from the fit-to-screen scale, both when the image
 * becomes ready and again after each configuration change.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public final class ImageMediaFragment extends MediaFragment {

    private SubsamplingScaleImageView imageView;
    private ImageViewState viewState;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_image, container, false);
        // The image's width and height are taken from the media item rather than read from the
        // file.
        ImageSource imageSrc = ImageSource.uri(mediaItem.resolveSource(getContext()).getUri()).dimensions(mediaItem.width, mediaItem.height);
        ImageSource thumbSrc = null;

        // The view gets an immutable copy of the thumbnail, a separate bitmap from the one this
        // fragment keeps.
        if (thumbnail != null)
            thumbSrc = ImageSource.bitmap(thumbnail.copy(thumbnail.getConfig(), false));

        imageView = (SubsamplingScaleImageView) view.findViewById(R.id.subsampling_image);
        imageView.setImage(imageSrc, thumbSrc, viewState);
        imageView.setDoubleTapZoomDuration(150);
        imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                // Resetting first makes getScale return the fit-to-screen scale. The maximum is
                // three times that, and double tap zooms to it: a fit scale of 0.4 gives a maximum
                // and double-tap zoom of 1.2.
                imageView.resetScaleAndCenter();
                imageView.setMaxScale(imageView.getScale() * 3);
                imageView.setDoubleTapZoomScale(imageView.getMaxScale());

                // The saved scale and center are applied after the limits, so a restored zoom
                // replaces the fresh fit-to-screen view.
                if (viewState != null)
                    imageView.setScaleAndCenter(viewState.getScale(), viewState.getCenter());
            }
        });

        return view;
    }

    @Override
    protected final String getDescription() {
        return mediaItem.resolutionText;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is only present when onSaveInstanceState had a non-null state to store.
        if (savedInstanceState != null && savedInstanceState.containsKey("imageViewState"))
            viewState = (ImageViewState) savedInstanceState.getSerializable("imageViewState");
    }

    @Override
    protected final View getTouchTarget() {
        return imageView;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null state is stored, so after recreation viewState stays null unless there
        // was one.
        ImageViewState imageViewState = imageView.getState();
        if (imageViewState != null)
            outState.putSerializable("imageViewState", imageViewState);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        imageView.invalidate();
        // Posted so the reset runs after the view is laid out for the new configuration; it drops
        // the current zoom and recomputes the three-times limit from the new fit scale.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.resetScaleAndCenter();
                imageView.setMaxScale(imageView.getScale() * 3);
                imageView.setDoubleTapZoomScale(imageView.getMaxScale());
            }
        });
    }

    @Override
    protected final void onVisible() {
        super.onVisible();

        // Reported each time the page becomes visible to the user.
        Analytics.getInstance().trackFeatureUsage("MEDIA_PLAYER_PHOTO");
    }
}
