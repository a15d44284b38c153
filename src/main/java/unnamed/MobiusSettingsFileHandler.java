/*
 * Parses the settings file's text lines into values, a four-character text and three bands of
 * three numbers, and marks each parsed spot with a placeholder in the shared static patternLines.
 * applySettings passes these numbers to six pages, and fillOutputLines reads the pages back into
 * the same lines. Calls must come in order: applyLoadedLines, then applySettings, then
 * fillOutputLines, because the pages are cached only in applySettings. Each setting is tied to a
 * line number, and the apply and fill code must use the same numbers.
 */
package unnamed;

import android.content.Context;

/**
 * Mobius settings file (SYSCFG.TXT starting with "{TLCAM"). Line 0 is the header carrying the
 * firmware version, then one setting per line in the order the USB handler reads the block, each
 * value in brackets, and a closing "{...}" line. The values are the same numbers the USB block
 * holds; the clock mode and the repeat/limit pair stay packed as one value each.
 */
public final class MobiusSettingsFileHandler extends SettingsFileHandler {

	/**
	 * Compared with the version that findSecondBlockValue returns from the header; any other
	 * version is rejected before any line is parsed.
	 */
	private static final String FIRMWARE_VERSION = "2.41";
	// Line of the four-character file name prefix, the only text value.
	private static final int VALUE_LINE = 19;
	// Lines 55 to 57 hold three values each.
	private static final int FIRST_BANDS_LINE = 55;
	private static final int LAST_LINE = 58;

	/**
	 * Indexed by line number, so slot 0, the text line and the band lines stay unused.
	 */
	private final int[] values = new int[LAST_LINE + 1];
	private final int[][] bands = new int[3][];
	private String value;

	/**
	 * Cached by applySettings for fillOutputLines.
	 */
	private DateTimeSettingsFragment generalSettings;
	private DeviceSettingsFragment deviceSettings;
	private TimeSettingsFragment channelSettings;
	private TimeSettingsFragment secondChannelSettings;
	private DurationFragment outputSettings;
	private SliderSettingsFragment eqSettings;

	public MobiusSettingsFileHandler(Context context) {
		super(context);
	}

	// Takes the bracketed text of a line and leaves "$0" in its place.
	private static String takeTextAndMarkPlaceholder(int index) {
		String pattern = patternLines.get(index);
		int posStart = pattern.indexOf('[') + 1;
		int posEnd = pattern.indexOf(']', posStart);
		// For a line "Name[ABCD]", the stored pattern becomes "Name[$0]" and "ABCD" is returned.
		patternLines.set(index, pattern.substring(0, posStart) + "$0" + pattern.substring(posEnd));
		return pattern.substring(posStart, posEnd);
	}

	@Override
	protected final void applyLoadedLines() throws VersionMismatchException {
		String version = findSecondBlockValue();
		if (!FIRMWARE_VERSION.equals(version)) {
			throw new VersionMismatchException(FIRMWARE_VERSION, version);
		}
		// Each line goes to exactly one of the three stores, depending on its number.
		for (int line = 1; line <= LAST_LINE; line++) {
			if (line == VALUE_LINE) {
				value = takeTextAndMarkPlaceholder(line);
			} else if (line >= FIRST_BANDS_LINE && line < FIRST_BANDS_LINE + 3) {
				bands[line - FIRST_BANDS_LINE] = takeThreeIntsAt(line);
			} else {
				values[line] = takeIntAndMarkPlaceholder(line);
			}
		}
	}

