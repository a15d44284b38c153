package cz.sollaria.mobiusactioncam.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.MainActivity;
import cz.sollaria.mobiusactioncam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.AviWriter;
import unnamed.DevicePrefs;
import unnamed.MediaFiles;
import unnamed.MjpegDecoder;

/** Live video with the native camera stand-in (stubs/native) and a camera presented through the USB manager. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
    private final File dcim = new File(DevicePrefs.dcimPath);
    private ActivityController<LiveVideoActivity> controller;
    private LiveVideoActivity activity;

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        File[] old = dcim.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("uvc.stub.connect");
        System.clearProperty("uvc.stub.setsize");
        System.clearProperty("uvc.stub.start");
    }

    private static UsbDevice device(int vid, int pid, int cls) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, cls, cls == 0 ? 0 : 2, cls == 0 ? 0 : 1, "maker", "camera", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
    }

    private static final UsbDevice UVC_CAMERA = device(0x0603, 0x1002, 239);

    private LiveVideoActivity open(UsbDevice camera, boolean permission) {
        if (camera != null) usb.addOrUpdateUsbDevice(camera, permission);
        controller = Robolectric.buildActivity(LiveVideoActivity.class).setup();
        activity = controller.get();
        idle(1200);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(50);
        }
    }

    private String title() {
        return activity.titleView.getText().toString();
    }

    /** From the start panel: chooses the size at index, presses Start and waits until frames hide the panel. */
    private void start(int index) {
        assertEquals(app.getString(R.string.live_video_resolution_title), title());
        activity.resolutionSpinner.setSelection(index);
        activity.actionButton.performClick();
        activity.camera.surfaceListener.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        waitFor("preview", () -> activity.overlayView.getVisibility() == View.GONE);
    }

    private View menu(int id) {
        return activity.findViewById(id);
    }

    private File[] files(String suffix) {
        File[] found = dcim.listFiles((dir, name) -> name.endsWith(suffix));
        return found != null ? found : new File[0];
    }

    private static BitmapFactory.Options bounds(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        return options;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void launcherOpensLiveVideoAndPreviewStartsAtChosenSize() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("info_not_show", true).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.liveVideoButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveVideoActivity.class.getName(), intent.getComponent().getClassName());

        usb.addOrUpdateUsbDevice(UVC_CAMERA, true);
        controller = Robolectric.buildActivity(LiveVideoActivity.class, intent).setup();
        activity = controller.get();
        idle(1200);
        assertEquals("1280x720", activity.resolutionSpinner.getItemAtPosition(0).toString());
        int[] drawn = new int[1];
        unnamed.RenderThread.DrawListener grid = activity.camera.renderer.drawListener;
        activity.camera.renderer.drawListener = (canvas, w, h) -> {
            grid.onDraw(canvas, w, h);
            drawn[0]++;
        };
        start(1);

        waitFor("frames drawn", () -> drawn[0] > 2);
        assertEquals(640, activity.camera.previewBitmap.getWidth());
        assertEquals(480, activity.camera.previewBitmap.getHeight());
        assertEquals("640x480", DevicePrefs.getUvcResolution(app));
        assertEquals(1, DevicePrefs.getStartCount(app, DevicePrefs.Section.LIVE_VIDEO));
        assertFalse(DevicePrefs.shouldShowResolutionChoice(app));
    }

    @Test
    public void storedSizeStartsWithoutChoiceAndMenuChangesSize() {
        DevicePrefs.setUvcResolution(app, new unnamed.PreviewSize(320, 240));
        DevicePrefs.setUvcResolutionChoiceShown(app);
        open(UVC_CAMERA, true);
        activity.camera.surfaceListener.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        waitFor("preview", () -> activity.overlayView.getVisibility() == View.GONE);
        assertEquals(320, activity.camera.previewBitmap.getWidth());

        LiveVideoMenuFragment menuFragment = (LiveVideoMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.live_video_menu);
        assertEquals(3, menuFragment.spinner.getCount());
        assertEquals(2, menuFragment.spinner.getSelectedItemPosition());
        menuFragment.spinner.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        menuFragment.spinner.getOnItemSelectedListener().onItemSelected(menuFragment.spinner, null, 0, 0);
        waitFor("new size", () -> activity.camera.isPreviewing() && activity.camera.previewBitmap.getWidth() == 1280
                && activity.overlayView.getVisibility() == View.GONE);
        assertEquals("1280x720", DevicePrefs.getUvcResolution(app));
    }

    @Test
    public void permissionRequestedDeniedAndGranted() {
        open(UVC_CAMERA, false);
        assertEquals(app.getString(R.string.live_video_perm_requested_title), title());
        assertEquals(View.VISIBLE, activity.actionButton.getVisibility());
        String action = null;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            for (java.util.Iterator<String> it = receiver.getIntentFilter().actionsIterator(); it.hasNext(); ) {
                String candidate = it.next();
                if (candidate.startsWith("com.example.uvc.USB_PERMISSION.")) action = candidate;
            }
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, UVC_CAMERA).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle(500);
        assertEquals(app.getString(R.string.live_video_perm_needed_title), title());
        assertEquals(app.getString(R.string.live_video_perm_needed_action), activity.actionButton.getText().toString());

        usb.addOrUpdateUsbDevice(UVC_CAMERA, true);
        activity.actionButton.performClick();
        idle(500);
        assertEquals(app.getString(R.string.live_video_resolution_title), title());
    }

    @Test
    public void photoLandsAsJpegOfPreviewSize() throws IOException {
        open(UVC_CAMERA, true);
        start(1);
        menu(R.id.btn_capture).performClick();
        idle(10);
        waitFor("photo", () -> files(".jpg").length == 1 && activity.camera.manager.pendingCount == 0);
        byte[] jpeg = read(new FileInputStream(files(".jpg")[0]));
        assertEquals(640, bounds(jpeg).outWidth);
        assertEquals(480, bounds(jpeg).outHeight);
    }

    @Test
    public void burstTakesCountFromSettingsWhileHeld() {
        DevicePrefs.setBurstModeCount(app, 3);
        open(UVC_CAMERA, true);
        View burst = menu(R.id.firmware_repeat_btn);
        // A press while no preview runs takes no photo, neither now nor on the first frame.
        burst.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        burst.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(10);
        start(2);
        burst.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < 15; i++) {
            idle(100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        burst.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor("burst", () -> activity.camera.manager.pendingCount == 0 && files(".jpg").length >= 3);
        assertEquals(3, files(".jpg").length);
    }

    @Test
    public void hintButtonLongPressTakenByItsListenerIsNoClick() {
        open(null, false);
        View hint = menu(R.id.btn_hint_1);
        boolean[] clicked = new boolean[1];
        hint.setOnClickListener(v -> clicked[0] = true);
        hint.setOnLongClickListener(v -> true);
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(1000);
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(10);
        assertFalse(clicked[0]);
    }

    @Test
    public void recordingWritesAviThatThePlayerReads() throws Exception {
        open(UVC_CAMERA, true);
        start(2);
        TextView record = (TextView) menu(R.id.btn_action);
        record.performClick();
        idle(10);
        assertTrue(activity.camera.recorder.recording);
        assertTrue(record.getText().toString().startsWith(app.getString(R.string.mode_stop)));
        Thread.sleep(600);
        record.performClick();
        idle(10);
        assertEquals(app.getString(R.string.live_video_record), record.getText().toString());
        File avi = files(".avi")[0];
        MjpegDecoder player = new MjpegDecoder();
        waitFor("closed AVI", () -> {
            try (FileInputStream in = new FileInputStream(avi)) {
                player.setDataSource(in.getFD());
                return player.readHeader() && player.getDuration() > 0;
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals(320, player.width);
        assertEquals(240, player.height);
        try (FileInputStream in = new FileInputStream(avi)) {
            player.setDataSource(in.getFD());
            player.readHeader();
            assertNotNull(player.decodeFrame(320));
        }
        player.release();
    }

    @Test
    public void recordingStoppedBeforeAnyFrameClosesItsAvi() {
        AviWriter writer = new AviWriter();
        File avi = new File(dcim, "empty.avi");
        writer.startRecording(avi.getPath(), 320, 240);
        writer.stop();
        waitFor("closed AVI", () -> !MediaFiles.isOpen(avi));
        writer.frameWriter.requestStop();
        writer.frameWriter.interrupt();
    }

    @Test
    public void gridLinesDrawnAndRemembered() {
        open(UVC_CAMERA, true);
        start(2);
        int[] lines = new int[1];
        Canvas counting = new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        };
        activity.camera.renderer.drawListener.onDraw(counting, 300, 200);
        assertEquals(0, lines[0]);
        menu(R.id.grid_lines_switch).performClick();
        idle(10);
        activity.camera.renderer.drawListener.onDraw(counting, 300, 200);
        assertEquals(4, lines[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("uvc_menu_grid_lines", false));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static HttpURLConnection get(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        connection.setRequestProperty("Connection", "close");
        return connection;
    }

    @Test
    public void streamServesLatestFrameOverHttpWithItsAlerts() throws Exception {
        int port = freePort();
        DevicePrefs.setLiveVideoPort(app, port);
        open(UVC_CAMERA, true);
        start(1);
        menu(R.id.hint_toggle_switch).performClick();
        Intent[] alert = new Intent[1];
        waitFor("server start", () -> (alert[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LiveVideoStreamAlertActivity.class.getName(), alert[0].getComponent().getClassName());
        assertEquals(0, alert[0].getIntExtra("showMode", -1));

        HttpURLConnection page = get(port, "/");
        assertTrue(new String(read(page.getInputStream()), "UTF-8").contains("<img"));
        HttpURLConnection frame = get(port, "/frame.jpg");
        assertEquals(200, frame.getResponseCode());
        assertEquals("image/jpeg", frame.getContentType());
        assertEquals(640, bounds(read(frame.getInputStream())).outWidth);
        assertEquals(View.VISIBLE, menu(R.id.progress_bar_3).getVisibility());

        // The connection alert offers its "not show" box from the second time on, and the box suppresses it.
        TextView text = Robolectric.buildActivity(LiveVideoStreamAlertActivity.class, alert[0]).setup().get().findViewById(R.id.text_view);
        assertTrue(text.getText().toString().contains(alert[0].getStringExtra("ip")));
        LiveVideoStreamAlertActivity second = Robolectric.buildActivity(LiveVideoStreamAlertActivity.class, alert[0]).setup().get();
        CheckBox notShow = second.findViewById(R.id.not_show_check);
        assertEquals(View.VISIBLE, notShow.getVisibility());
        notShow.performClick();
        LiveVideoStreamAlertActivity.startConnectionAlert(activity, "wifi", "ip");
        assertNull(shadowOf(activity).getNextStartedActivity());

        menu(R.id.hint_toggle_switch).performClick();
        idle(10);
        waitFor("server stop", () -> {
            try {
                get(port, "/").getResponseCode();
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    @Test
    public void busyPortShowsPortAlert() throws Exception {
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DevicePrefs.setLiveVideoPort(app, busy.getLocalPort());
            open(UVC_CAMERA, true);
            start(2);
            menu(R.id.hint_toggle_switch).performClick();
            Intent[] alert = new Intent[1];
            waitFor("port alert", () -> (alert[0] = shadowOf(activity).getNextStartedActivity()) != null);
            assertEquals(3, alert[0].getIntExtra("showMode", -1));
            assertEquals(busy.getLocalPort(), alert[0].getIntExtra("port", 0));
            TextView text = Robolectric.buildActivity(LiveVideoStreamAlertActivity.class, alert[0]).setup().get().findViewById(R.id.text_view);
            assertTrue(text.getText().toString().contains(String.valueOf(busy.getLocalPort())));
            assertFalse(((Switch) menu(R.id.hint_toggle_switch)).isChecked());
        }
    }

    @Test
    public void detachStopsRecordingStreamAndCamera() throws Exception {
        int port = freePort();
        DevicePrefs.setLiveVideoPort(app, port);
        open(UVC_CAMERA, true);
        start(2);
        menu(R.id.btn_action).performClick();
        menu(R.id.hint_toggle_switch).performClick();
        idle(10);
        waitFor("server start", () -> shadowOf(activity).getNextStartedActivity() != null);

        usb.removeUsbDevice(UVC_CAMERA);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, UVC_CAMERA));
        idle(500);
        assertEquals(app.getString(R.string.live_video_camera_not_found_title), title());
        assertEquals(View.VISIBLE, activity.overlayView.getVisibility());
        assertFalse(activity.camera.recorder.recording);
        assertFalse(activity.camera.isPreviewing());
        assertNull(activity.camera.device);
        assertFalse(((Switch) menu(R.id.hint_toggle_switch)).isChecked());
        waitFor("server stop", () -> {
            try {
                get(port, "/").getResponseCode();
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    @Test
    public void panelStatesWithoutUsableCamera() {
        open(null, false);
        assertEquals(app.getString(R.string.live_video_camera_not_found_title), title());
        assertEquals(View.GONE, activity.actionButton.getVisibility());
        controller.pause().stop().destroy();

        open(device(0x0603, 0x1001, 0), true);
        assertEquals(app.getString(R.string.live_video_camera_not_supported_title), title());
        controller.pause().stop().destroy();
        usb.removeUsbDevice(device(0x0603, 0x1001, 0));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        open(UVC_CAMERA, true);
        assertEquals(app.getString(R.string.live_video_usb_not_supported_title), title());
    }

    @Test
    public void cameraFailuresShowTheirPanel() {
        System.setProperty("uvc.stub.connect", "-1");
        open(UVC_CAMERA, true);
        assertEquals(app.getString(R.string.live_video_open_camera_failed_title), title());
        controller.pause().stop().destroy();

        System.clearProperty("uvc.stub.connect");
        System.setProperty("uvc.stub.setsize", "-51");
        open(UVC_CAMERA, true);
        startFails();
        controller.pause().stop().destroy();

        System.clearProperty("uvc.stub.setsize");
        System.setProperty("uvc.stub.start", "-1");
        open(UVC_CAMERA, true);
        startFails();
    }

    private void startFails() {
        Object panel = activity.resolutionSpinner.getAdapter();
        activity.actionButton.performClick();
        waitFor("start panel again", () -> activity.resolutionSpinner.getAdapter() != panel);
        assertEquals(app.getString(R.string.live_video_resolution_title), title());
        assertFalse(activity.camera.isPreviewing());
    }
}
