package cz.sollaria.mobiusactioncam.uvc;

import android.view.View;
import android.widget.ArrayAdapter;

import cz.sollaria.mobiusactioncam.R;

import unnamed.CameraModel;
import unnamed.PreviewSize;
import unnamed.UiUtils;

final class LiveVideoActivity$9 implements UiUtils.ToggleCallback {
    final LiveVideoActivity activity;
    final PreviewSize[] resolutions;
    final int selectedIndex;

    LiveVideoActivity$9(LiveVideoActivity liveVideoActivity, PreviewSize[] previewSizeArr, int i) {
        activity = liveVideoActivity;
        resolutions = previewSizeArr;
        selectedIndex = i;
    }

    @Override
    public final void onFinished() {
        String string = activity.getString(R.string.live_video_resolution_text);
        // Only MOBIUS_MINI devices get the extra scroll hint, appended after a blank line.
        if (activity.deviceType == CameraModel.MOBIUS_MINI) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(string);
            stringBuilder.append("\n\n");
            stringBuilder.append(activity.getString(R.string.live_video_resolution_scroll_hint));
            string = stringBuilder.toString();
        }
        activity.titleView.setText(R.string.live_video_resolution_title);
        activity.messageView.setText(string);
        activity.actionButton.setText(R.string.starts_btn);
        activity.actionButton.setVisibility(View.VISIBLE);
        activity.resolutionSpinner.setVisibility(View.VISIBLE);
        activity.resolutionSpinner.setAdapter(
                new ArrayAdapter(activity, R.layout.spinner_value_layout, resolutions));
        // Must follow setAdapter, because setting an adapter resets the selection; selectedIndex
        // has to be a valid index into resolutions.
        activity.resolutionSpinner.setSelection(selectedIndex);
        activity.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Spinner positions map straight into resolutions because the adapter was built
                // from that same array.
                activity.startPreview(resolutions[activity.resolutionSpinner.getSelectedItemPosition()]);
            }
        });
    }
}
