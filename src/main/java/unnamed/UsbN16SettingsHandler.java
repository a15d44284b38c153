/*
 * Loads and saves the camera's settings over USB: loadSettings opens a UsbCommandChannel, checks
 * the firmware and reads a raw configuration block; applySettings copies bytes of that block into
 * three settings fragments; and saveSettings writes the fragments' values back into the same block
 * and sends it. The channel and the block are kept between calls, so saveSettings needs an earlier
 * successful loadSettings and applySettings. Each value sits at its own byte offset, and load and
 * save must use the same offset for it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public final class UsbN16SettingsHandler extends ConfigHandler {

    public UsbDevice device;

    private DeviceOptionsFragment mainSettings;
    private VideoOptionsFragment secondarySettings;
    private VideoSettingsFragment sliderSettings;

    private byte[] configBuffer;
    private UsbCommandChannel usbChannel;
    public long connectTime;
    private SharedPreferences prefs;
    private boolean isHwV3;

    public UsbN16SettingsHandler(Context context) {
        super(context);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Needs device set with at least one interface; connectTime must be in
     * System.currentTimeMillis milliseconds.
     */
    @Override
    protected final void loadSettings() throws VersionMismatchException, ConfigException {
        if (this.device == null || this.device.getInterfaceCount() == 0) {
            throw new ConfigException("ConfigUsbN16Handler.loadSettings() - device is null");
        }

        long timeSinceConnect = System.currentTimeMillis() - this.connectTime;
        // Waits until one second after connectTime, so a device connected 300 ms ago makes this
        // sleep 700 ms.
        if (timeSinceConnect < 1000) {
            SystemClock.sleep(1000 - timeSinceConnect);
        }

        // A connection left open by a load without a save is closed first, and a failed load
        // closes its own.
        if (this.usbChannel != null) {
            this.usbChannel.connection.close();
        }
        this.usbChannel = new UsbCommandChannel(this.context, this.device);

        String fwv = this.usbChannel.readFirmwareVersion();
        if (fwv == null) {
            this.usbChannel.connection.close();
            throw new ConfigException("ConfigUsbN16Handler.loadSettings() - failed to load firmware version");
        }
        // Only firmware starting with 1.12 is accepted; an HWV3 ending changes which rows are
        // shown and shifts one value by one in applySettings and saveSettings.
        if (!fwv.startsWith("1.12")) {
            this.usbChannel.connection.close();
            throw new VersionMismatchException("1.12", fwv);
        }
        this.isHwV3 = fwv.endsWith("HWV3");

        this.usbChannel.sendHexCommand("55 53 42 43 54 6F 43 68 68 00 00 00 80 00 10 C5 07 00 00 00 00 00 00 00 68 02 01 02 00 00 00");
        this.usbChannel.sendHexCommand("55 53 42 43 54 6F 43 68 10 00 00 00 80 00 10 C5 07 00 00 00 00 00 00 00 10 FF 04 00 00 00 00");
        SystemClock.sleep(10);
        // Byte 8 of this command is 68 hex, so sendBytes reads a 104-byte block, which covers
        // offset 100, the highest one used below.
        this.configBuffer = this.usbChannel.sendHexCommand("55 53 42 43 54 6F 43 68 68 00 00 00 80 00 10 C5 07 00 00 00 00 00 00 00 68 02 02 02 00 00 00");
        if (this.configBuffer == null || this.configBuffer.length == 0) {
            this.usbChannel.connection.close();
            throw new ConfigException("ConfigUsbN16Handler.loadSettings() - failed to load configuration");
        }

    }

    @Override
    protected final void applySettings() {

        // The adapter's first three pages must be these fragment types in this order, or the casts
        // fail.
        mainSettings = (DeviceOptionsFragment) adapter.getItem(0);
        secondarySettings = (VideoOptionsFragment) adapter.getItem(1);
        sliderSettings = (VideoSettingsFragment) adapter.getItem(2);

        mainSettings.setSyncRowVisible(true);
        // The sync choice comes from preferences rather than from the device, with 1, meaning
        // sync, as the default.
        mainSettings.setPrimaryChoice(this.prefs.getInt("n16_sync_date_time_usb", 1));
        // Each value is read as unsigned, so a stored byte -56 appears as 200.
        mainSettings.setSecondaryChoice(this.configBuffer[20] & 255);
        mainSettings.setTertiaryChoice(this.configBuffer[84] & 255);
        mainSettings.setQuaternaryChoice(this.configBuffer[92] & 255);
        mainSettings.setQuinaryChoice(this.configBuffer[88] & 255);
        mainSettings.setUsbRowVisible(this.isHwV3);
        mainSettings.setSenaryChoice(this.configBuffer[100] & 255);
        mainSettings.setSeptenaryChoice(this.configBuffer[40] & 255);
        mainSettings.setOctaryChoice(this.configBuffer[56] & 255);
        mainSettings.setNonaryChoice(this.configBuffer[36] & 255);
        mainSettings.setWideRowVisible(!this.isHwV3);
        // On HWV3 hardware the stored value is one lower than the shown choice: stored 0 shows as
        // choice 1, and saveSettings subtracts the 1 again.
        mainSettings.setDenaryChoice(isHwV3 ? (this.configBuffer[48] & 255) + 1 : this.configBuffer[48] & 255);
        mainSettings.setUndenaryChoice(this.configBuffer[96] & 255);

        secondarySettings.setPrimaryChoice(this.configBuffer[28] & 255);
        secondarySettings.setSecondaryChoice(this.configBuffer[16] & 255);
        secondarySettings.setTertiaryChoice(this.configBuffer[44] & 255);
        secondarySettings.setQuaternaryChoice(this.configBuffer[32] & 255);
        secondarySettings.setQuinaryChoice(this.configBuffer[52] & 255);
        secondarySettings.setSenaryChoice(this.configBuffer[8] & 255);
        secondarySettings.setSeptenaryChoice(this.configBuffer[4] & 255);
        secondarySettings.setOctaryChoice(this.configBuffer[12] & 255);
        secondarySettings.setNonaryChoice(this.configBuffer[80] & 255);
        secondarySettings.setFinalChoice(this.configBuffer[24] & 255);

        sliderSettings.setSeekBarOneProgress(this.configBuffer[60] & 255);
        sliderSettings.setSeekBarTwoProgress(this.configBuffer[68] & 255);
        sliderSettings.setSeekBarThreeProgress(this.configBuffer[76] & 255);
        sliderSettings.setModeChoice(this.configBuffer[64] & 255);
        sliderSettings.setGroupChoice(this.configBuffer[72] & 255);

    }

    @Override
    protected final void saveSettings() throws ConfigException {

        // Only device is checked here; usbChannel, configBuffer and the fragments all come from an
        // earlier loadSettings and applySettings.
        if (this.device == null) {
            throw new ConfigException("ConfigUsbN16Handler.saveSettings() - device is null");
        }

        int syncDateTime = mainSettings.primaryRadio1.isChecked() ? 1 : 0;
        // The choice is stored even when the device write later fails.
        this.prefs.edit().putInt("n16_sync_date_time_usb", syncDateTime).apply();
        // The clock is set before the block is written, over the same open connection.
        if (syncDateTime == 1) {
            this.usbChannel.syncDateTime();
        }

        // header of the configuration block
        this.configBuffer[0] = -112;
        this.configBuffer[1] = -85;
        this.configBuffer[2] = 120;
        this.configBuffer[3] = -51;
        // Each value goes back to the offset that applySettings read it from; the byte cast keeps
        // the low 8 bits, so 200 is stored as -56.
        this.configBuffer[20] = (byte)mainSettings.getSecondaryChoice();
        this.configBuffer[84] = (byte)mainSettings.getTertiaryChoice();
        this.configBuffer[92] = (byte)mainSettings.getQuaternaryChoice();
        this.configBuffer[88] = (byte)mainSettings.getQuinaryChoice();
        this.configBuffer[100] = (byte)mainSettings.getSenaryChoice();
        this.configBuffer[40] = (byte)mainSettings.getSeptenaryChoice();
        this.configBuffer[56] = (byte)mainSettings.getOctaryChoice();
        this.configBuffer[36] = (byte)mainSettings.getNonaryChoice();
        this.configBuffer[48] = (byte)(isHwV3 ? mainSettings.getDenaryChoice() - 1 : mainSettings.getDenaryChoice());
        this.configBuffer[96] = (byte)mainSettings.getUndenaryChoice();

        this.configBuffer[28] = (byte)secondarySettings.getPrimaryChoice();
        this.configBuffer[16] = (byte)secondarySettings.getSecondaryChoice();
        this.configBuffer[44] = (byte)secondarySettings.getTertiaryChoice();
        this.configBuffer[32] = (byte)secondarySettings.getQuaternaryChoice();
        this.configBuffer[52] = (byte)secondarySettings.getQuinaryChoice();
        this.configBuffer[8] = (byte)secondarySettings.getSenaryChoice();
        this.configBuffer[4] = (byte)secondarySettings.getSeptenaryChoice();
        this.configBuffer[12] = (byte)secondarySettings.getOctaryChoice();
        this.configBuffer[80] = (byte)secondarySettings.getNonaryChoice();
        this.configBuffer[24] = (byte)secondarySettings.getFinalChoice();

        this.configBuffer[60] = (byte)sliderSettings.seekBarOne.getProgress();
        this.configBuffer[68] = (byte)sliderSettings.seekBarTwo.getProgress();
        this.configBuffer[76] = (byte)sliderSettings.seekBarThree.getProgress();
        this.configBuffer[64] = (byte)sliderSettings.getModeChoice();
        this.configBuffer[72] = (byte)sliderSettings.getGroupChoice();

        this.usbChannel.sendHexCommand("55 53 42 43 54 6F 43 68 68 00 00 00 00 00 10 C5 07 00 00 00 00 00 00 00 68 02 03 01 00 00 00");
        // The block's header bytes are not the command signature, so sendBytes reads a 13-byte
        // reply to it.
        byte[] buf = this.usbChannel.sendBytes(configBuffer);

        if (buf == null || buf.length <= 0) {
            this.usbChannel.connection.close();
            throw new ConfigException("ConfigUsbN16Handler.saveSettings() - buf is null");
        }

        // The connection is closed after each save, so another loadSettings must run before the
        // next save.
        this.usbChannel.connection.close();

    }

}
