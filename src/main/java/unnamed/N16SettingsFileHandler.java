package unnamed;

import android.content.Context;

/**
 * N16 settings file (SYSCFG.TXT starting with "{MicroDVR"). Line 0 is the
 * header carrying the firmware version, then one setting per line in the order the N16 USB
 * handler reads its block, each value in brackets, and a closing "{...}" line.
 */
public final class N16SettingsFileHandler extends SettingsFileHandler {

    private static final int LAST_LINE = 25;

    private final int[] values = new int[LAST_LINE + 1];
    private boolean isHwV3;

    /**
     * These three page references stay null until applySettings runs; fillOutputLines reads
     * through them.
     */
    private DeviceOptionsFragment mainSettings;
    private VideoOptionsFragment secondarySettings;
    private VideoSettingsFragment sliderSettings;

    public N16SettingsFileHandler(Context context) {
        super(context);
    }

    @Override
    protected final void applyLoadedLines() throws VersionMismatchException {
        // A null version, or one that doesn't start with "1.12", aborts the load before any line
        // is parsed, so values keeps what the previous load left.
        String version = findSecondBlockValue();
        if (version == null || !version.startsWith("1.12")) {
            throw new VersionMismatchException("1.12", version);
        }
        // For example, "1.12HWV3" sets the flag and plain "1.12" clears it.
        isHwV3 = version.endsWith("HWV3");
        // The loop starts at 1 so the header line is never parsed as a number.
        for (int line = 1; line <= LAST_LINE; line++) {
            values[line] = takeIntAndMarkPlaceholder(line);
        }
    }

    @Override
    protected final void applySettings() {
        // The pages are taken by adapter position and cast, so a different page order would fail
        // here with a ClassCastException.
        mainSettings = (DeviceOptionsFragment) adapter.getItem(0);
        secondarySettings = (VideoOptionsFragment) adapter.getItem(1);
        sliderSettings = (VideoSettingsFragment) adapter.getItem(2);

        // A file carries no clock, so the sync row is hidden.
        mainSettings.setSyncRowVisible(false);
        mainSettings.setSecondaryChoice(values[1]);
        mainSettings.setTertiaryChoice(values[2]);
        mainSettings.setQuaternaryChoice(values[3]);
        mainSettings.setQuinaryChoice(values[4]);
        // The USB row and the wide row below are never shown together: exactly one of them is
        // visible, depending on the HWV3 flag.
        mainSettings.setUsbRowVisible(isHwV3);
        mainSettings.setSenaryChoice(values[5]);
        mainSettings.setSeptenaryChoice(values[6]);
        mainSettings.setOctaryChoice(values[7]);
        mainSettings.setNonaryChoice(values[8]);
        mainSettings.setWideRowVisible(!isHwV3);
        // The same HWV3 shift by one as the USB block.
        mainSettings.setDenaryChoice(isHwV3 ? values[9] + 1 : values[9]);
        mainSettings.setUndenaryChoice(values[10]);

        secondarySettings.setPrimaryChoice(values[11]);
        secondarySettings.setSecondaryChoice(values[12]);
        secondarySettings.setTertiaryChoice(values[13]);
        secondarySettings.setQuaternaryChoice(values[14]);
        secondarySettings.setQuinaryChoice(values[15]);
        secondarySettings.setSenaryChoice(values[16]);
        secondarySettings.setSeptenaryChoice(values[17]);
        secondarySettings.setOctaryChoice(values[18]);
        secondarySettings.setNonaryChoice(values[19]);
        secondarySettings.setFinalChoice(values[20]);

        sliderSettings.setSeekBarOneProgress(values[21]);
        sliderSettings.setSeekBarTwoProgress(values[22]);
        sliderSettings.setSeekBarThreeProgress(values[23]);
        sliderSettings.setModeChoice(values[24]);
        sliderSettings.setGroupChoice(values[25]);
    }

    @Override
    protected final void fillOutputLines() {
        // Lines without a value, such as the header and the closing line, are copied as they are.
        for (int line = 0; line < patternLines.size(); line++) {
            fillPlaceholders(line);
        }
        // Each setting line is filled from the same page getter whose setter applySettings fed
        // from that line, so an unchanged page writes its loaded values back.
        fillPlaceholders(1, mainSettings.getSecondaryChoice());
        fillPlaceholders(2, mainSettings.getTertiaryChoice());
        fillPlaceholders(3, mainSettings.getQuaternaryChoice());
        fillPlaceholders(4, mainSettings.getQuinaryChoice());
        fillPlaceholders(5, mainSettings.getSenaryChoice());
        fillPlaceholders(6, mainSettings.getSeptenaryChoice());
        fillPlaceholders(7, mainSettings.getOctaryChoice());
        fillPlaceholders(8, mainSettings.getNonaryChoice());
        // This reverses the +1 applied in applySettings; without it, every save on HWV3 hardware
        // would raise this value by one.
        fillPlaceholders(9, isHwV3 ? mainSettings.getDenaryChoice() - 1 : mainSettings.getDenaryChoice());
        fillPlaceholders(10, mainSettings.getUndenaryChoice());

        fillPlaceholders(11, secondarySettings.getPrimaryChoice());
        fillPlaceholders(12, secondarySettings.getSecondaryChoice());
        fillPlaceholders(13, secondarySettings.getTertiaryChoice());
        fillPlaceholders(14, secondarySettings.getQuaternaryChoice());
        fillPlaceholders(15, secondarySettings.getQuinaryChoice());
        fillPlaceholders(16, secondarySettings.getSenaryChoice());
        fillPlaceholders(17, secondarySettings.getSeptenaryChoice());
        fillPlaceholders(18, secondarySettings.getOctaryChoice());
        fillPlaceholders(19, secondarySettings.getNonaryChoice());
        fillPlaceholders(20, secondarySettings.getFinalChoice());

        fillPlaceholders(21, sliderSettings.seekBarOne.getProgress());
        fillPlaceholders(22, sliderSettings.seekBarTwo.getProgress());
        fillPlaceholders(23, sliderSettings.seekBarThree.getProgress());
        fillPlaceholders(24, sliderSettings.getModeChoice());
        fillPlaceholders(25, sliderSettings.getGroupChoice());
    }
}
