/*
 * Reads and writes the settings of a USB device through class-specific control transfers on its
 * first interface, and moves those settings to and from seven UI pages. loadSettings opens a
 * connection and leaves it open on success. It checks the firmware version text, reads one byte
 * per device address into settingsBytes, and records how far the device clock is from the phone's.
 * applySettings pushes those values into the adapter's pages. saveSettings reads the pages back
 * into the same array, can write the phone's date and time, writes every byte, then closes the
 * connection. The calls therefore have to run in the order load, apply, save, since each uses
 * state the previous one left.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public final class ConfigUsbMobiusMiniHandler extends ConfigHandler {

    /**
     * Must be set by the caller before loadSettings, which throws ConfigException when it is null
     * or has no interfaces.
     */
    public UsbDevice usbDevice;

    /**
     * The page fields are assigned only in applySettings, and saveSettings reads their controls,
     * so a save needs an apply to have run first.
     */
    private OptionsFragment generalPage;
    private DateTimeSettingsPage dateTimePage;
    private ToggleFragment sensorPage;
    private GridFragment displayPage;
    private PanelFragment ioPage;
    private ModeSelectFragment ledOnePage;
    private ModeSelectFragment ledTwoPage;

    private SharedPreferences prefs;
    /**
     * Opened by loadSettings and kept open after a successful load so saveSettings can use it;
     * saveSettings closes it.
     */
    private UsbDeviceConnection connection;
    /**
     * Device time minus phone time in milliseconds, from the last load; applySettings hands it to
     * the date/time page.
     */
    private long clockOffset;

    /**
     * Holds one byte per entry of settingOffsets, 38 in all: index i holds the value at device
     * address settingOffsets[i]. Index 0 stays zero because neither the read nor the write loop
     * touches it.
     */
    private byte[] settingsBytes;
    // Device register address of each setting byte; index 0 is never transferred.
    private static final byte[] settingOffsets = {
        0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09,
        0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13,
        0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D,
        0x20, 0x26, 0x27, 0x28, 0x29, 0x33, 0x70, 0x30
    };

    public ConfigUsbMobiusMiniHandler(Context context) {
        super(context);

        // Stores the date/time sync choice between sessions.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the device clock as epoch milliseconds, with its fields read in the phone's default
     * time zone. It returns -1 when either the date read or the time read fails six times.
     */
    private long readDeviceDate() {
        int count;

        byte[] startBuffer = new byte[2];
        // Byte 2 of this request selects what is read: 0 for the date here, 1 for the time further
        // down.
        byte[] controlBuffer = new byte[]  {0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] readBuffer = new byte[6];

        // Each attempt does a status read, writes the request on selector 0x1C00, does a status
        // read on 0x0C00, then reads 6 bytes. Only a full 6-byte read ends the loop, and attempts
        // follow each other with no pause.
        for (count = 0; count < 6; ++count) {
            connection.controlTransfer(0xA1, 0x85, 0x1C00, 0x0300, startBuffer, startBuffer.length, 500);
            connection.controlTransfer(0x21, 0x01, 0x1C00, 0x0300, controlBuffer, controlBuffer.length, 500);
            connection.controlTransfer(0xA1, 0x85, 0x0C00, 0x0300, startBuffer, startBuffer.length, 500);
            if (connection.controlTransfer(0xA1, 0x81, 0x0C00, 0x0300, readBuffer, readBuffer.length, 500) == readBuffer.length) {
                break;
            }
        }
        // count reaches 6 only when no attempt broke out of the loop.
        if (count == 6) return -1;

        Calendar c = Calendar.getInstance();

        ByteBuffer byteConverter = ByteBuffer.wrap(readBuffer);
        byteConverter.order(ByteOrder.LITTLE_ENDIAN);
        // The reply is three little-endian shorts: year, month, day. The device month is 1-based,
        // so 3 becomes Calendar index 2.
        c.set(byteConverter.getShort(0), byteConverter.getShort(2) - 1, byteConverter.getShort(4));

        controlBuffer = new byte[] {0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        for (count = 0; count < 6; ++count) {
            connection.controlTransfer(0xA1, 0x85, 0x1C00, 0x0300, startBuffer, startBuffer.length, 500);
            connection.controlTransfer(0x21, 0x01, 0x1C00, 0x0300, controlBuffer, controlBuffer.length, 500);
            connection.controlTransfer(0xA1, 0x85, 0x0C00, 0x0300, startBuffer, startBuffer.length, 500);
            if (connection.controlTransfer(0xA1, 0x81, 0x0C00, 0x0300, readBuffer, readBuffer.length, 500) == readBuffer.length) {
                break;
            }
        }
        if (count == 6) return -1;

        byteConverter = ByteBuffer.wrap(readBuffer);
        byteConverter.order(ByteOrder.LITTLE_ENDIAN);
        // Hour, minute and second overwrite the time fields. MILLISECOND keeps the phone's current
        // value from getInstance, so the result can differ from the device by under a second.
        c.set(Calendar.HOUR_OF_DAY, byteConverter.getShort(0));
        c.set(Calendar.MINUTE, byteConverter.getShort(2));
        c.set(Calendar.SECOND, byteConverter.getShort(4));

        return c.getTimeInMillis();
    }

    /**
     * Fetches indices 1 to 37 one address at a time and returns null as soon as any single byte
     * cannot be read.
     */
    private byte[] readSettingsBytes() {
        byte[] byteBuffer = new byte[settingOffsets.length];
        byte[] startBuffer = new byte[2];
        byte[] offsetBuffer;
        byte[] readBuffer = new byte[1];

        for (int i = 1; i < byteBuffer.length; i++) {
            boolean transferComplete = false;
            int timeoutCount = 0;

            while (!transferComplete) {
                // The address goes in the first byte of a 5-byte request. Every table value is
                // below 0x80, so it fits one byte.
                offsetBuffer = new byte[] { settingOffsets[i], 0x00, 0x00, 0x00, 0x00 };
                connection.controlTransfer(0xA1, 0x85, 0x1A00, 0x0300, startBuffer, startBuffer.length, 500);
                connection.controlTransfer(0x21, 0x01, 0x1A00, 0x0300, offsetBuffer, offsetBuffer.length, 500);
                connection.controlTransfer(0xA1, 0x85, 0x0A00, 0x0300, startBuffer, startBuffer.length, 500);
                // Only a reply of exactly one byte counts as a successful read.
                if (connection.controlTransfer(0xA1, 0x81, 0x0A00, 0x0300, readBuffer, readBuffer.length, 500) == readBuffer.length) {
                    byteBuffer[i] = readBuffer[0];
                    transferComplete = true;
                }
                else {
                    // The counter is checked before it is incremented. The first five failures
                    // each sleep 100 ms, and the sixth returns null, giving up to six tries per
                    // byte. The counter starts again at zero for each index.
                    if (timeoutCount >= 5) return null;
                    SystemClock.sleep(100);
                    timeoutCount++;
                }
            }
        }

        // After all bytes are read, one more status read is made on 0x1C00 and its result is not
        // checked. The null return path skips it.
        connection.controlTransfer(0xA1, 0x85, 0x1C00, 0x0300, startBuffer, startBuffer.length, 500);
        return byteBuffer;
    }

    @Override
    protected void loadSettings() throws VersionMismatchException, ConfigException {
        if (usbDevice == null || usbDevice.getInterfaceCount() == 0) throw new ConfigException("ConfigUsbMobiusMiniHandler.loadSettings() - device is null");

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // A connection left open by a load without a save is closed before a new one is opened.
        if (connection != null) connection.close();
        connection = usbManager.openDevice(usbDevice);
        UsbInterface usbInterface = usbDevice.getInterface(0);
        // With force set to true, Android disconnects a kernel driver from interface 0 if one
        // holds it.
        connection.claimInterface(usbInterface, true);

        int timeoutCount = 0;
        byte[] startBuffer = new byte[2];
        String firmware = null;
        byte[] byteBuffer = new byte[6];

        // The loop makes up to five attempts, with a 100 ms pause after each failed one.
        while (timeoutCount < 5) {
            byte[] stringBuffer = new byte[40];
            byte[] offsetBuffer = new byte[] { 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
            // A standard GET_DESCRIPTOR request for the device descriptor; the data it returns is
            // not used.
            connection.controlTransfer(0x80, 0x06, 0x0100, 0x0000, stringBuffer, stringBuffer.length, 500);
            connection.controlTransfer(0xA1, 0x85, 0x1E00, 0x0300, startBuffer, startBuffer.length, 500);
            connection.controlTransfer(0x21, 0x01, 0x1E00, 0x0300, offsetBuffer, offsetBuffer.length, 500);
            connection.controlTransfer(0xA1, 0x85, 0x0E00, 0x0300, startBuffer, startBuffer.length, 500);
            // The reply to this first firmware query is discarded. The same query is sent again
            // below, and only the length of the second reply decides the attempt.
            connection.controlTransfer(0xA1, 0x81, 0x0E00, 0x0300, byteBuffer, byteBuffer.length, 500);

            offsetBuffer = new byte[] { 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
            connection.controlTransfer(0xA1, 0x85, 0x1E00, 0x0300, startBuffer, startBuffer.length, 500);
            connection.controlTransfer(0x21, 0x01, 0x1E00, 0x0300, offsetBuffer, offsetBuffer.length, 500);
            connection.controlTransfer(0xA1, 0x85, 0x0E00, 0x0300, startBuffer, startBuffer.length, 500);
            if (connection.controlTransfer(0xA1, 0x81, 0x0E00, 0x0300, byteBuffer, byteBuffer.length, 500) == byteBuffer.length) {
                // The bytes are decoded with the platform default charset. trim strips padding and
                // whitespace at both ends, then the first character is dropped to leave the
                // version text.
                firmware = new String(byteBuffer).trim().substring(1);
                break;
            }
            else {
                timeoutCount++;
                SystemClock.sleep(100);
            }
        }

        // A failed load closes the connection, which also releases the claimed interface.
        if (firmware == null) { connection.close(); throw new ConfigException("ConfigUsbMobiusMiniHandler.loadSettings() - failed to load firmware version"); }
        // contains runs a substring test against the joined list, so a version such as 0.91
        // matches. On a mismatch the exception carries the expected list and the version found.
        if (!"0.90, 0.91, 0.92".contains(firmware)) { connection.close(); throw new VersionMismatchException("0.90, 0.91, 0.92", firmware); }

        // A failed read leaves settingsBytes null. That is checked only after the clock has also
        // been read, and the same error is raised for either failure.
        settingsBytes = readSettingsBytes();
        // This is positive when the device clock is ahead of the phone. For example, a device 2 s
        // ahead gives +2000. A failed clock read (-1) fails the load like a failed settings read.
        long deviceDate = readDeviceDate();
        clockOffset = deviceDate - System.currentTimeMillis();
        if (settingsBytes == null || deviceDate == -1) { connection.close(); throw new ConfigException("ConfigUsbMobiusMiniHandler.loadSettings() - failed to load configuration"); }
    }

    @Override
    protected void applySettings() {
        // The adapter positions must hold these page types in this order: 0 date/time, 1 sensor, 2
        // I/O, 3 and 4 LEDs, 5 display, 6 general. Any other type at a position throws
        // ClassCastException.
        dateTimePage = (DateTimeSettingsPage) adapter.getItem(0);
        sensorPage = (ToggleFragment) adapter.getItem(1);
        ioPage = (PanelFragment) adapter.getItem(2);
        ledOnePage = (ModeSelectFragment) adapter.getItem(3);
        ledTwoPage = (ModeSelectFragment) adapter.getItem(4);
        displayPage = (GridFragment) adapter.getItem(5);
        generalPage = (OptionsFragment) adapter.getItem(6);

        // The offset is handed over before the clock thread starts, so the running clock shows
        // device time from its first tick.
        dateTimePage.timeOffset = clockOffset;
        // Start the clock display once; it keeps running with the device offset.
        if (dateTimePage.clockThread == null) {
            dateTimePage.clockThread = dateTimePage.new ClockThread();
            dateTimePage.clockThread.start();
        }
        // The default of 1 turns sync on when no preference has been saved yet.
        dateTimePage.setSyncMode(prefs.getInt("mobius_mini_sync_date_time_usb", 1));

        // Bytes 0x01 to 0x07 go to the display groups, but not in setter-name order: for example
        // 0x03 goes to the seventh group and 0x04 to the third.
        displayPage.setFirstGroupSelection(settingsBytes[0x01]);
        displayPage.setSecondGroupSelection(settingsBytes[0x02]);
        displayPage.setSeventhGroupSelection(settingsBytes[0x03]);
        displayPage.setThirdGroupSelection(settingsBytes[0x04]);
        displayPage.setFourthGroupSelection(settingsBytes[0x05]);
        displayPage.setSixthGroupSelection(settingsBytes[0x06]);
        displayPage.setFifthGroupSelection(settingsBytes[0x07]);
        // The same byte sets both the group and the index on each LED page.
        ledOnePage.checkGroupIndex(settingsBytes[0x08]);
        ledOnePage.checkIndex(settingsBytes[0x08]);
        ledTwoPage.checkGroupIndex(settingsBytes[0x09]);
        ledTwoPage.checkIndex(settingsBytes[0x09]);

        ioPage.setFifthSelection(settingsBytes[0x0A]);
        ioPage.setLevelProgress(settingsBytes[0x0B]);
        ioPage.setFirstSelection(settingsBytes[0x0C]);
        generalPage.setFirstProgress(settingsBytes[0x0D]);
        generalPage.setThirdProgress(settingsBytes[0x0E]);
        generalPage.setRadioGroupTwoSelection(settingsBytes[0x0F]);
        generalPage.setSecondProgress(settingsBytes[0x10]);

        ioPage.setSecondSelection(settingsBytes[0x11]);
        sensorPage.setFourthGroupSelection(settingsBytes[0x12]);
        ioPage.setSixthSelection(settingsBytes[0x13]);
        ioPage.setThirdSelection(settingsBytes[0x14]);
        dateTimePage.setAutoMode(settingsBytes[0x15]);
        ioPage.setFourthSelection(settingsBytes[0x16]);
        sensorPage.setFirstGroupSelection(settingsBytes[0x17]);
        sensorPage.setSecondGroupSelection(settingsBytes[0x18]);
        sensorPage.setThirdGroupSelection(settingsBytes[0x19]);
        dateTimePage.setDstMode(settingsBytes[0x1A]);
        generalPage.setRadioSelection(settingsBytes[0x1B]);
        // Byte 0x1C packs two checkboxes: 1 means both are checked, 2 only checkTwo, 3 only
        // checkOne, 0 neither. This mirrors the encoding in saveSettings.
        generalPage.setCheckTwo(settingsBytes[0x1C] == 1 || settingsBytes[0x1C] == 2 ? 1 : 0);
        generalPage.setCheckOne(settingsBytes[0x1C] == 1 || settingsBytes[0x1C] == 3 ? 1 : 0);
        ioPage.setSeventhSelection(settingsBytes[0x1D]);

        // Indices 0x1E to 0x25 come from device addresses 0x20, 0x26, 0x27, 0x28, 0x29, 0x33, 0x70
        // and 0x30, in that order.
        dateTimePage.setHourMode(settingsBytes[0x1E]);
        dateTimePage.setDateMode(settingsBytes[0x1F]);
        dateTimePage.setTempMode(settingsBytes[0x20]);
        dateTimePage.setClockMode(settingsBytes[0x21]);
        dateTimePage.setSourceMode(settingsBytes[0x22]);
        dateTimePage.setWeekMode(settingsBytes[0x23]);
        dateTimePage.setSecondsMode(settingsBytes[0x24]);
        dateTimePage.setLeapMode(settingsBytes[0x25]);
    }

    @Override
    protected void saveSettings() throws ConfigException {
        // Only the device is checked here. The connection and settingsBytes must come from a
        // successful load, and the pages from applySettings.
        if (usbDevice == null) throw new ConfigException("ConfigUsbMobiusMiniHandler.saveSettings() - device is null");

        boolean syncDateTime = dateTimePage.syncDateTimeCheckBox.isChecked();
        // The preference is stored before any transfer, so it persists even if the save fails.
        prefs.edit().putInt("mobius_mini_sync_date_time_usb", syncDateTime ? 1 : 0).apply();

        // Each chain yields the position of the first checked button in the order written, or the
        // final value when none of the earlier ones is checked. For example, with only radioE
        // checked, byte 0x01 gets 2.
        settingsBytes[0x01] = (byte) (displayPage.radioC.isChecked() ? 0 : displayPage.radioD.isChecked() ? 1
                : displayPage.radioE.isChecked() ? 2 : displayPage.radioF.isChecked() ? 3 : 4);
        // radioB is tested before radioA, so B maps to 0 and A to 1.
        settingsBytes[0x02] = (byte) (displayPage.radioB.isChecked() ? 0 : displayPage.radioA.isChecked() ? 1 : 2);
        settingsBytes[0x03] = (byte) (displayPage.radioX.isChecked() ? 1 : 0);
        settingsBytes[0x04] = (byte) (displayPage.radioG.isChecked() ? 0 : displayPage.radioH.isChecked() ? 1
                : displayPage.radioI.isChecked() ? 2 : displayPage.radioJ.isChecked() ? 3 : displayPage.radioK.isChecked() ? 4 : 5);
        settingsBytes[0x05] = (byte) (displayPage.radioQ.isChecked() ? 0 : displayPage.radioL.isChecked() ? 1
                : displayPage.radioM.isChecked() ? 2 : displayPage.radioN.isChecked() ? 3
                : displayPage.radioO.isChecked() ? 4 : displayPage.radioP.isChecked() ? 5 : 6);
        settingsBytes[0x06] = (byte) (displayPage.radioU.isChecked() ? 0 : displayPage.radioV.isChecked() ? 1
                : displayPage.radioW.isChecked() ? 2 : 3);
        settingsBytes[0x07] = (byte) (displayPage.radioR.isChecked() ? 0 : displayPage.radioS.isChecked() ? 1
                : displayPage.radioT.isChecked() ? 2 : 3);
        settingsBytes[0x08] = (byte) ledOnePage.getSelectedIndex();
        settingsBytes[0x09] = (byte) ledTwoPage.getSelectedIndex();

        // The flag is inverted: 1 when radioK is not checked.
        settingsBytes[0x0A] = (byte) (!ioPage.radioK.isChecked() ? 1 : 0);
        // The seekbar position is stored in reverse: progress 0 gives 2, 1 gives 1, 2 gives 0, and
        // any other value gives 3.
        settingsBytes[0x0B] = (byte) (ioPage.levelSeekBar.getProgress() == 0 ? 2 : ioPage.levelSeekBar.getProgress() == 1 ? 1 : ioPage.levelSeekBar.getProgress() == 2 ? 0 : 3);
        settingsBytes[0x0C] = (byte) (!ioPage.radioA.isChecked() ? 1 : 0);
        settingsBytes[0x0D] = (byte) generalPage.firstSeekBar.getProgress();
        settingsBytes[0x0E] = (byte) generalPage.thirdSeekBar.getProgress();
        settingsBytes[0x0F] = (byte) (generalPage.radioGroupTwoFirst.isChecked() ? 0 : generalPage.radioGroupTwoThird.isChecked() ? 1
                : generalPage.radioGroupTwoSecond.isChecked() ? 2 : generalPage.radioGroupTwoFourth.isChecked() ? 3 : 4);
        settingsBytes[0x10] = (byte) generalPage.secondSeekBar.getProgress();

        settingsBytes[0x11] = (byte) (ioPage.radioB.isChecked() ? 0 : ioPage.radioC.isChecked() ? 1
                : ioPage.radioD.isChecked() ? 2 : 3);
        settingsBytes[0x12] = (byte) (sensorPage.radioI.isChecked() ? 1 : 0);
        settingsBytes[0x13] = (byte) (ioPage.radioL.isChecked() ? 1 : 0);
        settingsBytes[0x14] = (byte) (ioPage.radioE.isChecked() ? 1 : 0);
        settingsBytes[0x15] = (byte) (dateTimePage.autoCheckBox.isChecked() ? 1 : 0);
        settingsBytes[0x16] = (byte) (ioPage.radioF.isChecked() ? 0 : ioPage.radioG.isChecked() ? 1 : ioPage.radioH.isChecked() ? 2
                : ioPage.radioI.isChecked() ? 3 : ioPage.radioJ.isChecked() ? 4 : 5);
        settingsBytes[0x17] = (byte) (sensorPage.radioA.isChecked() ? 1 : 0);
        settingsBytes[0x18] = (byte) (sensorPage.radioB.isChecked() ? 0 : sensorPage.radioC.isChecked() ? 1 : 2);
        settingsBytes[0x19] = (byte) (sensorPage.radioD.isChecked() ? 0 : sensorPage.radioE.isChecked() ? 1 : sensorPage.radioF.isChecked() ? 2
                : sensorPage.radioG.isChecked() ? 3 : sensorPage.radioH.isChecked() ? 4 : 5);
        settingsBytes[0x1A] = (byte) (dateTimePage.dstCheckBox.isChecked() ? 1 : 0);
        settingsBytes[0x1B] = (byte) (generalPage.radioFirst.isChecked() ? 0 : generalPage.radioSecond.isChecked() ? 1
                : generalPage.radioThird.isChecked() ? 2 : generalPage.radioFourth.isChecked() ? 3 : 4);
        // Both boxes checked is tested first and gives 1. Otherwise checkTwo alone gives 2,
        // checkOne alone gives 3, and neither gives 0.
        settingsBytes[0x1C] = (byte) (generalPage.checkOne.isChecked() && generalPage.checkTwo.isChecked() ? 1 : generalPage.checkTwo.isChecked() ? 2 : generalPage.checkOne.isChecked() ? 3 : 0);
        settingsBytes[0x1D] = (byte) (ioPage.radioM.isChecked() ? 1 : 0);

        settingsBytes[0x1E] = (byte) (dateTimePage.hourOption0.isChecked() ? 0 : dateTimePage.hourOption1.isChecked() ? 1
                : dateTimePage.hourOption2.isChecked() ? 2 : dateTimePage.hourOption3.isChecked() ? 3 : 4);
        settingsBytes[0x1F] = (byte) (dateTimePage.dateOption0.isChecked() ? 0 : dateTimePage.dateOption1.isChecked() ? 1 : 2);
        settingsBytes[0x20] = (byte) (dateTimePage.tempOption0.isChecked() ? 0 : dateTimePage.tempOption1.isChecked() ? 1
                : dateTimePage.tempOption2.isChecked() ? 2 : dateTimePage.tempOption3.isChecked() ? 3 : 4);
        // Bytes 0x21 and 0x24 are inverted: each is 1 when its checkbox is cleared.
        settingsBytes[0x21] = (byte) (!dateTimePage.clockCheckBox.isChecked() ? 1 : 0);
        settingsBytes[0x22] = (byte) (dateTimePage.sourceOption0.isChecked() ? 0 : dateTimePage.sourceOption1.isChecked() ? 1 : 2);
        settingsBytes[0x23] = (byte) (dateTimePage.weekCheckBox.isChecked() ? 1 : 0);
        settingsBytes[0x24] = (byte) (!dateTimePage.secondsCheckBox.isChecked() ? 1 : 0);
        settingsBytes[0x25] = (byte) (dateTimePage.leapCheckBox.isChecked() ? 1 : 0);

        // Writes the phone's local date, then its time. Failing all five attempts on either write
        // is not reported, and the settings write still runs.
        if (syncDateTime) {
            byte[] controlBuffer;
            byte[] writeBuffer;
            ByteBuffer writeBytes;
            int controlValue = 0;
            int startValue = 0;
            int completeCount;

            Calendar c = Calendar.getInstance();
            // The request layout is byte 0 = 1, byte 2 = 0 for the date or 1 for the time, then
            // little-endian shorts at offsets 4, 6 and 8. The month gets +1 because Calendar
            // counts months from 0.
            controlBuffer = new byte[] {0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            writeBytes = ByteBuffer.wrap(controlBuffer);
            writeBytes.order(ByteOrder.LITTLE_ENDIAN);
            writeBytes.putShort(4, (short) c.get(Calendar.YEAR));
            writeBytes.putShort(6, (short) (c.get(Calendar.MONTH) + 1));
            writeBytes.putShort(8, (short) c.get(Calendar.DAY_OF_MONTH));

            // An attempt succeeds only when all 10 request bytes were sent and the status read
            // returned 2 bytes; otherwise the loop pauses 100 ms.
            for (completeCount = 0; completeCount < 5; ++completeCount) {
                writeBuffer = new byte[2];
                controlValue = connection.controlTransfer(0x21, 0x01, 0x0D00, 0x0300, controlBuffer, controlBuffer.length, 500);
                startValue = connection.controlTransfer(0xA1, 0x85, 0x0D00, 0x0300, writeBuffer, writeBuffer.length, 500);

                if (controlValue != controlBuffer.length || startValue != writeBuffer.length) {
                    SystemClock.sleep(100);
                }
                else break;
            }

            // The same Calendar instance is reused, so the time written belongs to the same
            // instant as the date above.
            controlBuffer = new byte[] {0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            writeBytes = ByteBuffer.wrap(controlBuffer);
            writeBytes.order(ByteOrder.LITTLE_ENDIAN);
            writeBytes.putShort(4, (short) c.get(Calendar.HOUR_OF_DAY));
            writeBytes.putShort(6, (short) c.get(Calendar.MINUTE));
            writeBytes.putShort(8, (short) c.get(Calendar.SECOND));

            for (completeCount = 0; completeCount < 5; ++completeCount) {
                writeBuffer = new byte[2];
                controlValue = connection.controlTransfer(0x21, 0x01, 0x0D00, 0x0300, controlBuffer, controlBuffer.length, 500);
                startValue = connection.controlTransfer(0xA1, 0x85, 0x0B00, 0x0300, writeBuffer, writeBuffer.length, 500);

                if (controlValue != controlBuffer.length || startValue != writeBuffer.length) {
                    SystemClock.sleep(100);
                }
                else break;
            }
        }

        int completeCount = 0;
        boolean transferSuccess = true;
        // One write per index from 1 to 37, in table order.
        for (int i = 1; i < settingsBytes.length; ++i) {
            byte[] writeBuffer = new byte[5];
            ByteBuffer writeBytes = ByteBuffer.wrap(writeBuffer);
            writeBytes.order(ByteOrder.LITTLE_ENDIAN);
            // Writing the address as a little-endian int puts it in byte 0 and zeros in bytes 1 to
            // 3, because every address is below 0x80. The value goes in byte 4. For example, i =
            // 0x1E sends {0x20, 0, 0, 0, value}.
            writeBytes.putInt(0, settingOffsets[i]);
            writeBytes.put(4, settingsBytes[i]);

            int controlValue = connection.controlTransfer(0x21, 0x01, 0x0B00, 0x0300, writeBuffer, writeBuffer.length, 500);
            byte[] startBuffer = new byte[2];
            int startValue = connection.controlTransfer(0xA1, 0x85, 0x0B00, 0x0300, startBuffer, startBuffer.length, 500);

            // On failure, i-- together with the loop's ++i retries the same index. completeCount
            // resets after each success, so each byte gets up to six tries, and a sixth failure in
            // a row aborts the loop.
            if (controlValue != writeBuffer.length || startValue != startBuffer.length) {
                if (completeCount < 5) {
                    SystemClock.sleep(100);
                    completeCount++;
                    i--;
                }
                else {
                    transferSuccess = false;
                    break;
                }
            }
            else {
                completeCount = 0;
            }
        }
        // The connection is closed in both outcomes before any failure is reported; only
        // loadSettings opens a new one.
        connection.close();  
        if (!transferSuccess) throw new ConfigException("ConfigUsbMobiusMiniHandler.saveSettings() - save failed");
    }
}
