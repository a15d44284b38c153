package cz.sollaria.mobiusactioncam.uvc;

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
    private static final String STREAM_PAGE = "<html><body style=\"margin:0;background:#000\"><img id=\"f\" src=\"frame.jpg\" style=\"width:100%\""
            + " onload=\"setTimeout(function(){f.src='frame.jpg?'+Date.now()},40)\" onerror=\"setTimeout(function(){f.src='frame.jpg?'+Date.now()},500)\"></body></html>";

    final Object lock = new Object();
    UVCCamera camera;
    View overlayView;
    TextView titleView;
    TextView messageView;
    Spinner resolutionSpinner;
    Button actionButton;
    UsbDeviceManager usbPermissionRequester;
    CameraModel deviceType = CameraModel.NONE;

    private final Handler handler = new Handler();
    private final Object frameLock = new Object();
    private LiveVideoMenuFragment menu;
    private Switch streamSwitch;
    private UsbDevice device;
    private PreviewSize previewSize;
    private volatile boolean previewShown;
    private boolean gridLines;
    private byte[] lastFrame;
    private HttpServer server;

    private final RenderThread.DrawListener gridListener = new RenderThread.DrawListener() {
        private final Paint paint = new Paint();

        @Override
        public void onDraw(Canvas canvas, int w, int h) {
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

    private final Runnable previewShownTask = new Runnable() {
        @Override
        public void run() {
            if (device == null) {
                return;
            }
            overlayView.animate().alpha(0).setListener(new LiveVideoActivity$15(LiveVideoActivity.this));
            menu.setControlsEnabled(true);
            PreviewSize[] sizes = camera.supportedSizes;
            menu.spinner.setAdapter(menu.new ItemAdapter(sizes));
            menu.spinner.setSelection(indexOf(sizes, previewSize));
            menu.spinner.setOnItemSelectedListener(menu.itemSelectedListener);
            DevicePrefs.recordStart(LiveVideoActivity.this, DevicePrefs.Section.LIVE_VIDEO);
            Analytics.getInstance().trackFeatureUsage("LIVE_VIDEO_" + deviceType.name());
        }
    };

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
        menu = (LiveVideoMenuFragment) getSupportFragmentManager().findFragmentById(R.id.live_video_menu);
        menu.listener = this;
        streamSwitch = (Switch) findViewById(R.id.hint_toggle_switch);
        menu.setControlsEnabled(false);

        camera = new UVCCamera();
        camera.callback = this;
        camera.renderer.drawListener = gridListener;
        ((TextureView) findViewById(R.id.live_video_texture)).setSurfaceTextureListener(camera.surfaceListener);

        usbPermissionRequester = new UsbDeviceManager(this, this);
        usbPermissionRequester.addFilter(DevicePrefs.mobiusUpdateFilter);
        usbPermissionRequester.addFilter(DevicePrefs.mobius2UpdateFilter);
        usbPermissionRequester.addFilter(DevicePrefs.miniUpdateFilter);
        usbPermissionRequester.addFilter(DevicePrefs.mobiusFilter);
        usbPermissionRequester.addFilter(DevicePrefs.mobius2Filter);
        usbPermissionRequester.addFilter(DevicePrefs.miniFilter);
        usbPermissionRequester.addFilter(DevicePrefs.n16Filter);

        if (PermissionHelper.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            PermissionHelper.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"});
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST) || getSystemService(Context.USB_SERVICE) == null) {
            UiUtils.fadeToggle(overlayView, new LiveVideoActivity$4(this));
            return;
        }
        UiUtils.fadeToggle(overlayView, new LiveVideoActivity$2(this));
        usbPermissionRequester.startMonitoring();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        stopServer();
        synchronized (lock) {
            camera.release();
        }
        usbPermissionRequester.closeAll();
        camera.renderer.stopped = true;
        camera.renderer.interrupt();
        camera.recorder.frameWriter.requestStop();
        camera.recorder.frameWriter.interrupt();
        super.onDestroy();
    }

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

    void setStartView() {
        PreviewSize[] sizes = camera.supportedSizes;
        int index = indexOf(sizes, previewSize != null ? previewSize : storedSize(sizes));
        UiUtils.fadeToggle(overlayView, new LiveVideoActivity$9(this, sizes, Math.max(index, 0)));
    }

    private PreviewSize storedSize(PreviewSize[] sizes) {
        String stored = DevicePrefs.getUvcResolution(this);
        for (PreviewSize size : sizes) {
            if (size.toString().equals(stored)) {
                return size;
            }
        }
        return null;
    }

    void checkCamera(UsbDevice usbDevice) {
        if (!usbDevice.equals(device)) {
            return;
        }
        if (!usbPermissionRequester.hasPermission(usbDevice)) {
            UiUtils.fadeToggle(overlayView, new LiveVideoActivity$7(this, usbDevice));
        }
        usbPermissionRequester.requestAccess(usbDevice);
    }

    void startPreview(PreviewSize size) {
        previewSize = size;
        DevicePrefs.setUvcResolution(this, size);
        DevicePrefs.setUvcResolutionChoiceShown(this);
        new Thread(new LiveVideoActivity$11(this, size)).start();
    }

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
        if (device != null) {
            return;
        }
        if (DevicePrefs.mobiusUpdateFilter.matches(usbDevice)) {
            deviceType = CameraModel.MOBIUS;
        } else if (DevicePrefs.mobius2UpdateFilter.matches(usbDevice)) {
            deviceType = CameraModel.MOBIUS_2;
        } else if (DevicePrefs.miniUpdateFilter.matches(usbDevice)) {
            deviceType = CameraModel.MOBIUS_MINI;
        } else {
            // The camera is attached as a storage device, not in webcam mode.
            UiUtils.fadeToggle(overlayView, new LiveVideoActivity$3(this));
            return;
        }
        device = usbDevice;
        UiUtils.fadeToggle(overlayView, new LiveVideoActivity$6(this));
        // The camera gets a moment to settle after it appears on the bus.
        handler.postDelayed(new LiveVideoActivity$12(this, usbDevice), 1000);
    }

    @Override
    public void onDeviceDetached(UsbDevice usbDevice) {
        if (device != null && !usbDevice.equals(device)) {
            return;
        }
        device = null;
        previewSize = null;
        handler.removeCallbacksAndMessages(null);
        stopServer();
        synchronized (lock) {
            camera.release();
        }
        menu.setControlsEnabled(false);
        UiUtils.fadeToggle(overlayView, new LiveVideoActivity$2(this));
    }

    @Override
    public void onPermissionDenied(UsbDevice usbDevice) {
        UiUtils.fadeToggle(overlayView, new LiveVideoActivity$8(this, usbDevice));
    }

    @Override
    public void onSessionOpened(UsbDevice usbDevice, UsbDeviceManager.UsbDeviceSession session) {
        synchronized (lock) {
            camera.release();
            // open() keeps the old list when connecting fails.
            camera.supportedSizes = null;
            if (session.getFileDescriptor() != -1) {
                camera.open(session);
            }
        }
        if (camera.supportedSizes == null) {
            UiUtils.fadeToggle(overlayView, new LiveVideoActivity$5(this));
            return;
        }
        PreviewSize stored = storedSize(camera.supportedSizes);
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
        synchronized (frameLock) {
            lastFrame = data;
        }
        if (!previewShown) {
            previewShown = true;
            runOnUiThread(previewShownTask);
        }
    }

    @Override
    public void onStatus(int pendingFiles) {
        menu.progressBar.setVisibility(pendingFiles > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPreviewReady() {
    }

    @Override
    public void onPreviewStopped() {
        runOnUiThread(recordingStoppedTask);
    }

    // menu

    @Override
    public void onValueChanged(int option, Object value) {
        switch (option) {
            case LiveVideoMenuFragment.MenuOption.capture:
                camera.requestCapture(DevicePrefs.dcimPath);
                break;
            case LiveVideoMenuFragment.MenuOption.repeat:
                int burstCount = DevicePrefs.getBurstModeCount(this);
                if (camera.isPreviewing() && (burstCount == 0 || (Integer) value < burstCount)) {
                    camera.requestCapture(DevicePrefs.dcimPath);
                }
                break;
            case LiveVideoMenuFragment.MenuOption.resolution:
                PreviewSize size = camera.supportedSizes[(Integer) value];
                if (indexOf(new PreviewSize[] {size}, previewSize) != 0) {
                    startPreview(size);
                }
                break;
            case LiveVideoMenuFragment.MenuOption.gridLines:
                gridLines = (Boolean) value;
                break;
            case LiveVideoMenuFragment.MenuOption.action:
                if (camera.recorder.recording) {
                    camera.recorder.stop();
                    recordingStoppedTask.run();
                } else if (camera.isPreviewing()) {
                    camera.startRecording(DevicePrefs.dcimPath);
                    if (camera.recorder.recording) {
                        menu.actionButton.setText(ScreenSizeResolver.getScreenSize(this) == ScreenSizeResolver.ScreenSize.SMALL ? R.string.mode_stop : R.string.capture_stop);
                        menu.setSecondaryProgressVisible(true);
                    }
                }
                break;
            case LiveVideoMenuFragment.MenuOption.hintToggle:
                if ((Boolean) value) {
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
        if (server == null) {
            return;
        }
        menu.setProgressColor(Color.RED);
        menu.setTertiaryProgressVisible(true);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getSSID() : "";
        LiveVideoStreamAlertActivity.startConnectionAlert(this, ssid, server.getServerUri().getHost() + ":" + server.port);
    }

    @Override
    public void onClientCountChanged(int count) {
        menu.setProgressColor(count > 0 ? Color.GREEN : Color.RED);
    }

    @Override
    public void onFailed() {
        if (server != null) {
            LiveVideoStreamAlertActivity.startPortAlert(this, server.port);
        }
        stopServer();
    }

    @Override
    public void onRequest(HttpServer.RequestHandler handler, String request) {
        String[] line = request.split(" ", 3);
        if (line.length > 1 && line[1].equals("/")) {
            handler.setData(STREAM_PAGE.getBytes(), "text/html");
            return;
        }
        byte[] frame;
        synchronized (frameLock) {
            frame = lastFrame;
        }
        if (frame != null) {
            handler.setData(frame, "image/jpeg");
            handler.addHeader(Pair.create("Cache-Control", "no-cache"));
        }
    }
}
