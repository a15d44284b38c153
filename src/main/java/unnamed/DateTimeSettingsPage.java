/*
 * A page that shows the date and time controls and, while a clock thread runs, a live device
 * clock. onCreateView binds every widget field. The setters and any outside code that uses the
 * public boxes need onCreateView to have run first, because the fields are null until then.
 * Nothing in this class starts ClockThread; once it is started and stored in clockThread, it reads
 * timeOffset every second, and onDestroyView stops it.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Date and time page of the Mobius Mini. Each setter is the inverse of what
 * ConfigUsbMobiusMiniHandler.saveSettings reads back: the clock and seconds boxes are checked for
 * value 0, the other boxes for value 1, and the option groups select option n or their last one.
 */
public class DateTimeSettingsPage extends Fragment {

    // Device clock minus phone clock in milliseconds, set by the handler after a load.
    public long timeOffset;
    /**
     * Set from outside the page; onDestroyView interrupts it and clears this field.
     */
    public ClockThread clockThread;

    /**
     * Public so code outside the page can read or set each box directly.
     */
    public CompoundButton syncDateTimeCheckBox, autoCheckBox, dstCheckBox, clockCheckBox, weekCheckBox, secondsCheckBox, leapCheckBox;
    public CompoundButton hourOption0, hourOption1, hourOption2, hourOption3;
    public CompoundButton dateOption0, dateOption1;
    public CompoundButton tempOption0, tempOption1, tempOption2, tempOption3;
    public CompoundButton sourceOption0, sourceOption1;
    /**
     * Only the setters' fallback branches reach these last options of each group.
     */
    private CompoundButton hourOption4, dateOption2, tempOption4, sourceOption2;
    /**
     * Written only inside runnables posted to the view, so only on the UI thread.
     */
    private TextView deviceTimeText;

    /**
     * Shows the device clock once a second until the page's view is destroyed.
     */
    public class ClockThread extends Thread {

        @Override
        public void run() {
            // The interrupt flag is checked here for interrupts that arrive while the thread is
            // not sleeping.
            while (!isInterrupted()) {
                final View view = getView();
                // Once the fragment has no view, the thread ends on its own even if it was never
                // interrupted.
                if (view == null) {
                    return;
                }
                // Posting moves the text update onto the UI thread. timeOffset is read when the
                // runnable runs, so a new offset shows on the next tick.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceTimeText != null) {
                            // With timeOffset 3600000, the text runs one hour ahead of the phone
                            // clock. HH gives a 24-hour hour.
                            deviceTimeText.setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() + timeOffset));
                        }
                    }
                });
                try {
                    // An interrupt during this sleep throws and clears the flag, so the catch has
                    // to return instead of looping.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; the fragment framework attaches the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_date_time_page, container, false);
        deviceTimeText = rootView.findViewById(R.id.deviceTimeText);
        syncDateTimeCheckBox = rootView.findViewById(R.id.syncDateTimeCheckBox);
        autoCheckBox = rootView.findViewById(R.id.autoCheckBox);
        dstCheckBox = rootView.findViewById(R.id.dstCheckBox);
        clockCheckBox = rootView.findViewById(R.id.clockCheckBox);
        weekCheckBox = rootView.findViewById(R.id.weekCheckBox);
        secondsCheckBox = rootView.findViewById(R.id.secondsCheckBox);
        leapCheckBox = rootView.findViewById(R.id.leapCheckBox);
        hourOption0 = rootView.findViewById(R.id.hourOption0);
        hourOption1 = rootView.findViewById(R.id.hourOption1);
        hourOption2 = rootView.findViewById(R.id.hourOption2);
        hourOption3 = rootView.findViewById(R.id.hourOption3);
        hourOption4 = rootView.findViewById(R.id.hourOption4);
        dateOption0 = rootView.findViewById(R.id.dateOption0);
        dateOption1 = rootView.findViewById(R.id.dateOption1);
        dateOption2 = rootView.findViewById(R.id.dateOption2);
        tempOption0 = rootView.findViewById(R.id.tempOption0);
        tempOption1 = rootView.findViewById(R.id.tempOption1);
        tempOption2 = rootView.findViewById(R.id.tempOption2);
        tempOption3 = rootView.findViewById(R.id.tempOption3);
        tempOption4 = rootView.findViewById(R.id.tempOption4);
        sourceOption0 = rootView.findViewById(R.id.sourceOption0);
        sourceOption1 = rootView.findViewById(R.id.sourceOption1);
        sourceOption2 = rootView.findViewById(R.id.sourceOption2);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The thread is stopped before the view goes away, so it posts no further updates to a
        // dead view.
        if (clockThread != null) {
            clockThread.interrupt();
            clockThread = null;
        }
        super.onDestroyView();
    }

    public final void setSyncMode(int mode) {
        syncDateTimeCheckBox.setChecked(mode == 1);
    }

    public final void setAutoMode(int mode) {
        autoCheckBox.setChecked(mode == 1);
    }

    public final void setDstMode(int mode) {
        dstCheckBox.setChecked(mode == 1);
    }

    /**
     * Any mode other than 0 to 3, including a negative one, checks hourOption4. For example, 7
     * checks hourOption4.
     */
    public final void setHourMode(int mode) {
        (mode == 0 ? hourOption0 : mode == 1 ? hourOption1 : mode == 2 ? hourOption2 : mode == 3 ? hourOption3 : hourOption4).setChecked(true);
    }

    /**
     * Any mode other than 0 or 1 checks dateOption2.
     */
    public final void setDateMode(int mode) {
        (mode == 0 ? dateOption0 : mode == 1 ? dateOption1 : dateOption2).setChecked(true);
    }

    /**
     * Any mode other than 0 to 3 checks tempOption4.
     */
    public final void setTempMode(int mode) {
        (mode == 0 ? tempOption0 : mode == 1 ? tempOption1 : mode == 2 ? tempOption2 : mode == 3 ? tempOption3 : tempOption4).setChecked(true);
    }

    /**
     * This box is inverted: mode 0 checks it and every other value clears it.
     */
    public final void setClockMode(int mode) {
        clockCheckBox.setChecked(mode == 0);
    }

    /**
     * Any mode other than 0 or 1 checks sourceOption2.
     */
    public final void setSourceMode(int mode) {
        (mode == 0 ? sourceOption0 : mode == 1 ? sourceOption1 : sourceOption2).setChecked(true);
    }

    public final void setWeekMode(int mode) {
        weekCheckBox.setChecked(mode == 1);
    }

    public final void setSecondsMode(int mode) {
        // This box is inverted like the clock box: only 0 checks it.
        secondsCheckBox.setChecked(mode == 0);
    }

    public final void setLeapMode(int mode) {
        leapCheckBox.setChecked(mode == 1);
    }
}
