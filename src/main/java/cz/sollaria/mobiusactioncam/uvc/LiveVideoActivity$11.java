package cz.sollaria.mobiusactioncam.uvc;

import unnamed.Analytics;
import unnamed.PreviewSize;

final class LiveVideoActivity$11 implements Runnable {
    final LiveVideoActivity activity;
    final PreviewSize previewSize;

    LiveVideoActivity$11(LiveVideoActivity liveVideoActivity, PreviewSize previewSize) {
        activity = liveVideoActivity;
        this.previewSize = previewSize;
    }

    @Override
    public final void run() {
        // The whole resize-then-start sequence holds activity.lock, so no other holder of the lock
        // sees a half-configured camera.
        synchronized (activity.lock) {
            activity.resetUi();
            String str = "LIVE_VIDEO";
            int previewResolution = activity.camera.setPreviewSize(previewSize);
            // A negative result means failure: it is logged under LIVE_VIDEO, the start view comes
            // back, and startPreview is skipped.
            if (previewResolution < 0) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("LiveVideoActivity.startPreview() - setPreviewResolution() failed with result ");
                stringBuilder.append(previewResolution);
                Analytics.getInstance().logMessage(stringBuilder.toString(), str);
                activity.setStartView();
                return;
            }
            previewResolution = activity.camera.startPreview();
            // The same negative-result rule applies to starting the stream.
            if (previewResolution < 0) {
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("LiveVideoActivity.startPreview() - startPreview() failed with result ");
                stringBuilder2.append(previewResolution);
                Analytics.getInstance().logMessage(stringBuilder2.toString(), str);
                activity.setStartView();
            }
        }
    }
}
