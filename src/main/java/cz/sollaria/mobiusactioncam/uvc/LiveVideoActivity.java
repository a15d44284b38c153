/*
 * Shows live preview from a USB camera. UsbDeviceManager reports attach, detach, permission and
 * session events; the activity accepts models matched by the three update filters, waits a second,
 * requests access, opens the UVCCamera on the session, then shows the resolution chooser or starts
 * preview at the stored size. Preview is configured on a worker thread under lock, and the first
 * decoded frame fades the overlay out and enables the menu on the UI thread. Small ToggleCallback
 * panel classes set the overlay's title, message, spinner and shared action button. Menu events
 * drive capture, burst, recording, size changes, grid lines and a local HTTP server serving the
 * latest frame, with frameLock guarding that frame.
 */
package cz.sollaria.mobiusactioncam.uvc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.TextureView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.R;
import cz.sollaria.uvc.UVCCamera;

import unnamed.Analytics;
import unnamed.CameraModel;
import unnamed.DevicePrefs;
import unnamed.HttpServer;
import unnamed.PermissionHelper;
import unnamed.PreviewSize;
import unnamed.RenderThread;
import unnamed.ScreenSizeResolver;
import unnamed.UiUtils;
import unnamed.UsbDeviceManager;

/**
 * Live video from a camera in webcam (UVC) mode: the panel over the preview shows one state at a
 * time, the menu takes photos, bursts, records, changes the size, draws grid lines and streams the
 * picture over HTTP.
 */