	@Override
	protected final void applySettings() {
		generalSettings = (DateTimeSettingsFragment) adapter.getItem(0);
		deviceSettings = (DeviceSettingsFragment) adapter.getItem(1);
		channelSettings = (TimeSettingsFragment) adapter.getItem(2);
		secondChannelSettings = (TimeSettingsFragment) adapter.getItem(3);
		outputSettings = (DurationFragment) adapter.getItem(4);
		eqSettings = (SliderSettingsFragment) adapter.getItem(5);

		// A file carries no clock, so the sync choice is hidden.
		generalSettings.setSyncVisible(false);
		generalSettings.setTimeFormat(values[1]);
		generalSettings.setDateFormat(values[2]);
		generalSettings.setYearFormat(values[3]);
		generalSettings.setMonthFormat(values[4]);
		generalSettings.setLocaleFormat(values[5]);
		generalSettings.setHourFormat(values[6]);
		generalSettings.setAmPmFormat(values[7]);
		generalSettings.setSecondFormat(values[8]);
		generalSettings.setWeekFormat(values[9]);
		generalSettings.setZoneFormat(values[10]);
		generalSettings.setWeekStart(values[11]);

		deviceSettings.setEnabledChoice(values[12]);
		deviceSettings.setSecondChoice(values[13]);
		deviceSettings.setLevel(values[14]);
		deviceSettings.setChoice(values[15]);
		deviceSettings.setZeroOne(values[16]);
		deviceSettings.setPrimaryState(values[17]);
		deviceSettings.setActive(values[18]);
		deviceSettings.setValue(value);

		applyChannel(channelSettings, 20);
		applyChannel(secondChannelSettings, 32);

		outputSettings.setRadioAB(values[44]);
		outputSettings.setRadioCD(values[45]);
		outputSettings.setRadioEFGH(values[46]);
		outputSettings.setSlot(values[47]);
		outputSettings.setDuration(values[48]);

		eqSettings.setFirstSlider(values[49]);
		eqSettings.setSecondSlider(values[50]);
		eqSettings.setThirdSlider(values[51]);
		eqSettings.setFourthSlider(values[52]);
		eqSettings.setFirstGroup(values[53]);
		eqSettings.setSecondGroup(values[54]);
		eqSettings.setFirstValues(bands[0][0], bands[0][1], bands[0][2]);
		eqSettings.setSecondValues(bands[1][0], bands[1][1], bands[1][2]);
		eqSettings.setThirdValues(bands[2][0], bands[2][1], bands[2][2]);
		// Same packing as block byte 200: 1 both, 2 second only, 3 first only, 0 none.
		eqSettings.setSecondCheck(values[58] == 1 || values[58] == 2 ? 1 : 0);
		// For example, a value of 3 checks only the first box, and a value of 1 checks both.
		eqSettings.setFirstCheck(values[58] == 1 || values[58] == 3 ? 1 : 0);
	}

	// Twelve lines per channel, in the USB read order.
	private void applyChannel(TimeSettingsFragment channel, int line) {
		channel.setModeA(values[line]);
		channel.setSideSelect(values[line + 1]);
		channel.setSideGroup(values[line + 2]);
		channel.setStartGroup(values[line + 3]);
		channel.setTrackGroup(values[line + 4]);
		channel.setModeGroup(values[line + 5]);
		channel.setStepGroup(values[line + 6]);
		channel.setEndGroup(values[line + 7]);
		// The low bit is the limit, and half the value, capped at 2, is the repeat. A value of 5
		// gives limit 1 and repeat 2, and fillChannel packs it back as 2 * 2 + 1 = 5.
		channel.setLimitGroup(values[line + 8] % 2 == 0 ? 0 : 1);
		channel.setRepeatGroup(values[line + 8] < 2 ? 0 : values[line + 8] < 4 ? 1 : 2);
		channel.setDurationGroup(values[line + 9]);
		channel.setIntervalGroup(values[line + 10]);
		// Read back through getTimeMinutes in fillChannel.
		channel.setTime(values[line + 11]);
	}

	private static void fillChannel(TimeSettingsFragment channel, int line) {
		// Must keep the same line offsets as applyChannel.
		fillPlaceholders(line, channel.getModeA());
		fillPlaceholders(line + 1, channel.getSideSelect());
		fillPlaceholders(line + 2, channel.getSideGroup());
		fillPlaceholders(line + 3, channel.getStartGroup());
		fillPlaceholders(line + 4, channel.getTrackGroup());
		fillPlaceholders(line + 5, channel.getModeGroup());
		fillPlaceholders(line + 6, channel.getStepGroup());
		fillPlaceholders(line + 7, channel.getEndGroup());
		fillPlaceholders(line + 8, channel.getRepeatGroup() * 2 + channel.getLimitGroup());
		fillPlaceholders(line + 9, channel.getDurationGroup());
		fillPlaceholders(line + 10, channel.getIntervalGroup());
		fillPlaceholders(line + 11, channel.getTimeMinutes());
	}

