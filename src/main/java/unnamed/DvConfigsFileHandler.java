/*
 * Loads the whole settings file into one byte buffer, pushes each 4-byte slot into a widget on six
 * pages, and on save reads the widgets back into the same slots before writing the buffer out.
 * Calls must come in order. loadSettings fills data and applySettings caches the pages from the
 * adapter, and saveSettings needs both. Slots 0–11 go to the options page, 12–14 to the toggle
 * page, 15–25 and 26–36 to the two settings pages, 37–40 to the grid page and 41–59 to the value
 * page. Each getter and its matching put must keep the same slot numbers.
 */
package unnamed;

import android.content.Context;
import android.widget.EditText;
import android.widget.RadioButton;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Mobius 2 settings, read from syscfg/DvConfigs.bin once the camera shows up as mass storage. The
 * file is a row of 4-byte little-endian signed values, one per setting, in page order and, within
 * a page, in the order of the page's public fields. Bytes past the last value are kept as read.
 */
public final class DvConfigsFileHandler extends ConfigHandler {

    /**
     * Sixty slots need at least 240 bytes; the last slot, 59, starts at byte 236.
     */
    private static final int VALUE_COUNT = 60;

    /**
     * Must be set before loadSettings. A successful save replaces it with the file returned by
     * awaitWriteAccess.
     */
    public AbstractFile storage;
    /**
     * Null until loadSettings succeeds.
     */
    private byte[] data;

    /**
     * Cached by applySettings and read back by saveSettings.
     */
    private RadioOptionsFragment optionsPage;
    private VisibilityToggleFragment togglePage;
    private RadioSettingsFragment firstSettingsPage;
    private RadioSettingsFragment secondSettingsPage;
    private ChoiceGridFragment gridPage;
    private ValueInputFragment valuePage;

    public DvConfigsFileHandler(Context context) {
        super(context);
    }

