/*
 * End-to-end Robolectric tests of the configuration screen, run against SimulatedCamera and
 * against settings files written to temporary card folders. Each test starts the activity and
 * waits for a background load or save with helpers that sleep and idle the main looper. It then
 * checks page values through reflection on the private "pages" list, and checks the block bytes,
 * registers or file lines the camera or file ends up with. Pages are looked up by index, so the
 * asserts depend on a fixed page order for each camera type.
 */
package cz.sollaria.mobiusactioncam.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cz.sollaria.mobiusactioncam.MainActivity;
import cz.sollaria.mobiusactioncam.R;
import cz.sollaria.mobiusactioncam.utils.CardDocumentsProvider;
import unnamed.AbstractFile;
import unnamed.DateTimeSettingsPage;
import unnamed.DeviceOptionsFragment;
import unnamed.DurationFragment;
import unnamed.GridFragment;
import unnamed.OptionsFragment;
import unnamed.DeviceSettingsFragment;
import unnamed.SettingsFileHandler;
import unnamed.SliderSettingsFragment;
import unnamed.StorageScanner;
import unnamed.ValueInputFragment;
import unnamed.VideoSettingsFragment;

/**
 * Robolectric sends the shadowed connection class's calls to SimulatedCamera.Connection for every
 * test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimulatedCamera.Connection.class)
public class ConfigurationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ConfigurationActivity> controller;
    private ConfigurationActivity activity;

    @Before
    public void setUp() {
        // Every test starts with write access to external storage already granted.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void tearDown() {
        // Only tests that built a controller take it through pause, stop and destroy, so one
        // test's activity does not outlive that test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private ConfigurationActivity start() {
        // setup() runs create, start and resume, and idle() then runs any work posted to the main
        // thread.
        controller = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the load or save thread finish and runs what it posted. */
    private void waitForText(int id, String text) throws InterruptedException {
        // The loop polls up to 200 times, sleeping 20 ms of real time so the worker thread can
        // finish and then advancing the looper by 500 ms. That is about 4 s of real time before
        // the final assert reports the text seen last.
        for (int i = 0; i < 200 && !text.equals(text(id)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        assertEquals(text, text(id));
    }

    private void waitForLoad() throws InterruptedException {
        // This is the same polling loop as waitForText, keyed on the text of the latest toast.
        for (int i = 0; i < 200 && !activity.getString(R.string.config_loaded_toast).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        assertEquals(activity.getString(R.string.config_loaded_toast), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts keeps the next waitForLoad from matching this toast again.
        ShadowToast.reset();
    }

    /** The view and every parent are visible: the user sees it. */
    private void assertShown(int... ids) {
        // isShown() is true only when the view and all its ancestors are visible; the resource
        // name becomes the failure message.
        for (int id : ids) assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(int index) {
        // The page is read by position from the activity's private "pages" list, so index 5 is
        // always the sixth page of whatever set is loaded.
        return (T) ((List<Fragment>) ReflectionHelpers.getField(activity, "pages")).get(index);
    }

    private void menu(int id) {
        // The menu click goes through the activity's options-item handling, as a real tap would.
        shadowOf(activity).clickMenuItem(id);
    }

    private void saveAndWait() throws InterruptedException {
        menu(R.id.config_action_save);
        // A save counts as done once the title changes to the saved title.
        waitForText(R.id.config_title_text, activity.getString(R.string.config_saved_title));
    }

    @Test
    public void launcherOpensScreenThatAsksForACamera() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("info_not_show", true).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.configurationButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(ConfigurationActivity.class, started).setup();
        activity = controller.get();
        idle();
        // With no camera plugged in, the screen shows the no-device title.
        assertEquals(activity.getString(R.string.config_no_device_title), text(R.id.config_title_text));
        assertEquals(activity.getString(R.string.config_title), activity.getActionBar().getTitle());
        // A receiver for the attach broadcast is registered, so a camera plugged in later is
        // noticed.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }

    @Test
    public void mobiusOverUsbLoadsEditsReloadsResetsAndSaves() throws Exception {
        SimulatedCamera camera = SimulatedCamera.mobius();
        // "CAM1" fills block offsets 172 to 175; the save later writes "ABCD" to the same four
        // bytes.
        System.arraycopy("CAM1".getBytes(), 0, camera.block, 172, 4);
        // The bytes FB FF FF FF at offsets 236 to 239, read as a little-endian 32-bit int, are -5,
        // the value the slider page must show.
        camera.block[236] = (byte) 0xFB;
        camera.block[237] = camera.block[238] = camera.block[239] = (byte) 0xFF;
        camera.block[116] = 90;
        camera.plugIn(true);
        start();
        waitForLoad();
        DeviceSettingsFragment device = page(1);
        assertEquals("CAM1", device.getPaddedValue());
        assertEquals(-5, ((SliderSettingsFragment) page(5)).getFirstSlider());
        assertEquals(90, ((DurationFragment) page(4)).getTotalMinutes());
        // A successful load records the first-start key for the configuration section, with the
        // same key pattern the launcher test uses for the media player.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("first_successful_start_CONFIGURATION"));

        device.setValue("XXXX");
        menu(R.id.config_action_reload);
        waitForLoad();
        // Reloading drops the unsaved "XXXX" and shows the camera's value again.
        assertEquals("CAM1", device.getPaddedValue());

        menu(R.id.config_action_defaults);
        assertEquals(activity.getString(R.string.config_defaults_toast), ShadowToast.getTextOfLatestToast());
        // The defaults set "REC_" and 60 minutes and announce it with a toast.
        assertEquals("REC_", device.getPaddedValue());
        assertEquals(60, ((DurationFragment) page(4)).getTotalMinutes());

        device.setValue("ABCD");
        saveAndWait();
        assertEquals("ABCD", new String(camera.block, 172, 4));
        assertArrayEquals(new byte[] {(byte) 0x90, (byte) 0xAB, 0x78, (byte) 0xCD}, java.util.Arrays.copyOf(camera.block, 4));
        // For 60 minutes, offset 116 holds 60 and offset 117 holds 0, since 60 + (0 << 8) = 60.
        assertEquals(60, (camera.block[116] & 0xff) + ((camera.block[117] & 0xff) << 8));
        // The save also hands a clock value to the camera.
        assertNotNull(camera.clock);
        assertEquals(activity.getString(R.string.config_saved_message), text(R.id.config_message_text));
    }

    @Test
    public void n16OverUsbLoadsAndSaves() throws Exception {
        SimulatedCamera camera = SimulatedCamera.n16();
        camera.block[20] = 1;
        // Byte 20 feeds the secondary choice on page 0, and byte 60 feeds the first seek bar on
        // page 2.
        camera.block[60] = 1;
        camera.plugIn(true);
        start();
        waitForLoad();
        assertEquals(1, ((DeviceOptionsFragment) page(0)).getSecondaryChoice());
        VideoSettingsFragment sliders = page(2);
        assertEquals(1, sliders.seekBarOne.getProgress());
        sliders.setSeekBarOneProgress(3);
        saveAndWait();
        assertEquals(3, camera.block[60]);
        // Only byte 60 changed; byte 20 is written back with its loaded value of 1.
        assertEquals(1, camera.block[20]);
    }

    @Test
    public void miniOverUvcLoadsAndSavesEveryRegisterBack() throws Exception {
        SimulatedCamera camera = SimulatedCamera.mini();
        // Register 0x1B with value 2 selects the third radio button, and the fourth radio button
        // saves 3, so the nth button stands for register value n - 1.
        camera.registers[0x1B] = 2;
        camera.registers[0x03] = 1;
        camera.registers[0x06] = 2;
        camera.plugIn(true);
        start();
        waitForLoad();
        OptionsFragment general = page(6);
        assertTrue(general.radioThird.isChecked());
        assertTrue(((GridFragment) page(5)).radioX.isChecked());
        // Loading a Mini over UVC starts the clock thread of the date-and-time page.
        assertNotNull(((DateTimeSettingsPage) page(0)).clockThread);
        general.radioFourth.setChecked(true);
        saveAndWait();
        assertEquals(3, camera.registers[0x1B]);
        // The grid pair (register 3) and the status-sound group (register 6) come back unchanged.
        assertEquals(1, camera.registers[0x03]);
        assertEquals(2, camera.registers[0x06]);

        // The defaults put the first LED page in its first mode with the one option it allows.
        menu(R.id.config_action_defaults);
        assertTrue(((RadioButton) page(3).getView().findViewById(R.id.mode_seventhRadio)).isChecked());
    }

    private File card() throws Exception {
        File root = Files.createTempDirectory("card").toFile();
        // deleteOnExit removes a directory only if it is empty, so folders that still hold files
        // stay behind.
        root.deleteOnExit();
        return root;
    }

    private void find(File file) {
        // The private file listener is fetched and given the file as if the storage scanner had
        // found it.
        StorageScanner.FolderListener listener = ReflectionHelpers.getField(activity, "fileListener");
        listener.onFolderFound(file);
    }

    /**
     * Builds the file text: the header, then lines "S1[v1]" to "Sn[vn]", then "{END}". For
     * example, header "{H}" with values {"0","1"} gives "{H}\nS1[0]\nS2[1]\n{END}\n".
     */
    private static String lines(String header, String[] values) {
        StringBuilder text = new StringBuilder(header).append('\n');
        for (int i = 0; i < values.length; i++) text.append("S").append(i + 1).append('[').append(values[i]).append("]\n");
        return text.append("{END}\n").toString();
    }

    @Test
    public void mobiusFileLoadsFromCardAndSavesInPlace() throws Exception {
        // 58 values plus the header and the closing line make the 60 lines asserted after the
        // save.
        String[] values = new String[58];
        for (int i = 0; i < values.length; i++) values[i] = "0";
        // Index 18 becomes line "S19", which the save rewrites as "S19[ABCD]".
        values[18] = "CAM1";
        values[47] = "90";
        // "+5" loads as 5 and is written back without its sign as "S49[5]".
        values[48] = "+5";
        for (int i = 54; i < 57; i++) values[i] = "1] B[2] C[3";
        File file = new File(card(), "SYSCFG.TXT");
        Files.write(file.toPath(), lines("{TLCAM v2.41}", values).getBytes());
        start();
        find(file);
        waitForLoad();
        DeviceSettingsFragment device = page(1);
        assertEquals("CAM1", device.getPaddedValue());
        assertEquals(90, ((DurationFragment) page(4)).getTotalMinutes());
        assertEquals(5, ((SliderSettingsFragment) page(5)).getFirstSlider());
        device.setValue("ABCD");
        saveAndWait();
        List<String> saved = Files.readAllLines(file.toPath());
        assertEquals(60, saved.size());
        assertEquals("{TLCAM v2.41}", saved.get(0));
        assertEquals("S19[ABCD]", saved.get(19));
        assertEquals("S49[5]", saved.get(49));
        assertEquals("S56[1] B[2] C[3]", saved.get(56));
        assertEquals(String.format(activity.getString(R.string.config_saved_file_message), "SYSCFG.TXT"), text(R.id.config_message_text));
    }

    @Test
    public void n16FileLoadsFromCardAndSavesInPlace() throws Exception {
        String[] values = new String[25];
        for (int i = 0; i < values.length; i++) values[i] = "0";
        // S1 set to 1 becomes the N16 handler's values[1], which feeds setSecondaryChoice.
        values[0] = "1";
        File file = new File(card(), "SYSCFG.TXT");
        Files.write(file.toPath(), lines("{MicroDVR v1.12}", values).getBytes());
        start();
        find(file);
        waitForLoad();
        assertEquals(1, ((DeviceOptionsFragment) page(0)).getSecondaryChoice());
        ((VideoSettingsFragment) page(2)).setSeekBarOneProgress(3);
        // A document that can't be opened and a full card (/dev/full): not saved, and that is told.
        SettingsFileHandler handler = ReflectionHelpers.getField(activity, "currentState");
        // The real card file is kept so it can be restored once both failing targets have been
        // tried.
        AbstractFile onCard = handler.storage;
        for (Object unwritable : new Object[] {DocumentFile.fromSingleUri(app, Uri.parse("content://removed.card/document/SYSCFG.TXT")), new File("/dev/full")}) {
            handler.storage = AbstractFile.fromObject(app, unwritable);
            // Resetting the dialog shadow means the check below only sees a dialog raised by this
            // save.
            ShadowAlertDialog.reset();
            menu(R.id.config_action_save);
            // The loop waits for both the error dialog and the handler no longer being busy, so
            // the next save does not overlap this one.
            for (int i = 0; i < 200 && (ShadowAlertDialog.getLatestAlertDialog() == null || handler.busy); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            }
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNotEquals(activity.getString(R.string.config_saved_title), text(R.id.config_title_text));
        }
        handler.storage = onCard;
        saveAndWait();
        List<String> saved = Files.readAllLines(file.toPath());
        assertEquals("S1[1]", saved.get(1));
        assertEquals("S21[3]", saved.get(21));
        assertEquals("{END}", saved.get(26));
    }

    @Test
    public void mobius2FileLoadsFromCardAndSavesInPlace() throws Exception {
        File folder = new File(card(), "syscfg");
        folder.mkdirs();
        File file = new File(folder, "DvConfigs.bin");
        // 240 bytes hold 60 little-endian 4-byte slots, and slot n starts at byte n * 4.
        ByteBuffer data = ByteBuffer.allocate(240).order(ByteOrder.LITTLE_ENDIAN);
        // Slots 41 to 49 hold 141 to 149, so the first text input shows "141" and slot 49 must
        // still read 149 after the save.
        for (int slot = 41; slot < 50; slot++) data.putInt(slot * 4, 100 + slot);
        data.putInt(50 * 4, -5);
        data.putInt(20 * 4, 4); // fifth color of the first settings page
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.array());
        }
        start();
        find(file);
        waitForLoad();
        ValueInputFragment values = page(5);
        assertEquals(123, values.firstSeekBar.getProgress());
        assertEquals("141", values.firstInput.getText().toString());
        values.setFirstCheck(1);
        saveAndWait();
        ByteBuffer saved = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(240, saved.capacity());
        // Slot 58 takes the new check value, and the file stays 240 bytes with slots 50, 49 and 20
        // unchanged.
        assertEquals(1, saved.getInt(58 * 4));
        assertEquals(-5, saved.getInt(50 * 4));
        assertEquals(149, saved.getInt(49 * 4));
        assertEquals(4, saved.getInt(20 * 4));
    }

    @Test
    public void mobius2OverUsbLoadsFromItsGrantedFolderAtEachAttach() throws Exception {
        File card = card();
        new File(card, "syscfg").mkdirs();
        Files.write(new File(card, "syscfg/DvConfigs.bin").toPath(), new byte[240]);
        CardDocumentsProvider.install(card, card());
        // A granted folder without the file comes first.
        app.getContentResolver().takePersistableUriPermission(CardDocumentsProvider.tree("other"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The activity has to find syscfg/DvConfigs.bin by searching the folders it holds
        // persistable write grants for.
        app.getContentResolver().takePersistableUriPermission(CardDocumentsProvider.tree("card"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SimulatedCamera camera = new SimulatedCamera(0x0525, 0xA4A5, 0, "", 0);
        start();
        // The second attach comes after the first session has set the config file.
        for (int attach = 0; attach < 2; attach++) {
            UsbDevice device = camera.plugIn(true);
            SimulatedCamera.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
            idle();
            Thread.sleep(3250);
            waitForLoad();
            // Unplugging between rounds makes the second round a fresh attach.
            SimulatedCamera.unplug(device);
            idle();
        }
    }

    @Test
    public void unknownSettingsFileShowsItIsUnreadable() throws Exception {
        File file = new File(card(), "SYSCFG.TXT");
        Files.write(file.toPath(), "{OTHER v1}\n".getBytes());
        start();
        find(file);
        // The unreadable state is asserted right after find() with no wait, so it is set without a
        // background load.
        assertEquals(activity.getString(R.string.config_unreadable_title), text(R.id.config_title_text));
        assertShown(R.id.config_title_text, R.id.config_message_text);
    }

    @Test
    public void firmwareMismatchAndFailedLoadShowTheirMessages() throws Exception {
        SimulatedCamera camera = SimulatedCamera.mobius();
        camera.version = "FWv2.40";
        UsbDevice device = camera.plugIn(true);
        start();
        waitForText(R.id.config_title_text, activity.getString(R.string.config_version_mismatch_title));
        // The message names the camera's firmware version.
        assertTrue(text(R.id.config_message_text).contains("2.40"));

        SimulatedCamera.unplug(device);
        idle();
        // With the version "none", the load fails and the USB error title and the load-failed
        // message are shown.
        camera.version = "none";
        // The activity is already running, so the attach broadcast is what tells it about the new
        // device.
        SimulatedCamera.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera.plugIn(true));
        waitForText(R.id.config_title_text, activity.getString(R.string.config_usb_error_title));
        assertEquals(activity.getString(R.string.config_usb_load_failed), text(R.id.config_message_text));
    }

    @Test
    public void deniedUsbPermissionOffersRetry() throws Exception {
        SimulatedCamera camera = SimulatedCamera.n16();
        UsbDevice device = camera.plugIn(false);
        start();
        Object monitor = ReflectionHelpers.getField(activity, "usbMonitor");
        // The denied-permission broadcast is built from the monitor's own permission action, so
        // the activity handles it as a real reply.
        app.sendBroadcast(new Intent((String) ReflectionHelpers.getField(monitor, "permissionAction"))
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        waitForText(R.id.config_title_text, activity.getString(R.string.config_usb_denied_title));
        assertShown(R.id.config_title_text, R.id.config_message_text, R.id.config_action_button);
        assertEquals(activity.getString(R.string.config_usb_denied_button), text(R.id.config_action_button));
        camera.plugIn(true);
        // After the camera is plugged in again with the flag set to true, the retry button leads
        // to a full load.
        activity.findViewById(R.id.config_action_button).performClick();
        waitForLoad();
    }

    @Test
    public void detachDuringSessionAndFailedSaveAreReported() throws Exception {
        SimulatedCamera camera = SimulatedCamera.mini();
        UsbDevice device = camera.plugIn(true);
        start();
        waitForLoad();
        camera.refuseWrites = true;
        menu(R.id.config_action_save);
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The failed save closes the connection exactly once and raises an error dialog.
        assertEquals(1, camera.closes);

        SimulatedCamera.unplug(device);
        waitForText(R.id.config_title_text, activity.getString(R.string.config_detached_title));
        // After the detach the USB view is hidden entirely (GONE, not just INVISIBLE).
        assertEquals(View.GONE, activity.findViewById(R.id.config_usb_view).getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void rotationAndRecreationKeepThePages() throws Exception {
        UsbDevice mobius = SimulatedCamera.mobius().plugIn(true);
        start();
        waitForLoad();
        List<Fragment> before = new ArrayList<>((List<Fragment>) ReflectionHelpers.getField(activity, "pages"));
        // Side tabs take the place of action-bar tabs in landscape on a large screen.
        RuntimeEnvironment.setQualifiers("+land");
        // The same activity survives the configuration change, so the screen handles it itself;
        // the page list, the side tab and page 5 all carry over.
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        idle();
        assertSame(activity, controller.get());
        assertEquals(before, ReflectionHelpers.getField(activity, "pages"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.config_general_tab).getVisibility());
        assertTrue(before.get(5).isAdded());

        // recreate() builds a new activity that loads again, and pages 2 and 3 must be distinct
        // instances and both added.
        controller.recreate();
        activity = controller.get();
        waitForLoad();
        assertNotSame(page(2), page(3));
        assertTrue(page(2).isAdded() && page(3).isAdded());

        // Recreated with the Mobius pages saved, then another type and the Mobius again attach.
        SimulatedCamera.unplug(mobius);
        idle();
        // This recreation restores Mobius pages with no device attached, and then an N16 and a
        // Mobius attach in turn. Both checks require the current type's page to have a view.
        controller.recreate();
        activity = controller.get();
        idle();
        UsbDevice n16 = SimulatedCamera.n16().plugIn(true);
        SimulatedCamera.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, n16);
        waitForLoad();
        assertNotNull(((DeviceOptionsFragment) page(0)).getView());
        SimulatedCamera.unplug(n16);
        idle();
        SimulatedCamera.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, SimulatedCamera.mobius().plugIn(true));
        waitForLoad();
        assertNotNull(((DeviceSettingsFragment) page(1)).getView());
    }
}
