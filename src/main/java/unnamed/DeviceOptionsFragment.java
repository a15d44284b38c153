/*
 * Binds the device settings layout to radio-button pairs and groups, and exposes each group as an
 * int through a setter that checks one button and, for most groups, a getter that reads back which
 * button is checked. Every view field is assigned in onCreateView and stays null until then, so
 * callers must wait for it before using any setter or getter. A listener shared by both tertiary
 * buttons enables or disables tertiaryRow from tertiaryRadio0's state. The visibility of the sync
 * date/time row and the USB charging row is copied into a static Bundle in onPause and reapplied
 * by the next onCreateView, so it carries across instances of this fragment.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class DeviceOptionsFragment extends Fragment {
    private View syncDateTimeRow;
    private RadioButton primaryRadio0;
    /**
     * Only tertiaryToggleListener touches this row, and it enables or disables it; nothing here
     * hides it.
     */
    private View tertiaryRow;
    /**
     * primaryRadio1 is the only public button field; like the others, it is assigned only in
     * onCreateView.
     */
    public RadioButton primaryRadio1;
    private RadioButton secondaryRadio0;
    private RadioButton secondaryRadio1;
    private RadioButton tertiaryRadio0;
    private RadioButton tertiaryRadio1;
    private RadioButton quaternaryRadio0;
    private RadioButton quaternaryRadio1;
    private RadioButton quinaryRadio0;
    private RadioButton quinaryRadio1;
    private RadioButton quinaryRadio2;
    private RadioButton quinaryRadio3;
    private View usbChargingRow;
    private RadioButton senaryRadio0;
    private RadioButton senaryRadio1;
    private RadioButton septenaryRadio0;
    private RadioButton septenaryRadio1;
    private RadioButton octaryRadio0;
    private RadioButton octaryRadio1;
    private RadioButton nonaryRadio0;
    private RadioButton nonaryRadio1;
    private RadioButton nonaryRadio2;
    private RadioButton nonaryRadio3;
    private RadioButton denaryRadio0;
    private RadioButton denaryRadio1;
    private RadioButton denaryRadio2;
    private RadioButton undenaryRadio0;
    private RadioButton undenaryRadio1;

    /**
     * Attached to both tertiary buttons, so it runs when either one changes state, including
     * changes made by setTertiaryChoice.
     */
    private final CompoundButton.OnCheckedChangeListener tertiaryToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reads tertiaryRadio0 rather than isChecked, so the result is the same whichever
            // button fired: the row is enabled exactly when tertiaryRadio0 is checked, which
            // getTertiaryChoice reports as 1.
            UiUtils.setEnabledRecursive(tertiaryRow, tertiaryRadio0.isChecked());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View root = inflater.inflate(R.layout.fragment_device_settings, container, false);

        syncDateTimeRow = root.findViewById(R.id.sync_date_time_row);
        primaryRadio1 = root.findViewById(R.id.time_format_choice_primary_1);
        primaryRadio0 = root.findViewById(R.id.time_format_choice_primary_0);
        secondaryRadio1 = root.findViewById(R.id.time_format_choice_secondary_1);
        secondaryRadio0 = root.findViewById(R.id.time_format_choice_secondary_0);
        tertiaryRow = root.findViewById(R.id.time_format_choice_tertiary_row);
        tertiaryRadio0 = root.findViewById(R.id.time_format_choice_tertiary_0);
        tertiaryRadio1 = root.findViewById(R.id.time_format_choice_tertiary_1);
        quaternaryRadio1 = root.findViewById(R.id.frequency_choice_quaternary_1);
        quaternaryRadio0 = root.findViewById(R.id.frequency_choice_quaternary_0);
        quinaryRadio0 = root.findViewById(R.id.lcd_brightness_choice_quinary_0);
        quinaryRadio1 = root.findViewById(R.id.lcd_brightness_choice_quinary_1);
        quinaryRadio2 = root.findViewById(R.id.lcd_brightness_choice_quinary_2);
        quinaryRadio3 = root.findViewById(R.id.lcd_brightness_choice_quinary_3);
        usbChargingRow = root.findViewById(R.id.usb_data_port_charging_row);
        senaryRadio1 = root.findViewById(R.id.usb_port_functionality_senary_1);
        senaryRadio0 = root.findViewById(R.id.usb_port_functionality_senary_0);
        septenaryRadio1 = root.findViewById(R.id.on_dock_mode_septenary_1);
        septenaryRadio0 = root.findViewById(R.id.on_dock_mode_septenary_0);
        octaryRadio1 = root.findViewById(R.id.on_dock_multi_camera_mode_octary_1);
        octaryRadio0 = root.findViewById(R.id.on_dock_multi_camera_mode_octary_0);
        nonaryRadio0 = root.findViewById(R.id.auto_shutdown_delay_choice_nonary_0);
        nonaryRadio1 = root.findViewById(R.id.auto_shutdown_delay_choice_nonary_1);
        nonaryRadio2 = root.findViewById(R.id.auto_shutdown_delay_choice_nonary_2);
        nonaryRadio3 = root.findViewById(R.id.auto_shutdown_delay_choice_nonary_3);
        denaryRadio0 = root.findViewById(R.id.wide_format_choice_denary_0);
        denaryRadio1 = root.findViewById(R.id.wide_format_choice_denary_1);
        denaryRadio2 = root.findViewById(R.id.wide_format_choice_denary_2);
        undenaryRadio1 = root.findViewById(R.id.gcp_notifications_choice_undenary_1);
        undenaryRadio0 = root.findViewById(R.id.gcp_notifications_choice_undenary_0);

        // Registering on both buttons keeps the row in step whichever one the user or
        // setTertiaryChoice checks. Setting a listener does not invoke it, so tertiaryRow keeps
        // its layout enabled state until a tertiary button changes.
        tertiaryRadio0.setOnCheckedChangeListener(tertiaryToggleListener);
        tertiaryRadio1.setOnCheckedChangeListener(tertiaryToggleListener);

        // savedState stays null until onPause has run once, so a first view keeps the visibility
        // set in the layout.
        if(savedState != null) {
            // Both keys are always present, because savedState is private and only onPause assigns
            // it, writing both keys each time.
            syncDateTimeRow.setVisibility(savedState.getBoolean("syncDateTime") ? View.VISIBLE : View.GONE);
            usbChargingRow.setVisibility(savedState.getBoolean("usbDataPortCharging") ? View.VISIBLE : View.GONE);
        }

        return root;
    }

    /**
     * Any nonzero value, including negatives, checks primaryRadio1; only 0 checks primaryRadio0.
     */
    public void setPrimaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = primaryRadio0;
        else
            selection = primaryRadio1;
        selection.setChecked(true);
    }

    public void setSecondaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = secondaryRadio0;
        else
            selection = secondaryRadio1;
        selection.setChecked(true);
    }

    /**
     * Returns 1 only when secondaryRadio1 is checked, so a pair with neither button checked reads
     * as 0.
     */
    public int getSecondaryChoice() {
        if(secondaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    /**
     * The mapping is reversed relative to the other pairs: 0 checks tertiaryRadio1 and any other
     * value checks tertiaryRadio0. getTertiaryChoice applies the same reversal, so
     * setTertiaryChoice(1) reads back as 1 and, through the listener, enables tertiaryRow.
     */
    public void setTertiaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = tertiaryRadio1;
        else
            selection = tertiaryRadio0;
        selection.setChecked(true);
    }

    public int getTertiaryChoice() {
        if(tertiaryRadio0.isChecked())
            return 1;
        else
            return 0;
    }

    /**
     * Nonzero values check quaternaryRadio1, which getQuaternaryChoice reports as 1.
     */
    public void setQuaternaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = quaternaryRadio0;
        else
            selection = quaternaryRadio1;
        selection.setChecked(true);
    }

    /**
     * GONE frees the row's space in the layout. onPause records this state.
     */
    public void setSyncRowVisible(boolean visible) {
        syncDateTimeRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getQuaternaryChoice() {
        if(quaternaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    /**
     * Values 0, 1 and 2 pick their own button; 3 and every other value, including negatives, fall
     * to quinaryRadio3.
     */
    public void setQuinaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = quinaryRadio0;
        else if(value == 1)
            selection = quinaryRadio1;
        else if(value == 2)
            selection = quinaryRadio2;
        else
            selection = quinaryRadio3;
        selection.setChecked(true);
    }

    /**
     * Same GONE handling as setSyncRowVisible; onPause records this row under the key
     * usbDataPortCharging.
     */
    public void setUsbRowVisible(boolean visible) {
        usbChargingRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks buttons 0 to 2 in order and returns 3 when none of them is checked, so an unchecked
     * group reads the same as quinaryRadio3.
     */
    public int getQuinaryChoice() {
        if(quinaryRadio0.isChecked())
            return 0;
        else if(quinaryRadio1.isChecked())
            return 1;
        else if(quinaryRadio2.isChecked())
            return 2;
        else
            return 3;
    }

    /**
     * Static, so the saved visibility belongs to the class rather than to one instance and
     * outlives the view it was read from. It is separate from the savedInstanceState Bundle the
     * framework passes in.
     */
    private static Bundle savedState;

    /**
     * Captures row visibility before the base class saves. The next onCreateView restores it from
     * these keys.
     */
    @Override
    public void onPause() {
        // A fresh Bundle replaces the previous save outright. Both rows are read here, so
        // onCreateView must have run before the fragment pauses.
        savedState = new Bundle();
        savedState.putBoolean("syncDateTime", syncDateTimeRow.getVisibility() == View.VISIBLE);
        savedState.putBoolean("usbDataPortCharging", usbChargingRow.getVisibility() == View.VISIBLE);
        super.onPause();
    }

    public void setSenaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = senaryRadio0;
        else
            selection = senaryRadio1;
        selection.setChecked(true);
    }

    /**
     * Hides or shows only the denaryRadio0 button; denaryRadio1 and denaryRadio2 keep their
     * visibility, and onPause does not record this state.
     */
    public void setWideRowVisible(boolean visible) {
        denaryRadio0.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getSenaryChoice() {
        if(senaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    public void setSeptenaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = septenaryRadio0;
        else
            selection = septenaryRadio1;
        selection.setChecked(true);
    }

    public int getSeptenaryChoice() {
        if(septenaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    public void setOctaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = octaryRadio0;
        else
            selection = octaryRadio1;
        selection.setChecked(true);
    }

    public int getOctaryChoice() {
        if(octaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    /**
     * Same fall-through as setQuinaryChoice: 3 and every value outside 0 to 2 check nonaryRadio3.
     */
    public void setNonaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = nonaryRadio0;
        else if(value == 1)
            selection = nonaryRadio1;
        else if(value == 2)
            selection = nonaryRadio2;
        else
            selection = nonaryRadio3;
        selection.setChecked(true);
    }

    public int getNonaryChoice() {
        if(nonaryRadio0.isChecked())
            return 0;
        else if(nonaryRadio1.isChecked())
            return 1;
        else if(nonaryRadio2.isChecked())
            return 2;
        else
            return 3;
    }

    /**
     * Three-way group: 0 and 1 pick their buttons and every other value checks denaryRadio2.
     * getDenaryChoice also returns 2 when neither of the first two is checked.
     */
    public void setDenaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = denaryRadio0;
        else if(value == 1)
            selection = denaryRadio1;
        else
            selection = denaryRadio2;
        selection.setChecked(true);
    }

    public int getDenaryChoice() {
        if(denaryRadio0.isChecked())
            return 0;
        else if(denaryRadio1.isChecked())
            return 1;
        else
            return 2;
    }

    /**
     * Any nonzero value checks undenaryRadio1, which getUndenaryChoice reports as 1.
     */
    public void setUndenaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = undenaryRadio0;
        else
            selection = undenaryRadio1;
        selection.setChecked(true);
    }

    public int getUndenaryChoice() {
        if(undenaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }
}