    /**
     * The byte offset is slot times four, so slot 2 reads bytes 8 to 11. Bytes 01 00 00 00 give 1
     * and FF FF FF FF give -1.
     */
    private int get(int slot) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(slot * 4);
    }

    private void put(int slot, int value) {
        // The wrapped buffer shares the array, so the value is written into data in place and
        // every other byte stays as it was.
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(slot * 4, value);
    }

    @Override
    protected final void loadSettings() throws IOException, ConfigException {
        if (storage == null) {
            throw new ConfigException("DvConfigsFileHandler.loadSettings() - file is null");
        }
        InputStream input = storage.openInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((count = input.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        input.close();
        // Shorter files are rejected before data is replaced, so a failed load keeps the earlier
        // buffer.
        if (bytes.size() < VALUE_COUNT * 4) {
            throw new ConfigException("DvConfigsFileHandler.loadSettings() - file is too short", (byte) 0);
        }
        data = bytes.toByteArray();
    }

    @Override
    protected final void applySettings() {
        // The casts need the adapter's pages in exactly this order; any other page type at an
        // index throws ClassCastException.
        optionsPage = (RadioOptionsFragment) adapter.getItem(0);
        togglePage = (VisibilityToggleFragment) adapter.getItem(1);
        firstSettingsPage = (RadioSettingsFragment) adapter.getItem(2);
        secondSettingsPage = (RadioSettingsFragment) adapter.getItem(3);
        gridPage = (ChoiceGridFragment) adapter.getItem(4);
        valuePage = (ValueInputFragment) adapter.getItem(5);

        optionsPage.selectStyle(get(0));
        optionsPage.selectSort(get(1));
        optionsPage.selectAlign(get(2));
        optionsPage.selectSpacing(get(3));
        optionsPage.selectWeight(get(4));
        optionsPage.selectShadow(get(5));
        optionsPage.selectBorder(get(6));
        optionsPage.selectFont(get(7));
        optionsPage.selectColor(get(8));
        optionsPage.selectTheme(get(9));
        optionsPage.selectIcon(get(10));
        optionsPage.selectMode(get(11));

        togglePage.selectDisplayMode(get(12));
        togglePage.selectSortOrder(get(13));
        togglePage.selectLayoutOption(get(14));

        // Eleven slots each: 15 to 25 for the first page and 26 to 36 for the second.
        applySettingsPage(firstSettingsPage, 15);
        applySettingsPage(secondSettingsPage, 26);

        gridPage.selectTypeOption(get(37));
        gridPage.selectCategory(get(38));
        gridPage.selectPriority(get(39));
        gridPage.selectFormat(get(40));

        // Slots 41 to 49 in three groups of three.
        valuePage.setFirstValues(get(41), get(42), get(43));
        valuePage.setSecondValues(get(44), get(45), get(46));
        valuePage.setThirdValues(get(47), get(48), get(49));
        valuePage.setFirstProgress(get(50));
        valuePage.setSecondProgress(get(51));
        valuePage.setThirdProgress(get(52));
        valuePage.setFourthProgress(get(53));
        valuePage.selectFirstGroupRadio(get(54));
        valuePage.selectSecondGroupRadio(get(55));
        valuePage.selectThirdGroupRadio(get(56));
        valuePage.selectFourthGroupRadio(get(57));
        valuePage.setFirstCheck(get(58));
        valuePage.setSecondCheck(get(59));
    }

    // Eleven values per page, in the order of the page's getters.
    private void applySettingsPage(RadioSettingsFragment page, int slot) {
        // With slot 26, flag reads slot 26 and wrap reads slot 36.
        page.setFlag(get(slot));
        page.setMode(get(slot + 1));
        page.setLevel(get(slot + 2));
        page.setSize(get(slot + 3));
        page.setStyle(get(slot + 4));
        page.setColor(get(slot + 5));
        page.setAlign(get(slot + 6));
        page.setShadow(get(slot + 7));
        page.setWeight(get(slot + 8));
        page.setTint(get(slot + 9));
        page.setWrap(get(slot + 10));
    }

    private void saveSettingsPage(RadioSettingsFragment page, int slot) {
        // Must keep the exact slot order of applySettingsPage, or values move to the wrong setting
        // on the next load.
        put(slot, page.getFlag());
        put(slot + 1, page.getMode());
        put(slot + 2, page.getLevel());
        put(slot + 3, page.getSize());
        put(slot + 4, page.getStyle());
        put(slot + 5, page.getColor());
        put(slot + 6, page.getAlign());
        put(slot + 7, page.getShadow());
        put(slot + 8, page.getWeight());
        put(slot + 9, page.getTint());
        put(slot + 10, page.getWrap());
    }

    private static int parse(EditText input) {
        // Integer.parseInt does not trim, so empty text, " 12" or "1.5" throw
        // NumberFormatException; "-5" parses.
        return Integer.parseInt(input.getText().toString());
    }

    @Override
    protected final void saveSettings() throws ConfigException {
        // Each public field is one option of its group; an unchecked chain gives the group's last
        // value, as the page's select method reads it.
        put(0, optionsPage.style1.isChecked() ? 0 : optionsPage.style2.isChecked() ? 1 : 2);
        put(1, optionsPage.sort1.isChecked() ? 0 : 1);
        // Reads the second button, so align2 gives 1 and anything else gives 0.
        put(2, optionsPage.align2.isChecked() ? 1 : 0);
        put(3, optionsPage.spacing1.isChecked() ? 0 : 1);
        put(4, optionsPage.weight1.isChecked() ? 0 : optionsPage.weight2.isChecked() ? 1 : 2);
        put(5, optionsPage.shadow1.isChecked() ? 0 : optionsPage.shadow2.isChecked() ? 1 : 2);
        put(6, optionsPage.border1.isChecked() ? 0 : 1);
        put(7, optionsPage.font1.isChecked() ? 0 : 1);
        put(8, optionsPage.color1.isChecked() ? 0 : 1);
        put(9, optionsPage.theme1.isChecked() ? 0 : 1);
        // Four options. If icon1 to icon3 are all unchecked, the value is 3.
        put(10, optionsPage.icon1.isChecked() ? 0 : optionsPage.icon2.isChecked() ? 1 : optionsPage.icon3.isChecked() ? 2 : 3);
        put(11, optionsPage.mode2.isChecked() ? 1 : 0);

        put(12, togglePage.firstRadio.isChecked() ? 1 : 0);
        put(13, togglePage.secondRadio.isChecked() ? 0 : togglePage.thirdRadio.isChecked() ? 1 : 2);
        put(14, togglePage.fourthRadio.isChecked() ? 0 : togglePage.fifthRadio.isChecked() ? 1 : togglePage.sixthRadio.isChecked() ? 2 : 3);

        saveSettingsPage(firstSettingsPage, 15);
        saveSettingsPage(secondSettingsPage, 26);

        put(37, gridPage.firstRadio.isChecked() ? 1 : 0);
        put(38, gridPage.secondRadio.isChecked() ? 0 : gridPage.thirdRadio.isChecked() ? 1 : 2);
        // Eight buttons give 0 to 7, or 8 if none is checked.
        put(39, firstChecked(gridPage.fourthRadio, gridPage.fifthRadio, gridPage.sixthRadio,
                gridPage.seventhRadio, gridPage.eighthRadio, gridPage.ninthRadio, gridPage.tenthRadio, gridPage.eleventhRadio));
        // The order is twelfth, fourteenth, thirteenth: fourteenthRadio gives 1 and
        // thirteenthRadio gives 2.
        put(40, gridPage.twelfthRadio.isChecked() ? 0 : gridPage.fourteenthRadio.isChecked() ? 1 : gridPage.thirteenthRadio.isChecked() ? 2 : 3);

        try {
            // If any field fails to parse, nothing is written to the file. Slots 0 to 40 and any
            // earlier fields in this block are already changed in data.
            put(41, parse(valuePage.firstInput));
            put(42, parse(valuePage.secondInput));
            put(43, parse(valuePage.thirdInput));
            put(44, parse(valuePage.fourthInput));
            put(45, parse(valuePage.fifthInput));
            put(46, parse(valuePage.sixthInput));
            put(47, parse(valuePage.seventhInput));
            put(48, parse(valuePage.eighthInput));
            put(49, parse(valuePage.ninthInput));
        } catch (NumberFormatException e) {
            throw new ConfigException("DvConfigsFileHandler.saveSettings() - " + e.getMessage(), (byte) 0);
        }
        // The bars show their value offset by 128.
        put(50, valuePage.firstSeekBar.getProgress() - 128);
        // Progress 128 stores 0 and progress 100 stores -28.
        put(51, valuePage.secondSeekBar.getProgress() - 128);
        put(52, valuePage.thirdSeekBar.getProgress() - 128);
        put(53, valuePage.fourthSeekBar.getProgress() - 128);
        // The buttons are tested in the order fourth, first, third, second, fifth, sixth, which
        // give 0 to 5. If none of them is checked, the value is 6.
        put(54, valuePage.fourthRadio.isChecked() ? 0 : valuePage.firstRadio.isChecked() ? 1 : valuePage.thirdRadio.isChecked() ? 2
                : valuePage.secondRadio.isChecked() ? 3 : valuePage.fifthRadio.isChecked() ? 4 : valuePage.sixthRadio.isChecked() ? 5 : 6);
        // Nine buttons give 0 to 8, or 9 if none is checked.
        put(55, firstChecked(valuePage.seventhRadio, valuePage.eighthRadio, valuePage.ninthRadio, valuePage.tenthRadio,
                valuePage.eleventhRadio, valuePage.twelfthRadio, valuePage.thirteenthRadio, valuePage.fourteenthRadio,
                valuePage.fifteenthRadio));
        // Four buttons give 0 to 3, or 4 if none is checked.
        put(56, firstChecked(valuePage.sixteenthRadio, valuePage.seventeenthRadio, valuePage.eighteenthRadio,
                valuePage.nineteenthRadio));
        put(57, valuePage.twentiethRadio.isChecked() ? 0 : 1);
        put(58, valuePage.firstCheck.isChecked() ? 1 : 0);
        put(59, valuePage.secondCheck.isChecked() ? 1 : 0);

        // Write access is asked as for the text settings files; the thread waits for the answer.
        AbstractFile granted = awaitWriteAccess(storage);
        // On refusal the method throws before storage or the file is touched.
        if (!accessGranted)
            throw new ConfigException("DvConfigsFileHandler.saveSettings() - access denied");
        // Later saves write to the granted file.
        storage = granted;

        try {
            OutputStream output = storage.openOutputStream();
            // The whole buffer is written, including any bytes past slot 59 that were kept from
            // the load.
            output.write(data);
            output.close();
        } catch (IOException e) {
            throw new ConfigException("DvConfigsFileHandler.saveSettings() - can not save the file");
        }
    }

    // The index of the first checked button, or the count when none is.
    private static int firstChecked(RadioButton... buttons) {
        // If buttons a and b are passed and only b is checked, the result is 1. If none of four
        // buttons is checked, it is 4.
        int n = 0;
        while (n < buttons.length && !buttons[n].isChecked()) {
            n++;
        }
        return n;
    }
}
