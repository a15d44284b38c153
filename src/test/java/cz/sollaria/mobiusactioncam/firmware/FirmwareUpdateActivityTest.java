/*
 * Drives FirmwareUpdateActivity end to end against a local HTTP server and a temporary card
 * folder. setUp builds a zip holding FWMOBIUS.BIN and VERSION.TXT. It then serves a list whose
 * four MOBIUS entries point to a slow stream, the good zip, a 404 and a replaceable body in other.
 * Most tests open the screen from MainActivity with a camera attached, wait for four rows, click
 * one and confirm. They then poll with waitFor until a result dialog appears and the card and
 * cache contents can be checked. tearDown releases the slow response before stopping the server.
 */
package cz.sollaria.mobiusactioncam.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.sollaria.mobiusactioncam.MainActivity;
import cz.sollaria.mobiusactioncam.R;
import cz.sollaria.mobiusactioncam.utils.CardDocumentsProvider;
import cz.sollaria.mobiusactioncam.utils.TestCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every byte is 7 after setUp; a good install must copy exactly these bytes into FWMOBIUS.BIN.
     */
    private final byte[] firmware = new byte[40000];
    /**
     * Keeps the 1.0 download open after its first 1000 bytes, until a test or tearDown counts it
     * down, or for 10 seconds at most.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /** Served as the 0.5 download; a damaged archive unless a test sets another. */
    private volatile byte[] other;
    private HttpServer server;
    private File card;
    private Uri cardTree;
    /**
     * Kept so tearDown can pause, stop and destroy whichever activity a test built.
     */
    private ActivityController<FirmwareUpdateActivity> controller;
    private UsbDevice camera;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(firmware, (byte) 7);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("FWMOBIUS.BIN"));
            out.write(firmware);
            out.putNextEntry(new ZipEntry("VERSION.TXT"));
            out.write("2.0".getBytes());
        }
        // Cut inside the first entry's compressed data.
        other = Arrays.copyOf(zip.toByteArray(), 50);
        // Port 0 lets the system pick a free port, read back on the next line for every URL; 4 is
        // the connection backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Served in the order 1.0, 2.0, 0.9, 0.5, while the screen shows 2.0 in row 0, 1.0 in row
        // 1, 0.9 in row 2 and 0.5 in row 3; the tests click by those positions. Only the 2.0 entry
        // states its real size.
        String list = "{\"MOBIUS\":[{\"v\":\"1.0\",\"url\":\"" + base + "/slow.zip\",\"size\":1000},"
                + "{\"v\":\"2.0\",\"changelog\":\"<ul><li>Faster start</li></ul>\",\"url\":\"" + base + "/fw.zip\",\"size\":" + zip.size() + "},"
                + "{\"v\":\"0.9\",\"url\":\"" + base + "/missing.zip\",\"size\":1},"
                + "{\"v\":\"0.5\",\"url\":\"" + base + "/other.zip\",\"size\":1}],\"MOBIUS_2\":[]}";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // list.length() counts characters, which equals the byte count because the list is
            // plain ASCII.
            if (path.equals("/list")) reply(exchange, list.getBytes(), list.length());
            else if (path.equals("/fw.zip")) reply(exchange, zip.toByteArray(), zip.size());
            else if (path.equals("/other.zip")) reply(exchange, other, other.length);
            else if (path.equals("/slow.zip")) {
                // Announces 200000 bytes but sends 1000, then blocks this server thread until
                // slowRelease opens, so the download stays in progress; if the client has gone,
                // the late write fails and is ignored.
                exchange.sendResponseHeaders(200, 200000);
                OutputStream body = exchange.getResponseBody();
                body.write(new byte[1000]);
                body.flush();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                    body.write(new byte[199000]);
                } catch (InterruptedException | IOException ignored) {
                }
                exchange.close();
            } else {
                // Any other path, /missing.zip among them, gets a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();

        // commit writes synchronously, so both values are stored before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("info_not_show", true)
                .putString("firmwareListUrl", base + "/list").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card = tmp.newFolder("card");
        new File(card, "DCIM/100HDDVR").mkdirs();
        new File(card, "MOVIE").mkdir();
        // The card starts with only DCIM and MOVIE, so a failed install leaves two entries there.
        cardTree = CardDocumentsProvider.install(card, tmp.newFolder("other"));
    }

    private static void reply(HttpExchange exchange, byte[] body, int length) throws IOException {
        exchange.sendResponseHeaders(200, length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @After
    public void tearDown() {
        // Released first, so a server thread still blocked in /slow.zip can finish before the
        // server stops.
        slowRelease.countDown();
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
    }

    /**
     * Each pass idles the main looper for 20 ms of its clock, so posted callbacks run, and sleeps
     * 20 ms of real time so the server and other threads progress. It fails with "timed out" after
     * 20 seconds.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Opens the firmware screen from the launcher with a camera attached and waits for the list. */
    private RecyclerView openListFromLauncher() {
        // Attaching the camera and persisting the grant on cardTree before MainActivity starts
        // gives the firmware screen both a device and a card folder.
        camera = TestCamera.attach(TestCamera.MOBIUS);
        app.getContentResolver().takePersistableUriPermission(cardTree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.firmwareButton).performClick();
        // The intent MainActivity started is used to build a controller, so the test owns the
        // activity's lifecycle.
        controller = Robolectric.buildActivity(FirmwareUpdateActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView list = controller.get().findViewById(R.id.gallery_list);
        // Four rows, one for each MOBIUS entry in the served list.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 4);
        return list;
    }

    /** Clicks a row and confirms the install dialog; returns the progress dialog that follows. */
    private AlertDialog install(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the click opened anything other than the install confirmation.
        assertEquals(app.getString(R.string.install_firmware_title), title(confirm));
        // The button's listener runs from the main looper, so the first dialog shown after the click is the progress one.
        int shown = ShadowDialog.getShownDialogs().size();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        return (AlertDialog) ShadowDialog.getShownDialogs().get(shown);
    }

    @Test
    public void listsVersionsNewestFirstAndInstallsOneToTheCardRoot() throws IOException {
        RecyclerView list = openListFromLauncher();
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2.0", ((TextView) newest.findViewById(R.id.lblTitle)).getText().toString());
        // Row 0 is 2.0, the only entry with a changelog, which appears in its subtitle; row 1,
        // 1.0, has none and hides the subtitle.
        assertTrue(((TextView) newest.findViewById(R.id.lblSubtitle)).getText().toString().contains("Faster start"));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lblSubtitle).getVisibility());

        // A leftover temporary file; the four-name listing below shows that the install removed
        // it.
        new File(card, "mac_1.tmp").createNewFile();
        AlertDialog progress = install(list, 0);
        // The progress dialog stays the latest one until a result dialog replaces it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertEquals(app.getString(R.string.install_successful_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        String[] names = card.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"DCIM", "FWMOBIUS.BIN", "MOVIE", "VERSION.TXT"}, names);
        assertArrayEquals(firmware, java.nio.file.Files.readAllBytes(new File(card, "FWMOBIUS.BIN").toPath()));
        // The downloaded archive no longer remains in the cache's firmware folder after success.
        assertEquals(0, new File(app.getExternalCacheDir(), "firmware").list().length);
    }

    @Test
    public void failedDownloadShowsErrorAlertAndCancelCleansUp() {
        RecyclerView list = openListFromLauncher();
        // Row 2 is 0.9, whose URL answers 404.
        AlertDialog progress = install(list, 2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertEquals(app.getString(R.string.firmware_error_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        // Row 1 is 1.0 on /slow.zip; once its partial file exists, the download is mid-stream when
        // Cancel is pressed.
        File partial = new File(app.getExternalCacheDir(), "firmware/1.0.zip");
        AlertDialog slow = install(list, 1);
        waitFor(partial::exists);
        slow.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The button posts the dialog's dismissal; run it before the download can end the wait below.
        shadowOf(Looper.getMainLooper()).idle();
        slowRelease.countDown();
        // Once the stream is released after the cancel, the partial file must go and the card keep
        // only DCIM and MOVIE.
        waitFor(() -> !partial.exists());
        assertFalse(slow.isShowing());
        assertEquals(2, card.list().length);
    }

    @Test
    public void damagedOrNonZipDownloadEndsInCopyFailedAlert() throws IOException {
        RecyclerView list = openListFromLauncher();
        // Row 3 is 0.5, served from other: first the truncated zip from setUp, then an HTML page.
        // Both must end in the copy-failed message with the card unchanged.
        AlertDialog progress = install(list, 3);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertEquals(app.getString(R.string.copy_failed_desc), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(progress.isShowing());

        // Takes effect on the next request to /other.zip.
        other = "<html><body>Sign in</body></html>".getBytes();
        AlertDialog page = install(list, 3);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != page);
        assertEquals(app.getString(R.string.copy_failed_desc), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(2, card.list().length);
    }

    @Test
    public void archiveWithFoldersInstallsItsFiles() throws IOException {
        RecyclerView list = openListFromLauncher();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Besides FWMOBIUS.BIN the archive holds a folder entry and a file under __MACOSX;
            // three card entries afterwards means only FWMOBIUS.BIN was added.
            out.putNextEntry(new ZipEntry("docs/"));
            out.putNextEntry(new ZipEntry("__MACOSX/._FWMOBIUS.BIN"));
            out.write(1);
            out.putNextEntry(new ZipEntry("FWMOBIUS.BIN"));
            out.write(firmware);
        }
        other = zip.toByteArray();
        AlertDialog progress = install(list, 3);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertEquals(app.getString(R.string.install_successful_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertArrayEquals(firmware, java.nio.file.Files.readAllBytes(new File(card, "FWMOBIUS.BIN").toPath()));
        assertEquals(3, card.list().length);
    }

    @Test
    public void confirmingAfterTheCameraIsUnpluggedInstallsNothing() {
        RecyclerView list = openListFromLauncher();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The detach arrives while the confirmation is open; idling delivers it before the button
        // is pressed, so the screen shows the lost-folder state instead of installing.
        controller.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        shadowOf(Looper.getMainLooper()).idle();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.mtp_folder_lost), ((TextView) controller.get().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void statusPanelShowsNoCameraCameraInUpdateModeAndLostFolder() {
        // No camera is attached and no grant is taken here, so the panel starts at the no-device
        // message.
        controller = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup();
        FirmwareUpdateActivity activity = controller.get();
        TextView title = activity.findViewById(R.id.title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorPanel).getVisibility());
        assertEquals(app.getString(R.string.mtp_no_device), title.getText().toString());

        // A camera in update mode turns the message to device-attached; its detach then gives
        // folder-lost rather than no-device.
        UsbDevice updateMode = TestCamera.attach(TestCamera.MOBIUS_UPDATE_MODE);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, updateMode));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.mtp_device_attached), title.getText().toString());

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, updateMode));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.mtp_folder_lost), title.getText().toString());
    }

    @Test
    public void deniedStoragePermissionAsksAgainOrExits() {
        // setUp granted this permission; denying it here makes the activity request it as it
        // starts.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup();
        FirmwareUpdateActivity activity = controller.get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers a denial for request code 1 directly, as the system permission dialog would.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.storage_permission_title), title(dialog));
        // The dialog can't be dismissed by cancelling, so a button must be pressed; the neutral
        // one finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
