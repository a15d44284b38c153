/*
 * Reads a USB device's settings block, shows its fields on six pager pages and writes edited
 * values back into the same block. loadSettings opens a UsbCommandChannel, requires an exact
 * firmware version string, sends fixed commands and keeps the last reply in settingsData.
 * applySettings decodes fixed byte offsets of that block into the page fragments, and saveSettings
 * encodes the fragments' values back at the same offsets, sends a write command and the whole
 * block, then closes the connection. The calls must run in that order: saveSettings uses the
 * connection and block from loadSettings and the fragments captured by applySettings.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;

public final class UsbMobiusConfigHandler extends ConfigHandler {

	/**
	 * Must be set before loadAsync; a null device or one with no interfaces fails the load.
	 */
	public UsbDevice device;
	private SharedPreferences preferences;
	/**
	 * Raw block read by loadSettings; saveSettings edits it in place and sends it back, so bytes
	 * this class never touches go back unchanged.
	 */
	private byte[] settingsData;
	private UsbCommandChannel usbCommandConnection;

	private DateTimeSettingsFragment generalSettings;
	private DeviceSettingsFragment deviceSettings;
	private TimeSettingsFragment channelSettings;
	private TimeSettingsFragment secondChannelSettings;
	private DurationFragment outputSettings;
	private SliderSettingsFragment eqSettings;

	public UsbMobiusConfigHandler(Context context) {
		super(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// Low two bytes of the value, little-endian.
	private static byte[] toTwoBytes(int value) {
		return new byte[]{(byte) value, (byte) (value >>> 8)};
	}

	// Packs three 10-bit values into one big-endian int.
	private static byte[] packBands(int band1, int band2, int band3) {
		return ByteBuffer
				.allocate(4)
				.putInt(((band3 << 20) & 0x3ff00000) |
						((band2 << 10) & 0xffc00) | band1 & 0x3ff).array();
	}

	// Reads three 10-bit values from a little-endian int at the offset.
	private static int[] unpackBands(byte[] data, int offset) {
		int value = ((data[offset + 3] & 0xff) << 24)
					+ ((data[offset + 2] & 0xff) << 16)
					+ ((data[offset + 1] & 0xff) << 8)
					+ (data[offset] & 0xff);
		return new int[]{
				value & 1023,
				(value & 1047552) >> 10,
				(value & 1072693248) >> 20
		};
	}

	@Override
	protected final void loadSettings()
			throws VersionMismatchException, ConfigException {

		// Uses the one-argument constructor, so this failure is reported with severity 1; the
		// other load failures use severity 0.
		if (device == null || device.getInterfaceCount() == 0) {
			throw new ConfigException(
					"ConfigUsbMobiusHandler.loadSettings() - device is null");
		}

		// Any other reply, newer or older, raises VersionMismatchException carrying both strings.
		final String FIRMWARE_VERSION = "2.41";

		// saveSettings reuses this connection, so a successful load must come before any save. A
		// connection left open by a load without a save is closed first, and a failed load closes
		// its own.
		if (usbCommandConnection != null) {
			usbCommandConnection.connection.close();
		}
		usbCommandConnection = new UsbCommandChannel(context, device);

		final String firmwareVersion = usbCommandConnection.readFirmwareVersion();
		// A null reply means the version could not be read; the connection is closed before
		// throwing.
		if (firmwareVersion == null) {
			usbCommandConnection.connection.close();
			throw new ConfigException(
					"ConfigUsbMobiusHandler.loadSettings() - failed to load firmware version",
					(byte)0);
		}
		if (!FIRMWARE_VERSION.equals(firmwareVersion)) {
			usbCommandConnection.connection.close();
			throw new VersionMismatchException(
					FIRMWARE_VERSION, firmwareVersion);
		}
		// Fixed commands sent before the read; their replies are discarded.
		usbCommandConnection.sendHexCommand("55 53 42 43 54 6F 43 68 F0 00 00 00 80 00 10 C5 07 00 00 00 00 " +
		                                    "00 00 00 F0 02 01 02 00 00 00");

		usbCommandConnection.sendHexCommand("55 53 42 43 54 6F 43 68 10 00 00 00 80 00 10 C5 07 00 00 00 00 " +
		                                    "00 00 00 10 FF 04 00 00 00 00");
		usbCommandConnection.sendHexCommand("55 53 42 43 54 6F 43 68 10 00 00 00 80 00 10 C5 07 00 00 00 00 " +
		                                    "00 00 00 10 FF 04 00 00 00 00");

		// A 10 ms pause before the command whose reply is the settings block.
		SystemClock.sleep(10);

		// The reply to this command is the block that applySettings decodes and saveSettings sends
		// back.
		settingsData = usbCommandConnection.sendHexCommand(
				"55 53 42 43 54 6F 43 68 F0 00 00 00 80 00 10 C5 07 00 00 00 00 00 00 00 F0 02 02 02 00 00 00");

		// Only null or empty is rejected here; applySettings reads up to byte 237 and saveSettings
		// writes up to byte 239, so the block must be at least 240 bytes long.
		if (settingsData == null || settingsData.length == 0) {
			usbCommandConnection.connection.close();
			throw new ConfigException(
					"ConfigUsbMobiusHandler.loadSettings() - failed to load configuration",
					(byte)0);
		}
	}

	/**
	 * Runs on the main thread after a successful load. Pages are taken by adapter position 0 to 5
	 * and cast, so the adapter must hold these fragment types in this order. Single bytes are read
	 * with & 0xff, so 0xFF becomes 255, not -1.
	 */
	@Override
	protected final void applySettings() {
		this.generalSettings = (DateTimeSettingsFragment) adapter.getItem(0);
		this.deviceSettings = (DeviceSettingsFragment) adapter.getItem(1);
		this.channelSettings = (TimeSettingsFragment) adapter.getItem(2);
		this.secondChannelSettings =
				(TimeSettingsFragment) adapter.getItem(3);
		this.outputSettings = (DurationFragment) adapter.getItem(4);
		this.eqSettings = (SliderSettingsFragment) adapter.getItem(5);

		// The sync option comes from shared preferences, default 1, not from the block;
		// saveSettings stores it back.
		this.generalSettings.setSyncVisible(true);
		this.generalSettings.setOption(
				preferences.getInt("mobius_sync_date_time_usb", 1));

		this.generalSettings.setTimeFormat(settingsData[156] & 0xff);
		this.generalSettings.setDateFormat(settingsData[160] & 0xff);

		this.generalSettings.setYearFormat(settingsData[148] & 0xff);
		this.generalSettings.setMonthFormat(settingsData[152] & 0xff);
		this.generalSettings.setLocaleFormat(settingsData[184] & 0xff);

		this.generalSettings.setHourFormat(settingsData[4] & 0xff);
		this.generalSettings.setAmPmFormat(settingsData[8] & 0xff);
		this.generalSettings.setSecondFormat(settingsData[128] & 0xff);
		this.generalSettings.setWeekFormat(settingsData[132] & 0xff);

		// Two bytes hold one value: byte 136 is its high bit and byte 140 its low bit, so 1 and 1
		// give 3.
		this.generalSettings.setZoneFormat(
				(settingsData[140] & 0xff) + ((settingsData[136] & 0xff) << 1));

		this.generalSettings.setWeekStart(settingsData[144] & 0xff);

		this.deviceSettings.setEnabledChoice(settingsData[188] & 0xff);
		this.deviceSettings.setSecondChoice(settingsData[196] & 0xff);

		this.deviceSettings.setLevel(settingsData[192] & 0xff);

		this.deviceSettings.setChoice(settingsData[176] & 0xff);
		this.deviceSettings.setZeroOne(settingsData[180] & 0xff);

		this.deviceSettings.setPrimaryState(settingsData[164] & 0xff);
		this.deviceSettings.setActive(settingsData[168] & 0xff);

		// Four bytes decoded with the platform default charset; saveSettings writes back the first
		// four bytes of getPaddedValue().
		this.deviceSettings.setValue(new String(settingsData, 172, 4));

		this.channelSettings.setModeA(settingsData[56] & 0xff);

		this.channelSettings.setSideSelect(settingsData[28] & 0xff);

		this.channelSettings.setSideGroup(settingsData[44] & 0xff);
		this.channelSettings.setStartGroup(settingsData[40] & 0xff);
		this.channelSettings.setTrackGroup(settingsData[36] & 0xff);
		this.channelSettings.setModeGroup(settingsData[48] & 0xff);
		this.channelSettings.setStepGroup(settingsData[32] & 0xff);
		this.channelSettings.setEndGroup(settingsData[52] & 0xff);

		// Byte 12 packs two fields as repeat * 2 + limit: limit is its low bit, and repeat is 0
		// for 0-1, 1 for 2-3 and 2 for 4 and up, so 5 gives limit 1, repeat 2.
		this.channelSettings.setLimitGroup((settingsData[12] & 0xff) % 2 == 0 ? 0 : 1);
		this.channelSettings.setRepeatGroup((settingsData[12] & 0xff) < 2 ? 0 : (settingsData[12] & 0xff) < 4 ? 1 : 2);

		this.channelSettings.setDurationGroup(settingsData[16] & 0xff);
		this.channelSettings.setIntervalGroup(settingsData[20] & 0xff);

		// Little-endian 16-bit value: bytes 0x2C and 0x01 give 300, matching toTwoBytes in
		// saveSettings.
		this.channelSettings.setTime((settingsData[24] & 0xff) + ((settingsData[25] & 0xff) << 8));

		// The second channel uses the first channel's layout shifted by 48 bytes, for example 56
		// to 104 and 12 to 60.
		this.secondChannelSettings.setModeA(settingsData[104] & 0xff);

		this.secondChannelSettings.setSideSelect(settingsData[76] & 0xff);

		this.secondChannelSettings.setSideGroup(settingsData[92] & 0xff);
		this.secondChannelSettings.setStartGroup(settingsData[88] & 0xff);
		this.secondChannelSettings.setTrackGroup(settingsData[84] & 0xff);
		this.secondChannelSettings.setModeGroup(settingsData[96] & 0xff);
		this.secondChannelSettings.setStepGroup(settingsData[80] & 0xff);
		this.secondChannelSettings.setEndGroup(settingsData[100] & 0xff);

		this.secondChannelSettings.setLimitGroup((settingsData[60] & 0xff) % 2 == 0 ? 0 : 1);
		this.secondChannelSettings.setRepeatGroup((settingsData[60] & 0xff) < 2 ? 0 : (settingsData[60] & 0xff) < 4 ? 1 : 2);

		this.secondChannelSettings.setDurationGroup(settingsData[64] & 0xff);
		this.secondChannelSettings.setIntervalGroup(settingsData[68] & 0xff);

		this.secondChannelSettings.setTime((settingsData[72] & 0xff) + ((settingsData[73] & 0xff) << 8));

		this.outputSettings.setRadioAB(settingsData[124] & 0xff);
		this.outputSettings.setRadioCD(settingsData[120] & 0xff);
		this.outputSettings.setRadioEFGH(settingsData[108] & 0xff);
		this.outputSettings.setSlot(settingsData[112] & 0xff);

		// Little-endian 16-bit value at 116-117, written back by toTwoBytes.
		this.outputSettings.setDuration(((settingsData[117] & 0xff) << 8) + (settingsData[116] & 0xff));

		// Each slider is a four-byte field, and a nonzero second byte marks it negative: low byte
		// 246 with byte 237 = 0xFF gives 246 - 256 = -10.
		this.eqSettings.setFirstSlider(
				settingsData[237] == 0 ? settingsData[236] & 0xff : (settingsData[236] & 0xff) - 256);
		this.eqSettings.setSecondSlider(
				settingsData[225] == 0 ? settingsData[224] & 0xff : (settingsData[224] & 0xff) - 256);
		this.eqSettings.setThirdSlider(
				settingsData[229] == 0 ? settingsData[228] & 0xff : (settingsData[228] & 0xff) - 256);
		this.eqSettings.setFourthSlider(
				settingsData[233] == 0 ? settingsData[232] & 0xff : (settingsData[232] & 0xff) - 256);

		this.eqSettings.setFirstGroup(settingsData[220] & 0xff);
		this.eqSettings.setSecondGroup(settingsData[204] & 0xff);

		// Three words at 208, 212 and 216, each holding three 10-bit values in little-endian
		// order.
		final int[] firstSet = unpackBands(settingsData, 208);
		this.eqSettings.setFirstValues(firstSet[0], firstSet[1], firstSet[2]);
		final int[] secondSet = unpackBands(settingsData, 212);
		this.eqSettings.setSecondValues(secondSet[0], secondSet[1], secondSet[2]);
		final int[] thirdSet = unpackBands(settingsData, 216);
		this.eqSettings.setThirdValues(thirdSet[0], thirdSet[1], thirdSet[2]);

		// Byte 200 encodes both checkboxes: 1 both, 2 second only, 3 first only, 0 neither.
		this.eqSettings.setSecondCheck((settingsData[200] & 0xff) == 1 || (settingsData[200] & 0xff) == 2 ? 1 : 0);
		this.eqSettings.setFirstCheck((settingsData[200] & 0xff) == 1 || (settingsData[200] & 0xff) == 3 ? 1 : 0);
	}

	/**
	 * Runs on SaveTask's thread. It needs a prior successful load and applySettings, since it uses
	 * the open connection, settingsData and the captured fragments; a null device fails with
	 * severity 0.
	 */
	@Override
	protected final void saveSettings() throws ConfigException {

		if (device == null) {
			throw new ConfigException(
					"ConfigUsbMobiusHandler.saveSettings() - device is null",(byte)0);
		}

		// The sync choice is saved to preferences first and, when on, syncDateTime is sent on the
		// connection before the block is written.
		final int option = generalSettings.visibleRadioButton.isChecked() ? 1 : 0;
		preferences.edit().putInt("mobius_sync_date_time_usb", option).apply();
		if (option == 1) {
			usbCommandConnection.syncDateTime();
		}

		// The first four bytes of the read block are replaced with fixed values before it is sent
		// back.
		settingsData[0] = (byte) 0x90;
		settingsData[1] = (byte) 0xAB;
		settingsData[2] = (byte) 0x78;
		settingsData[3] = (byte) 0xCD;

		// Offsets mirror applySettings; each (byte) cast keeps only the low 8 bits, so 300 would
		// be stored as 44.
		this.settingsData[156] = (byte) generalSettings.getTimeFormat();
		this.settingsData[160] = (byte) generalSettings.getDateFormat();

		this.settingsData[148] = (byte) generalSettings.getYearFormat();
		this.settingsData[152] = (byte) generalSettings.getMonthFormat();
		this.settingsData[184] = (byte) generalSettings.getLocaleFormat();

		this.settingsData[4] = (byte) generalSettings.getHourFormat();
		this.settingsData[8] = (byte) generalSettings.getAmPmFormat();
		this.settingsData[128] = (byte) generalSettings.getSecondFormat();
		this.settingsData[132] = (byte) generalSettings.getWeekFormat();

		// Splits the value back into its high and low bits: 3 gives 1 and 1, 2 gives 1 and 0.
		this.settingsData[136] = (byte) (generalSettings.getZoneFormat() > 1 ? 1 : 0);
		this.settingsData[140] = (byte) (generalSettings.getZoneFormat() % 2 == 1 ? 1 : 0);

		this.settingsData[144] = (byte) generalSettings.getWeekStart();

		this.settingsData[188] = (byte) deviceSettings.getEnabledIndex();
		this.settingsData[196] = (byte) deviceSettings.getFirstIndex();
		this.settingsData[192] = (byte) deviceSettings.getLevelIndex();

		this.settingsData[176] = (byte) deviceSettings.getFlagIndex();
		this.settingsData[180] = (byte) deviceSettings.getZeroIndex();

		this.settingsData[164] = (byte) deviceSettings.getSecondaryIndex();
		this.settingsData[168] = (byte) deviceSettings.getActiveIndex();

		// getPaddedValue() must yield at least four bytes in the default charset, since exactly
		// four are copied.
		final byte[] valueBytes = deviceSettings.getPaddedValue().getBytes();
		settingsData[172] = valueBytes[0];
		settingsData[173] = valueBytes[1];
		settingsData[174] = valueBytes[2];
		settingsData[175] = valueBytes[3];

		this.settingsData[56] = (byte) channelSettings.getModeA();
		this.settingsData[28] = (byte) channelSettings.getSideSelect();
		this.settingsData[44] = (byte) channelSettings.getSideGroup();
		this.settingsData[40] = (byte) channelSettings.getStartGroup();
		this.settingsData[36] = (byte) channelSettings.getTrackGroup();
		this.settingsData[48] = (byte) channelSettings.getModeGroup();
		this.settingsData[32] = (byte) channelSettings.getStepGroup();

		this.settingsData[52] = (byte) channelSettings.getEndGroup();
		// Inverse of the decode in applySettings: repeat 2 and limit 1 store 5.
		this.settingsData[12] = (byte) (channelSettings.getRepeatGroup() * 2 + channelSettings.getLimitGroup());

		this.settingsData[16] = (byte) channelSettings.getDurationGroup();
		this.settingsData[20] = (byte) channelSettings.getIntervalGroup();

		// Minutes as little-endian bytes, so 300 stores 0x2C at 24 and 0x01 at 25.
		final byte[] timeChannelBytes = toTwoBytes(channelSettings.getTimeMinutes());
		settingsData[24] = timeChannelBytes[0];
		settingsData[25] = timeChannelBytes[1];

		// Same layout as the first channel, 48 bytes further on.
		this.settingsData[104] = (byte) secondChannelSettings.getModeA();
		this.settingsData[76] = (byte) secondChannelSettings.getSideSelect();

		this.settingsData[92] = (byte) secondChannelSettings.getSideGroup();
		this.settingsData[88] = (byte) secondChannelSettings.getStartGroup();
		this.settingsData[84] = (byte) secondChannelSettings.getTrackGroup();
		this.settingsData[96] = (byte) secondChannelSettings.getModeGroup();
		this.settingsData[80] = (byte) secondChannelSettings.getStepGroup();
		this.settingsData[100] = (byte) secondChannelSettings.getEndGroup();

		this.settingsData[60] = (byte) (secondChannelSettings.getRepeatGroup() * 2 + secondChannelSettings.getLimitGroup());
		this.settingsData[64] = (byte) secondChannelSettings.getDurationGroup();
		this.settingsData[68] = (byte) secondChannelSettings.getIntervalGroup();

		final byte[] timeSecondChannelBytes = toTwoBytes(secondChannelSettings.getTimeMinutes());
		settingsData[72] = timeSecondChannelBytes[0];
		settingsData[73] = timeSecondChannelBytes[1];

		this.settingsData[124] = (byte) outputSettings.getRadioAState();
		this.settingsData[120] = (byte) outputSettings.getRadioCState();
		this.settingsData[108] = (byte) outputSettings.getRadioEIndex();
		this.settingsData[112] = (byte) outputSettings.getSlotIndex();

		// Total minutes stored little-endian at 116-117; totals above 65535 lose their high bits.
		final byte[] durationBytes = toTwoBytes(outputSettings.getTotalMinutes());
		settingsData[116] = durationBytes[0];
		settingsData[117] = durationBytes[1];

		// Signed slider values: low byte plus sign-extension bytes.
		int signedValue = eqSettings.getFirstSlider();
		// For -10 the low byte is 246 and bytes 237-239 become 0xFF; for 20 the low byte is 20 and
		// the rest are 0, and applySettings tells the two apart through byte 237.
		settingsData[236] = (byte) (signedValue < 0 ? signedValue + 256 : signedValue);
		settingsData[239] = (byte) (signedValue < 0 ? -1 : 0);
		settingsData[238] = (byte) (signedValue < 0 ? -1 : 0);
		settingsData[237] = (byte) (signedValue < 0 ? -1 : 0);

		signedValue = eqSettings.getSecondSlider();
		settingsData[224] = (byte) (signedValue < 0 ? signedValue + 256 : signedValue);
		settingsData[227] = (byte) (signedValue < 0 ? -1 : 0);
		settingsData[226] = (byte) (signedValue < 0 ? -1 : 0);
		settingsData[225] = (byte) (signedValue < 0 ? -1 : 0);

		signedValue = eqSettings.getThirdSlider();
		settingsData[228] = (byte) (signedValue < 0 ? signedValue + 256 : signedValue);
		settingsData[231] = (byte) (signedValue < 0 ? -1 : 0);
		settingsData[230] = (byte) (signedValue < 0 ? -1 : 0);
		settingsData[229] = (byte) (signedValue < 0 ? -1 : 0);

		signedValue = eqSettings.getFourthSlider();
		settingsData[232] = (byte) (signedValue < 0 ? signedValue + 256 : signedValue);
		settingsData[235] = (byte) (signedValue < 0 ? -1 : 0);
		settingsData[234] = (byte) (signedValue < 0 ? -1 : 0);
		settingsData[233] = (byte) (signedValue < 0 ? -1 : 0);

		this.settingsData[220] = (byte) eqSettings.getFirstGroup();
		this.settingsData[204] = (byte) eqSettings.getSecondGroup();

		// packBands returns big-endian bytes, so they are stored reversed to give the
		// little-endian order unpackBands reads; for 5, 6, 7, bytes 208-211 become 05 18 70 00.
		final byte[] firstSetBytes = packBands(
				eqSettings.getFirstValue(),
				eqSettings.getSecondValue(),
				eqSettings.getThirdValue());
		settingsData[208] = firstSetBytes[3];
		settingsData[209] = firstSetBytes[2];
		settingsData[210] = firstSetBytes[1];
		settingsData[211] = firstSetBytes[0];

		final byte[] secondSetBytes = packBands(
				eqSettings.getFourthValue(),
				eqSettings.getFifthValue(),
				eqSettings.getSixthValue());
		settingsData[212] = secondSetBytes[3];
		settingsData[213] = secondSetBytes[2];
		settingsData[214] = secondSetBytes[1];
		settingsData[215] = secondSetBytes[0];

		final byte[] thirdSetBytes = packBands(
				eqSettings.getSeventhValue(),
				eqSettings.getEighthValue(),
				eqSettings.getNinthValue());
		settingsData[216] = thirdSetBytes[3];
		settingsData[217] = thirdSetBytes[2];
		settingsData[218] = thirdSetBytes[1];
		settingsData[219] = thirdSetBytes[0];

		// Encodes the checkboxes the way applySettings decodes byte 200: both 1, second only 2,
		// first only 3, neither 0.
		this.settingsData[200] = (byte) (eqSettings.firstCheckBox.isChecked() &&
		                                 eqSettings.secondCheckBox.isChecked() ? 1 :
		                                 eqSettings.secondCheckBox.isChecked() ? 2 :
		                                 eqSettings.firstCheckBox.isChecked() ? 3 : 0);

		// A fixed command precedes the block; the device's reply to the block must be non-empty
		// for the save to count.
		usbCommandConnection.sendHexCommand("55 53 42 43 54 6F 43 68 F0 00 00 00 00 00 10 C5 07 00 00 00 00 00 00 00 F0 02 03 01 00 00 00");

		final byte[] buf = usbCommandConnection.sendBytes(settingsData);

		if (buf == null || buf.length <= 0) {
			usbCommandConnection.connection.close();
			throw new ConfigException(
					"ConfigUsbMobiusHandler.saveSettings() - buf is null",(byte)0);
		}

		// Closed after success too, so a further save needs a new loadSettings to reopen the
		// connection.
		usbCommandConnection.connection.close();
	}
}