	@Override
	protected final void fillOutputLines() {
		// Lines without a value, such as the header and the closing line, are copied as they are.
		for (int line = 0; line < patternLines.size(); line++) {
			fillPlaceholders(line);
		}
		// The calls from here on fill each setting's line with the value read from its page.
		fillPlaceholders(1, generalSettings.getTimeFormat());
		fillPlaceholders(2, generalSettings.getDateFormat());
		fillPlaceholders(3, generalSettings.getYearFormat());
		fillPlaceholders(4, generalSettings.getMonthFormat());
		fillPlaceholders(5, generalSettings.getLocaleFormat());
		fillPlaceholders(6, generalSettings.getHourFormat());
		fillPlaceholders(7, generalSettings.getAmPmFormat());
		fillPlaceholders(8, generalSettings.getSecondFormat());
		fillPlaceholders(9, generalSettings.getWeekFormat());
		fillPlaceholders(10, generalSettings.getZoneFormat());
		fillPlaceholders(11, generalSettings.getWeekStart());

		fillPlaceholders(12, deviceSettings.getEnabledIndex());
		fillPlaceholders(13, deviceSettings.getFirstIndex());
		fillPlaceholders(14, deviceSettings.getLevelIndex());
		fillPlaceholders(15, deviceSettings.getFlagIndex());
		fillPlaceholders(16, deviceSettings.getZeroIndex());
		fillPlaceholders(17, deviceSettings.getSecondaryIndex());
		fillPlaceholders(18, deviceSettings.getActiveIndex());
		// getPaddedValue returns at least four characters, so the cut cannot fail. "7" becomes
		// "7000" and "ABCDEF" becomes "ABCD".
		fillPlaceholder(VALUE_LINE, deviceSettings.getPaddedValue().substring(0, 4));

		fillChannel(channelSettings, 20);
		fillChannel(secondChannelSettings, 32);

		fillPlaceholders(44, outputSettings.getRadioAState());
		fillPlaceholders(45, outputSettings.getRadioCState());
		fillPlaceholders(46, outputSettings.getRadioEIndex());
		fillPlaceholders(47, outputSettings.getSlotIndex());
		fillPlaceholders(48, outputSettings.getTotalMinutes());

		fillPlaceholders(49, eqSettings.getFirstSlider());
		fillPlaceholders(50, eqSettings.getSecondSlider());
		fillPlaceholders(51, eqSettings.getThirdSlider());
		fillPlaceholders(52, eqSettings.getFourthSlider());
		fillPlaceholders(53, eqSettings.getFirstGroup());
		fillPlaceholders(54, eqSettings.getSecondGroup());
		// Each band line takes three values, in the order setFirstValues, setSecondValues and
		// setThirdValues received them.
		fillPlaceholders(55, eqSettings.getFirstValue(), eqSettings.getSecondValue(), eqSettings.getThirdValue());
		fillPlaceholders(56, eqSettings.getFourthValue(), eqSettings.getFifthValue(), eqSettings.getSixthValue());
		fillPlaceholders(57, eqSettings.getSeventhValue(), eqSettings.getEighthValue(), eqSettings.getNinthValue());
		// Packs the two boxes into the codes that applySettings decodes: both 1, second only 2,
		// first only 3, none 0.
		fillPlaceholders(58, eqSettings.firstCheckBox.isChecked() && eqSettings.secondCheckBox.isChecked() ? 1
				: eqSettings.secondCheckBox.isChecked() ? 2 : eqSettings.firstCheckBox.isChecked() ? 3 : 0);
	}
}