public class LiveVideoActivity extends FragmentActivity implements UsbDeviceManager.UsbDeviceListener, UVCCamera.Callback,
        LiveVideoMenuFragment.ValueListener, HttpServer.ServerListener, HttpServer.RequestListener {
    /**
     * Page served for "/": a full-width image that requests frame.jpg again 40 ms after each load
     * and 500 ms after an error. The timestamp query makes each URL distinct, so the browser does
     * not reuse a cached frame.
     */
    private static final String STREAM_PAGE = "<html><body style=\"margin:0;background:#000\"><img id=\"f\" src=\"frame.jpg\" style=\"width:100%\""
            + " onload=\"setTimeout(function(){f.src='frame.jpg?'+Date.now()},40)\" onerror=\"setTimeout(function(){f.src='frame.jpg?'+Date.now()},500)\"></body></html>";

    /**
     * Held around camera.release, camera.open and the whole StartPreviewTask, so opening,
     * releasing and configuring the camera never overlap between the UI thread and the preview
     * worker.
     */
    final Object lock = new Object();
    UVCCamera camera;
    /**
     * overlayView, titleView, messageView, resolutionSpinner and actionButton make up the overlay
     * panel. They are package-private so the static panel classes can write them.
     */
    View overlayView;
    TextView titleView;
    TextView messageView;
    Spinner resolutionSpinner;
    Button actionButton;
    UsbDeviceManager usbDeviceManager;
    /**
     * Set in onDeviceAttached from whichever update filter matched. ResolutionPanel and the
     * analytics feature name read it.
     */
    CameraModel deviceType = CameraModel.NONE;

    /**
     * Created without a looper argument, so it posts to the thread that constructs the activity.
     * It runs the delayed CheckCameraTask and is cleared on detach and destroy.
     */
    private final Handler handler = new Handler();
    private final Object frameLock = new Object();
    private LiveVideoMenuFragment menu;
    private Switch streamSwitch;
    /**
     * The one device this screen works with: null until a supported camera is attached, and set
     * back to null on detach.
     */
    private UsbDevice device;
    /**
     * Size last passed to startPreview; null before that and after a detach.
     */
    private PreviewSize previewSize;
    /**
     * Volatile because the camera callback writes it in onFrameDecoded while resetUi clears it
     * from the preview worker. A value of false means the next decoded frame posts
     * previewShownTask.
     */
    private volatile boolean previewShown;
    private boolean gridLines;
    /**
     * Latest frame data from the decoder, handed to HTTP clients as image/jpeg without copying,
     * and guarded by frameLock.
     */
    private byte[] lastFrame;
    private HttpServer server;

    /**
     * Rule-of-thirds overlay drawn with integer division. For example, w=1920 and h=1080 give
     * vertical lines at x=640 and x=1280 and horizontal lines at y=360 and y=720.
     */
    private final RenderThread.DrawListener gridListener = new RenderThread.DrawListener() {
        private final Paint paint = new Paint();

        @Override
        public void onDraw(Canvas canvas, int w, int h) {
            // gridLines is set from the menu and read on every draw call, so a toggle shows on the
            // next rendered frame.
            if (gridLines) {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(2);
                for (int i = 1; i < 3; i++) {
                    canvas.drawLine(w * i / 3, 0, w * i / 3, h, paint);
                    canvas.drawLine(0, h * i / 3, w, h * i / 3, paint);
                }
            }
        }
    };

    /**
     * Runs on the UI thread after the first frame of a preview start. It returns early if the
     * camera was detached meanwhile; otherwise it fades the overlay out, enables the controls,
     * fills the menu spinner with the camera's sizes and selects the active one.
     */
    private final Runnable previewShownTask = new Runnable() {
        @Override
        public void run() {
            if (device == null) {
                return;
            }
            overlayView.animate().alpha(0).setListener(new HideOverlayListener(LiveVideoActivity.this));
            menu.setControlsEnabled(true);
            PreviewSize[] sizes = camera.supportedSizes;
            menu.spinner.setAdapter(menu.new ItemAdapter(sizes));
            // previewSize was picked from this same list by startPreview, so indexOf finds it by
            // its text.
            menu.spinner.setSelection(indexOf(sizes, previewSize));
            menu.spinner.setOnItemSelectedListener(menu.itemSelectedListener);
            // Records use of the LIVE_VIDEO section, the same section MainActivity checks for its
            // grace period.
            DevicePrefs.recordStart(LiveVideoActivity.this, DevicePrefs.Section.LIVE_VIDEO);
            // The feature name includes the model, for example LIVE_VIDEO_MOBIUS_2.
            Analytics.getInstance().trackFeatureUsage("LIVE_VIDEO_" + deviceType.name());
        }
    };

    /**
     * Restores the record label and hides the recording indicator. It runs directly after a user
     * stop and through runOnUiThread when the camera reports preview stopped.
     */
    private final Runnable recordingStoppedTask = new Runnable() {
        @Override
        public void run() {
            menu.actionButton.setText(R.string.live_video_record);
            menu.setSecondaryProgressVisible(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_video_activity);
        overlayView = findViewById(R.id.live_video_overlay);
        titleView = (TextView) findViewById(R.id.live_video_title);
        messageView = (TextView) findViewById(R.id.live_video_message);
        resolutionSpinner = (Spinner) findViewById(R.id.live_video_resolution);
        actionButton = (Button) findViewById(R.id.live_video_action);
        // The menu fragment comes from the layout, so it exists once setContentView returns. Its
        // listener sends menu events to onValueChanged.
        menu = (LiveVideoMenuFragment) getSupportFragmentManager().findFragmentById(R.id.live_video_menu);
        menu.listener = this;
        streamSwitch = (Switch) findViewById(R.id.hint_toggle_switch);
        // The controls stay disabled until previewShownTask enables them on the first frame.
        menu.setControlsEnabled(false);

        // The camera reports frames, status and preview stop back here as its callback, and draws
        // into the TextureView through its own surface listener.
        camera = new UVCCamera();
        camera.callback = this;
        camera.renderer.drawListener = gridListener;
        ((TextureView) findViewById(R.id.live_video_texture)).setSurfaceTextureListener(camera.surfaceListener);

        // onDeviceAttached accepts only devices matching the three update filters. Any other
        // attached device gets the not-supported panel.
        usbDeviceManager = new UsbDeviceManager(this, this);
        usbDeviceManager.addFilter(DevicePrefs.mobiusUpdateFilter);
        usbDeviceManager.addFilter(DevicePrefs.mobius2UpdateFilter);
        usbDeviceManager.addFilter(DevicePrefs.miniUpdateFilter);
        usbDeviceManager.addFilter(DevicePrefs.mobiusFilter);
        usbDeviceManager.addFilter(DevicePrefs.mobius2Filter);
        usbDeviceManager.addFilter(DevicePrefs.miniFilter);
        usbDeviceManager.addFilter(DevicePrefs.n16Filter);

        // Captures and recordings go under DevicePrefs.dcimPath. The request does not block the
        // rest of onCreate.
        if (PermissionHelper.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"});
        }
        // Without USB host support the screen stops at the USB-not-supported panel and never
        // starts monitoring.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST) || getSystemService(Context.USB_SERVICE) == null) {
            UiUtils.fadeToggle(overlayView, new UsbNotSupportedPanel(this));
            return;
        }
        UiUtils.fadeToggle(overlayView, new CameraNotFoundPanel(this));
        // Monitoring starts after the not-found panel is set, so an attach event replaces that
        // panel.
        usbDeviceManager.startMonitoring();
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are removed first, so a delayed CheckCameraTask cannot run on a
        // destroyed activity. The camera is released under lock so the release cannot overlap a
        // StartPreviewTask still running.
        handler.removeCallbacksAndMessages(null);
        stopServer();
        synchronized (lock) {
            camera.release();
        }
        usbDeviceManager.closeAll();
        // The render and frame-writer threads are flagged to stop and then interrupted, after the
        // camera is released and the USB sessions are closed.
        camera.renderer.stopped = true;
        camera.renderer.interrupt();
        camera.recorder.frameWriter.requestStop();
        camera.recorder.frameWriter.interrupt();
        super.onDestroy();
    }

    /**
     * Matches by toString rather than equals, so sizes from different arrays compare by their
     * text. It returns -1 when size is null or absent. For example, sizes [a, b, c] and a size
     * whose text equals b's give 1.
     */
    private static int indexOf(PreviewSize[] sizes, PreviewSize size) {
        for (int i = 0; size != null && i < sizes.length; i++) {
            if (sizes[i].toString().equals(size.toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the screen into its starting look while the camera is set up; may run off the UI thread.
     */
    void resetUi() {
        // Cleared before the preview restarts, so the first frame at the new size runs
        // previewShownTask again.
        previewShown = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resolutionSpinner.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                menu.setControlsEnabled(false);
            }
        });
    }

    /**
     * Preselects the active size, or the stored one when none is active. An index of -1 for no
     * match becomes 0 through Math.max, so the first entry is selected.
     */
    void setStartView() {
        PreviewSize[] sizes = camera.supportedSizes;
        int index = indexOf(sizes, previewSize != null ? previewSize : storedSize(sizes));
        UiUtils.fadeToggle(overlayView, new ResolutionPanel(this, sizes, Math.max(index, 0)));
    }

    /**
     * Returns the listed size whose text equals the saved UVC resolution, or null when none is
     * saved or this camera does not list it.
     */
    private PreviewSize storedSize(PreviewSize[] sizes) {
        String stored = DevicePrefs.getUvcResolution(this);
        for (PreviewSize size : sizes) {
            if (size.toString().equals(stored)) {
                return size;
            }
        }
        return null;
    }

    /**
     * Runs a second after attach and ignores a device that was detached or replaced meanwhile.
     * Access is requested whether or not permission is already held; the permission panel appears
     * only when it is missing.
     */
    void checkCamera(UsbDevice usbDevice) {
        if (!usbDevice.equals(device)) {
            return;
        }
        if (!usbDeviceManager.hasPermission(usbDevice)) {
            UiUtils.fadeToggle(overlayView, new PermissionRequestedPanel(this, usbDevice));
        }
        usbDeviceManager.requestAccess(usbDevice);
    }

    /**
     * Saves the chosen size and marks the chooser as shown before configuring the camera.
     * Configuration runs on a new thread because StartPreviewTask waits on lock and the camera
     * calls.
     */
    void startPreview(PreviewSize size) {
        previewSize = size;
        DevicePrefs.setUvcResolution(this, size);
        DevicePrefs.setUvcResolutionChoiceShown(this);
        new Thread(new StartPreviewTask(this, size)).start();
    }

    /**
     * Also hides the stream indicator and unchecks the switch, so one call covers a user turning
     * streaming off, a server failure, a detach and destroy.
     */
    private void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        menu.setTertiaryProgressVisible(false);
        streamSwitch.setChecked(false);
    }

    // USB

    @Override
    public void onDeviceAttached(UsbDevice usbDevice) {
        // Only one camera at a time: further attaches are ignored while a device is held.
        if (device != null) {
            return;
        }
        // Only these three filters lead to a supported model; each sets deviceType before the
        // device is kept.
        if (DevicePrefs.mobiusUpdateFilter.matches(usbDevice)) {
            deviceType = CameraModel.MOBIUS;
        } else if (DevicePrefs.mobius2UpdateFilter.matches(usbDevice)) {
            deviceType = CameraModel.MOBIUS_2;
        } else if (DevicePrefs.miniUpdateFilter.matches(usbDevice)) {
            deviceType = CameraModel.MOBIUS_MINI;
        } else {
            // The camera is attached as a storage device, not in webcam mode.
            UiUtils.fadeToggle(overlayView, new CameraNotSupportedPanel(this));
            return;
        }
        // device is set only for a supported model, so checkCamera and onDeviceDetached act on
        // that device alone.
        device = usbDevice;
        UiUtils.fadeToggle(overlayView, new PendingCameraPanel(this));
        // The camera gets a moment to settle after it appears on the bus.
        handler.postDelayed(new CheckCameraTask(this, usbDevice), 1000);
    }

    @Override
    public void onDeviceDetached(UsbDevice usbDevice) {
        // While a device is held, detaching any other device is ignored. With no device held, any
        // detach resets the screen to the not-found panel.
        if (device != null && !usbDevice.equals(device)) {
            return;
        }
        device = null;
        previewSize = null;
        // Drops a pending CheckCameraTask so it cannot request access to the removed device.
        handler.removeCallbacksAndMessages(null);
        stopServer();
        synchronized (lock) {
            camera.release();
        }
        menu.setControlsEnabled(false);
        UiUtils.fadeToggle(overlayView, new CameraNotFoundPanel(this));
    }

    @Override
    public void onPermissionDenied(UsbDevice usbDevice) {
        UiUtils.fadeToggle(overlayView, new PermissionNeededPanel(this, usbDevice));
    }

    @Override
    public void onSessionOpened(UsbDevice usbDevice, UsbDeviceManager.UsbDeviceSession session) {
        synchronized (lock) {
            camera.release();
            // open() keeps the old list when connecting fails.
            camera.supportedSizes = null;
            // A descriptor of -1 skips open, which leaves supportedSizes null and leads to the
            // failure panel below.
            if (session.getFileDescriptor() != -1) {
                camera.open(session);
            }
        }
        // A null supportedSizes after the block is the only failure signal open gives here.
        if (camera.supportedSizes == null) {
            UiUtils.fadeToggle(overlayView, new OpenCameraFailedPanel(this));
            return;
        }
        PreviewSize stored = storedSize(camera.supportedSizes);
        // The chooser appears when the preference asks for it or this camera does not offer the
        // saved size; otherwise preview starts straight at the saved size.
        if (DevicePrefs.shouldShowResolutionChoice(this) || stored == null) {
            setStartView();
        } else {
            startPreview(stored);
        }
    }

    @Override
    public void onSessionClosed() {
    }

    // camera

    @Override
    public void onFrameDecoded(byte[] data, Bitmap bitmap) {
        // Only the reference is stored; onRequest reads it under the same lock.
        synchronized (frameLock) {
            lastFrame = data;
        }
        // The flag makes previewShownTask post on the first frame after resetUi rather than on
        // every frame.
        if (!previewShown) {
            previewShown = true;
            runOnUiThread(previewShownTask);
        }
    }

    @Override
    public void onStatus(int pendingFiles) {
        // Any pending file count above zero shows the progress bar. Zero makes it invisible while
        // keeping its layout space.
        menu.progressBar.setVisibility(pendingFiles > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPreviewReady() {
    }

    @Override
    public void onPreviewStopped() {
        // runOnUiThread runs the task at once when already on the UI thread, and posts it
        // otherwise.
        runOnUiThread(recordingStoppedTask);
    }

    // menu

    @Override
    public void onValueChanged(int option, Object value) {
        switch (option) {
            case LiveVideoMenuFragment.MenuOption.capture:
                // Single photo into the DCIM path, requested whatever the preview state.
                camera.requestCapture(DevicePrefs.dcimPath);
                break;
            case LiveVideoMenuFragment.MenuOption.repeat:
                // value is compared with the burst setting: with burstCount 5, values 0 to 4
                // capture and 5 or more do not; a burstCount of 0 removes the limit. No capture is
                // requested unless the camera is previewing.
                int burstCount = DevicePrefs.getBurstModeCount(this);
                if (camera.isPreviewing() && (burstCount == 0 || (Integer) value < burstCount)) {
                    camera.requestCapture(DevicePrefs.dcimPath);
                }
                break;
            case LiveVideoMenuFragment.MenuOption.resolution:
                // value is a position in supportedSizes, the array previewShownTask put into the
                // menu spinner.
                PreviewSize size = camera.supportedSizes[(Integer) value];
                // indexOf on a one-element array gives 0 only when size's text equals
                // previewSize's, so selecting the active size again does not restart the preview.
                // A null previewSize gives -1 and starts it.
                if (indexOf(new PreviewSize[] {size}, previewSize) != 0) {
                    startPreview(size);
                }
                break;
            case LiveVideoMenuFragment.MenuOption.gridLines:
                gridLines = (Boolean) value;
                break;
            case LiveVideoMenuFragment.MenuOption.action:
                // Stops recording if it is running, starts it if previewing, and does nothing
                // otherwise.
                if (camera.recorder.recording) {
                    camera.recorder.stop();
                    recordingStoppedTask.run();
                } else if (camera.isPreviewing()) {
                    camera.startRecording(DevicePrefs.dcimPath);
                    // recording is read again after startRecording, and the label and indicator
                    // change only when recording has actually started.
                    if (camera.recorder.recording) {
                        // Small screens get the shorter stop label.
                        menu.actionButton.setText(ScreenSizeResolver.getScreenSize(this) == ScreenSizeResolver.ScreenSize.SMALL ? R.string.mode_stop : R.string.capture_stop);
                        menu.setSecondaryProgressVisible(true);
                    }
                }
                break;
            case LiveVideoMenuFragment.MenuOption.hintToggle:
                if ((Boolean) value) {
                    // Turning streaming on while a server exists does nothing, so only one server
                    // runs; its port comes from settings.
                    if (server == null) {
                        server = new HttpServer(DevicePrefs.getLiveVideoPort(this));
                        server.serverListener = this;
                        server.requestListener = this;
                        server.start();
                    }
                } else {
                    stopServer();
                }
                break;
            case LiveVideoMenuFragment.MenuOption.hint1:
                LiveVideoStreamAlertActivity.startInfoAlert(this);
                break;
            case LiveVideoMenuFragment.MenuOption.hint2:
                LiveVideoStreamAlertActivity.startModeAlert(this);
                break;
            case LiveVideoMenuFragment.MenuOption.reset:
                // The chooser reopens only while the camera holds a device.
                if (camera.device != null) {
                    setStartView();
                }
                break;
            default:
        }
    }

    // LAN stream

    @Override
    public void onStarted() {
        // The server may have been stopped before this start callback arrives; in that case
        // nothing is shown.
        if (server == null) {
            return;
        }
        // Red marks a running server with no viewers; onClientCountChanged turns it green while
        // any client is connected.
        menu.setProgressColor(Color.RED);
        menu.setTertiaryProgressVisible(true);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The SSID is empty when the Wi-Fi service or its connection info is unavailable.
        String ssid = wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getSSID() : "";
        LiveVideoStreamAlertActivity.startConnectionAlert(this, ssid, server.getServerUri().getHost() + ":" + server.port);
    }

    @Override
    public void onClientCountChanged(int count) {
        menu.setProgressColor(count > 0 ? Color.GREEN : Color.RED);
    }

    @Override
    public void onFailed() {
        // The port alert runs before stopServer clears server, because it needs server.port.
        if (server != null) {
            LiveVideoStreamAlertActivity.startPortAlert(this, server.port);
        }
        stopServer();
    }

    @Override
    public void onRequest(HttpServer.RequestHandler handler, String request) {
        // The request line splits into at most three parts: method, path and the rest. "GET /
        // HTTP/1.1" yields path "/" and gets the page; any other path, such as "/frame.jpg?123",
        // gets the latest frame.
        String[] line = request.split(" ", 3);
        if (line.length > 1 && line[1].equals("/")) {
            handler.setData(STREAM_PAGE.getBytes(), "text/html");
            return;
        }
        byte[] frame;
        synchronized (frameLock) {
            frame = lastFrame;
        }
        // Before the first frame nothing is set on the handler. no-cache keeps the browser from
        // reusing an older frame.
        if (frame != null) {
            handler.setData(frame, "image/jpeg");
            handler.addHeader(Pair.create("Cache-Control", "no-cache"));
        }
    }

    /**
     * The panel classes only capture the activity and any extra data at construction; all visible
     * changes happen in onFinished.
     */
    static final class CameraNotFoundPanel implements UiUtils.ToggleCallback {
        final LiveVideoActivity activity;

        CameraNotFoundPanel(LiveVideoActivity liveVideoActivity) {
            activity = liveVideoActivity;
        }

        /**
         * Runs once the panel toggle completes; shows the camera-not-found message and hides both the
         * resolution spinner and the action button.
         */
        @Override
        public final void onFinished() {
            activity.titleView.setText(R.string.live_video_camera_not_found_title);
            activity.messageView.setText(R.string.live_video_camera_not_found_text);
            activity.resolutionSpinner.setVisibility(View.GONE);
            activity.actionButton.setVisibility(View.GONE);
        }
    }

    static final class CameraNotSupportedPanel implements UiUtils.ToggleCallback {
        final LiveVideoActivity activity;

        CameraNotSupportedPanel(LiveVideoActivity liveVideoActivity) {
            activity = liveVideoActivity;
        }

        /**
         * When the toggle finishes, shows the camera-not-supported message; the spinner and action
         * button are hidden, so nothing can be started from here.
         */
        @Override
        public final void onFinished() {
            activity.titleView.setText(R.string.live_video_camera_not_supported_title);
            activity.messageView.setText(R.string.live_video_camera_not_supported_text);
            activity.resolutionSpinner.setVisibility(View.GONE);
            activity.actionButton.setVisibility(View.GONE);
        }
    }

    static final class UsbNotSupportedPanel implements UiUtils.ToggleCallback {
        final LiveVideoActivity activity;

        UsbNotSupportedPanel(LiveVideoActivity liveVideoActivity) {
            activity = liveVideoActivity;
        }

        /**
         * When the toggle finishes, shows the USB-not-supported message; neither the resolution
         * spinner nor the action button is offered in this state.
         */
        @Override
        public final void onFinished() {
            activity.titleView.setText(R.string.live_video_usb_not_supported_title);
            activity.messageView.setText(R.string.live_video_usb_not_supported_text);
            activity.resolutionSpinner.setVisibility(View.GONE);
            activity.actionButton.setVisibility(View.GONE);
        }
    }

    static final class OpenCameraFailedPanel implements UiUtils.ToggleCallback {
        final LiveVideoActivity activity;

        OpenCameraFailedPanel(LiveVideoActivity liveVideoActivity) {
            activity = liveVideoActivity;
        }

        /**
         * When the toggle finishes, shows the open-camera-failed message and hides the spinner and
         * action button, so this panel offers no retry.
         */
        @Override
        public final void onFinished() {
            activity.titleView.setText(R.string.live_video_open_camera_failed_title);
            activity.messageView.setText(R.string.live_video_open_camera_failed_text);
            activity.resolutionSpinner.setVisibility(View.GONE);
            activity.actionButton.setVisibility(View.GONE);
        }
    }

    static final class PendingCameraPanel implements UiUtils.ToggleCallback {
        final LiveVideoActivity activity;

        PendingCameraPanel(LiveVideoActivity liveVideoActivity) {
            activity = liveVideoActivity;
        }

        /**
         * Shows the pending-camera message once the toggle finishes; the spinner and action button
         * stay hidden until a later state shows them.
         */
        @Override
        public final void onFinished() {
            activity.titleView.setText(R.string.live_video_pending_camera_title);
            activity.messageView.setText(R.string.live_video_pending_camera_text);
            activity.resolutionSpinner.setVisibility(View.GONE);
            activity.actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Set by checkCamera when USB permission is missing, with a button that asks again for the
     * same device.
     */
    static final class PermissionRequestedPanel implements UiUtils.ToggleCallback {
        final LiveVideoActivity activity;
        final UsbDevice device;

        PermissionRequestedPanel(LiveVideoActivity liveVideoActivity, UsbDevice usbDevice) {
            activity = liveVideoActivity;
            device = usbDevice;
        }

        /**
         * Permission-requested state: the action button re-sends the USB permission request for the
         * device captured at construction.
         */
        @Override
        public final void onFinished() {
            activity.titleView.setText(R.string.live_video_perm_requested_title);
            activity.messageView.setText(R.string.live_video_perm_requested_test);
            activity.resolutionSpinner.setVisibility(View.GONE);
            activity.actionButton.setText(R.string.live_video_perm_requested_action);
            activity.actionButton.setVisibility(View.VISIBLE);
            // setOnClickListener replaces any handler left by an earlier state, so a click only
            // requests permission for this device.
            activity.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    activity.usbDeviceManager.requestAccess(device);
                }
            });
        }
    }

    /**
     * Set by onPermissionDenied for the device whose request was refused.
     */
    static final class PermissionNeededPanel implements UiUtils.ToggleCallback {
        final LiveVideoActivity activity;
        final UsbDevice device;

        PermissionNeededPanel(LiveVideoActivity liveVideoActivity, UsbDevice usbDevice) {
            activity = liveVideoActivity;
            device = usbDevice;
        }

        /**
         * Permission-needed state: the action button asks for USB permission for the device captured
         * at construction.
         */
        @Override
        public final void onFinished() {
            activity.titleView.setText(R.string.live_video_perm_needed_title);
            activity.messageView.setText(R.string.live_video_perm_needed_text);
            activity.resolutionSpinner.setVisibility(View.GONE);
            activity.actionButton.setText(R.string.live_video_perm_needed_action);
            activity.actionButton.setVisibility(View.VISIBLE);
            // This replaces whatever click handler an earlier panel state installed on the shared
            // action button.
            activity.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    activity.usbDeviceManager.requestAccess(device);
                }
            });
        }
    }

    /**
     * Chooser state built by setStartView: the spinner lists resolutions with selectedIndex
     * preselected, and the action button starts preview at the chosen entry.
     */
    static final class ResolutionPanel implements UiUtils.ToggleCallback {
        final LiveVideoActivity activity;
        final PreviewSize[] resolutions;
        final int selectedIndex;

        ResolutionPanel(LiveVideoActivity liveVideoActivity, PreviewSize[] resolutions, int selectedIndex) {
            activity = liveVideoActivity;
            this.resolutions = resolutions;
            this.selectedIndex = selectedIndex;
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
            // ArrayAdapter shows each PreviewSize by its toString, the same text that indexOf and
            // storedSize compare.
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

    /**
     * Worker-thread body of startPreview. It resets the UI, applies the size and starts the
     * stream; on either failure it logs the result and returns to the chooser.
     */
    static final class StartPreviewTask implements Runnable {
        final LiveVideoActivity activity;
        final PreviewSize previewSize;

        StartPreviewTask(LiveVideoActivity liveVideoActivity, PreviewSize previewSize) {
            activity = liveVideoActivity;
            this.previewSize = previewSize;
        }

        @Override
        public final void run() {
            // The whole resize-then-start sequence holds activity.lock, so no other holder of the lock
            // sees a half-configured camera.
            synchronized (activity.lock) {
                activity.resetUi();
                int result = activity.camera.setPreviewSize(previewSize);
                // A negative result means failure: it is logged under LIVE_VIDEO, the start view comes
                // back, and startPreview is skipped.
                if (result < 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("LiveVideoActivity.startPreview() - setPreviewResolution() failed with result ");
                    stringBuilder.append(result);
                    Analytics.getInstance().logMessage(stringBuilder.toString(), "LIVE_VIDEO");
                    activity.setStartView();
                    return;
                }
                result = activity.camera.startPreview();
                // The same negative-result rule applies to starting the stream.
                if (result < 0) {
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("LiveVideoActivity.startPreview() - startPreview() failed with result ");
                    stringBuilder2.append(result);
                    Analytics.getInstance().logMessage(stringBuilder2.toString(), "LIVE_VIDEO");
                    activity.setStartView();
                }
            }
        }
    }

    /**
     * Posted with a one-second delay by onDeviceAttached. onDeviceDetached and onDestroy remove it
     * through removeCallbacksAndMessages.
     */
    static final class CheckCameraTask implements Runnable {
        final LiveVideoActivity activity;
        final UsbDevice device;

        CheckCameraTask(LiveVideoActivity liveVideoActivity, UsbDevice usbDevice) {
            activity = liveVideoActivity;
            device = usbDevice;
        }

        /**
         * Defers checkCamera for the device captured at construction until this Runnable is run.
         */
        @Override
        public final void run() {
            activity.checkCamera(device);
        }
    }

    /**
     * Attached in previewShownTask to the overlay's fade to alpha 0.
     */
    static final class HideOverlayListener extends AnimatorListenerAdapter {
        final LiveVideoActivity activity;

        HideOverlayListener(LiveVideoActivity liveVideoActivity) {
            activity = liveVideoActivity;
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            // Detaching first keeps a reused animator from hiding the overlay again on later runs.
            animator.removeListener(this);
            // The overlay disappears only after the animation has ended.
            activity.overlayView.setVisibility(View.GONE);
        }
    }
}
