/*
 * Maps small integer codes to and from groups of radio buttons on a date and time settings screen,
 * with one setter and usually one getter per group, so callers can load a configuration into the
 * view and read the user's choices back as codes. Every setter and getter dereferences view fields
 * that onCreateView fills, so none of them can run before the view exists. Zone buttons three and
 * four drive the enabled state of the date and time container through a shared listener. The sync
 * container's visibility is kept in a static Bundle that onPause writes and onCreateView reads
 * back.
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

public class DateTimeSettingsFragment extends Fragment
{

    /**
     * Shared by every instance of this fragment and kept after a view is destroyed, so a recreated
     * fragment inherits the last saved sync visibility. It stays null until the first onPause, and
     * until then onCreateView leaves the visibility the layout gives.
     */
    private static Bundle savedState;

    /**
     * Enabled or disabled as a whole by zoneChangeListener, and looked up in onCreateView before
     * that listener is attached.
     */
    private View dateTimeContainer;

    /**
     * Its visibility is the only state saved across views, under the key syncDateTime.
     */
    private View syncContainer;

    /**
     * Public, unlike the other buttons, and setOption checks it for any nonzero code.
     */
    public RadioButton visibleRadioButton;

    private RadioButton hiddenRadioButton;

    private RadioButton timeOneRadioButton;

    private RadioButton timeTwoRadioButton;

    private RadioButton timeThreeRadioButton;

    private RadioButton dateOneRadioButton;

    private RadioButton dateTwoRadioButton;

    private RadioButton monthOneRadioButton;

    private RadioButton monthTwoRadioButton;

    private RadioButton hourOneRadioButton;

    private RadioButton hourTwoRadioButton;

    private RadioButton amPmOneRadioButton;

    private RadioButton amPmTwoRadioButton;

    private RadioButton secondOneRadioButton;

    private RadioButton secondTwoRadioButton;

    private RadioButton secondThreeRadioButton;

    private RadioButton yearOneRadioButton;

    private RadioButton yearTwoRadioButton;

    private RadioButton yearThreeRadioButton;

    private RadioButton zoneOneRadioButton;

    private RadioButton zoneTwoRadioButton;

    private RadioButton zoneThreeRadioButton;

    private RadioButton zoneFourRadioButton;

    private RadioButton weekOneRadioButton;

    private RadioButton weekTwoRadioButton;

    private RadioButton weekStartOneRadioButton;

    private RadioButton weekStartTwoRadioButton;

    private RadioButton weekStartThreeRadioButton;

    private RadioButton weekStartFourRadioButton;

    private RadioButton localeOneRadioButton;

    private RadioButton localeTwoRadioButton;

    private RadioButton localeThreeRadioButton;

    private RadioButton localeFourRadioButton;

    private RadioButton localeFiveRadioButton;

    /**
     * Attached only to zone buttons three and four, so it runs when either of them changes its
     * checked state. It ignores which button fired and the flag it got, and recomputes from both
     * buttons, so the container ends up enabled exactly while one of the two is checked. It does
     * not run while the view is built, so the container starts in whatever state the layout gives
     * it.
     */
    private final CompoundButton.OnCheckedChangeListener zoneChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean b)
        {
            UiUtils.setEnabledRecursive(dateTimeContainer, zoneThreeRadioButton.isChecked() || zoneFourRadioButton.isChecked());
        }
    };

    public DateTimeSettingsFragment()
    {
    }

    /**
     * Code 0 checks the hidden button and every other code checks the visible one, so for example
     * 5 gives visible. No getter reads this group back.
     */
    public void setOption(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = hiddenRadioButton;
        }
        else
        {
            radioButton = visibleRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * 0 selects the first time button, 1 the second, and any other value, negatives included, the
     * third.
     */
    public void setTimeFormat(final int n)
    {
        RadioButton radioButton;
        if (n != 0)
        {
            if (n != 1)
            {
                radioButton = timeThreeRadioButton;
            }
            else
            {
                radioButton = timeTwoRadioButton;
            }
        }
        else
        {
            radioButton = timeOneRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 2 whenever neither of the first two is checked, so a group with nothing selected
     * also reads as 2.
     */
    public int getTimeFormat()
    {
        int n3;
        if (timeOneRadioButton.isChecked())
        {
            n3 = 0;
        }
        else if (timeTwoRadioButton.isChecked())
        {
            n3 = 1;
        }
        else
        {
            n3 = 2;
        }
        return n3;
    }

    /**
     * 0 selects the first date button and any other value the second.
     */
    public void setDateFormat(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = dateOneRadioButton;
        }
        else
        {
            radioButton = dateTwoRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 1 unless the first date button is checked.
     */
    public int getDateFormat()
    {
        int n;
        if (dateOneRadioButton.isChecked())
        {
            n = 0;
        }
        else
        {
            n = 1;
        }
        return n;
    }

    /**
     * The order runs against the field names: 0 checks monthTwoRadioButton and any other code
     * checks monthOneRadioButton.
     */
    public void setMonthFormat(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = monthTwoRadioButton;
        }
        else
        {
            radioButton = monthOneRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden sync container also takes no layout space.
     * onPause carries this state to the next view.
     */
    public void setSyncVisible(final boolean visible)
    {
        int visibility;
        if (visible)
        {
            visibility = View.VISIBLE;
        }
        else
        {
            visibility = View.GONE;
        }
        syncContainer.setVisibility(visibility);
    }

    /**
     * Reads back with the same reversed mapping, so setMonthFormat(0) followed by this returns 0,
     * and a group with nothing checked also reads as 0.
     */
    public int getMonthFormat()
    {
        int n;
        if (monthOneRadioButton.isChecked())
        {
            n = 1;
        }
        else
        {
            n = 0;
        }
        return n;
    }

    /**
     * 0 selects the first hour button and any other value the second.
     */
    public void setHourFormat(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = hourOneRadioButton;
        }
        else
        {
            radioButton = hourTwoRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 1 unless the first hour button is checked.
     */
    public int getHourFormat()
    {
        int n;
        if (hourOneRadioButton.isChecked())
        {
            n = 0;
        }
        else
        {
            n = 1;
        }
        return n;
    }

    /**
     * Replaces the static Bundle with a fresh one each time, so it only ever holds the latest
     * syncDateTime flag. The flag is true only for VISIBLE, so INVISIBLE and GONE both save false,
     * which onCreateView then restores as GONE.
     */
    @Override
    public void onPause()
    {
        savedState = new Bundle();
        savedState.putBoolean("syncDateTime", syncContainer.getVisibility() == View.VISIBLE);
        super.onPause();
    }

    /**
     * Reversed like the month pair: 0 checks amPmTwoRadioButton and any other code checks
     * amPmOneRadioButton.
     */
    public void setAmPmFormat(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = amPmTwoRadioButton;
        }
        else
        {
            radioButton = amPmOneRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 1 only when amPmOneRadioButton is checked, so a round trip of 0 or 1 gives back the
     * same code.
     */
    public int getAmPmFormat()
    {
        int n;
        if (amPmOneRadioButton.isChecked())
        {
            n = 1;
        }
        else
        {
            n = 0;
        }
        return n;
    }

    /**
     * Follows the same three-way rule as setTimeFormat: 0 and 1 pick the first two second buttons,
     * and anything else picks the third.
     */
    public void setSecondFormat(final int n)
    {
        RadioButton radioButton;
        if (n != 0)
        {
            if (n != 1)
            {
                radioButton = secondThreeRadioButton;
            }
            else
            {
                radioButton = secondTwoRadioButton;
            }
        }
        else
        {
            radioButton = secondOneRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 2 when neither of the first two second buttons is checked.
     */
    public int getSecondFormat()
    {
        int n3;
        if (secondOneRadioButton.isChecked())
        {
            n3 = 0;
        }
        else if (secondTwoRadioButton.isChecked())
        {
            n3 = 1;
        }
        else
        {
            n3 = 2;
        }
        return n3;
    }

    /**
     * 0 and 1 select the first two year buttons and any other value the third, so for example 7
     * checks yearThreeRadioButton.
     */
    public void setYearFormat(final int n)
    {
        RadioButton radioButton;
        if (n != 0)
        {
            if (n != 1)
            {
                radioButton = yearThreeRadioButton;
            }
            else
            {
                radioButton = yearTwoRadioButton;
            }
        }
        else
        {
            radioButton = yearOneRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Falls through to 2 when neither of the first two year buttons is checked.
     */
    public int getYearFormat()
    {
        int n3;
        if (yearOneRadioButton.isChecked())
        {
            n3 = 0;
        }
        else if (yearTwoRadioButton.isChecked())
        {
            n3 = 1;
        }
        else
        {
            n3 = 2;
        }
        return n3;
    }

    /**
     * 0 to 2 pick the first three zone buttons, and any other value picks the fourth. Selecting
     * the third or fourth enables dateTimeContainer through zoneChangeListener. Selecting
     * the first or second disables it only once the third or fourth reports being unchecked.
     */
    public void setZoneFormat(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = zoneOneRadioButton;
        }
        else if (n == 1)
        {
            radioButton = zoneTwoRadioButton;
        }
        else if (n == 2)
        {
            radioButton = zoneThreeRadioButton;
        }
        else
        {
            radioButton = zoneFourRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 3 whenever none of the first three is checked, so codes above 3 passed to
     * setZoneFormat read back as 3.
     */
    public int getZoneFormat()
    {
        int n4;
        if (zoneOneRadioButton.isChecked())
        {
            n4 = 0;
        }
        else if (zoneTwoRadioButton.isChecked())
        {
            n4 = 1;
        }
        else if (zoneThreeRadioButton.isChecked())
        {
            n4 = 2;
        }
        else
        {
            n4 = 3;
        }
        return n4;
    }

    /**
     * 0 selects the first week button and anything else the second.
     */
    public void setWeekFormat(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = weekOneRadioButton;
        }
        else
        {
            radioButton = weekTwoRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 1 unless the first week button is checked.
     */
    public int getWeekFormat()
    {
        int n;
        if (weekOneRadioButton.isChecked())
        {
            n = 0;
        }
        else
        {
            n = 1;
        }
        return n;
    }

    /**
     * 0, 1 and 2 pick the first three week start buttons, and any other value, such as 3 or -1,
     * picks the fourth.
     */
    public void setWeekStart(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = weekStartOneRadioButton;
        }
        else if (n == 1)
        {
            radioButton = weekStartTwoRadioButton;
        }
        else if (n == 2)
        {
            radioButton = weekStartThreeRadioButton;
        }
        else
        {
            radioButton = weekStartFourRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 3 when none of the first three is checked, so setWeekStart(9) reads back as 3.
     */
    public int getWeekStart()
    {
        int n4;
        if (weekStartOneRadioButton.isChecked())
        {
            n4 = 0;
        }
        else if (weekStartTwoRadioButton.isChecked())
        {
            n4 = 1;
        }
        else if (weekStartThreeRadioButton.isChecked())
        {
            n4 = 2;
        }
        else
        {
            n4 = 3;
        }
        return n4;
    }

    /**
     * 0 to 3 pick the first four locale buttons and any other value picks the fifth.
     */
    public void setLocaleFormat(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = localeOneRadioButton;
        }
        else if (n == 1)
        {
            radioButton = localeTwoRadioButton;
        }
        else if (n == 2)
        {
            radioButton = localeThreeRadioButton;
        }
        else if (n == 3)
        {
            radioButton = localeFourRadioButton;
        }
        else
        {
            radioButton = localeFiveRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Unlike the other getters, this one tests every button in its group, so a checked fifth
     * button returns 4 and only a group with nothing checked returns 5.
     */
    public int getLocaleFormat()
    {
        int n5;
        if (localeOneRadioButton.isChecked())
        {
            n5 = 0;
        }
        else if (localeTwoRadioButton.isChecked())
        {
            n5 = 1;
        }
        else if (localeThreeRadioButton.isChecked())
        {
            n5 = 2;
        }
        else if (localeFourRadioButton.isChecked())
        {
            n5 = 3;
        }
        else if (localeFiveRadioButton.isChecked())
        {
            n5 = 4;
        }
        else
        {
            n5 = 5;
        }
        return n5;
    }

    /**
     * Inflates the layout without attaching it to the parent, then stores every control in a
     * field. All setters and getters rely on these fields and would throw NullPointerException if
     * called before this runs.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle)
    {
        final View inflate = layoutInflater.inflate(R.layout.fragment_date_time, viewGroup, false);
        syncContainer = inflate.findViewById(R.id.syncContainer);
        visibleRadioButton = (RadioButton) inflate.findViewById(R.id.visibleRadioButton);
        hiddenRadioButton = (RadioButton) inflate.findViewById(R.id.hiddenRadioButton);
        timeOneRadioButton = (RadioButton) inflate.findViewById(R.id.timeOneRadioButton);
        timeTwoRadioButton = (RadioButton) inflate.findViewById(R.id.timeTwoRadioButton);
        timeThreeRadioButton = (RadioButton) inflate.findViewById(R.id.timeThreeRadioButton);
        dateOneRadioButton = (RadioButton) inflate.findViewById(R.id.dateOneRadioButton);
        dateTwoRadioButton = (RadioButton) inflate.findViewById(R.id.dateTwoRadioButton);
        monthOneRadioButton = (RadioButton) inflate.findViewById(R.id.monthOneRadioButton);
        monthTwoRadioButton = (RadioButton) inflate.findViewById(R.id.monthTwoRadioButton);
        hourOneRadioButton = (RadioButton) inflate.findViewById(R.id.hourOneRadioButton);
        hourTwoRadioButton = (RadioButton) inflate.findViewById(R.id.hourTwoRadioButton);
        amPmOneRadioButton = (RadioButton) inflate.findViewById(R.id.amPmOneRadioButton);
        amPmTwoRadioButton = (RadioButton) inflate.findViewById(R.id.amPmTwoRadioButton);
        secondOneRadioButton = (RadioButton) inflate.findViewById(R.id.secondOneRadioButton);
        secondTwoRadioButton = (RadioButton) inflate.findViewById(R.id.secondTwoRadioButton);
        secondThreeRadioButton = (RadioButton) inflate.findViewById(R.id.secondThreeRadioButton);
        yearOneRadioButton = (RadioButton) inflate.findViewById(R.id.yearOneRadioButton);
        yearTwoRadioButton = (RadioButton) inflate.findViewById(R.id.yearTwoRadioButton);
        yearThreeRadioButton = (RadioButton) inflate.findViewById(R.id.yearThreeRadioButton);
        zoneOneRadioButton = (RadioButton) inflate.findViewById(R.id.zoneOneRadioButton);
        zoneTwoRadioButton = (RadioButton) inflate.findViewById(R.id.zoneTwoRadioButton);
        zoneThreeRadioButton = (RadioButton) inflate.findViewById(R.id.zoneThreeRadioButton);
        zoneFourRadioButton = (RadioButton) inflate.findViewById(R.id.zoneFourRadioButton);
        weekOneRadioButton = (RadioButton) inflate.findViewById(R.id.weekOneRadioButton);
        weekTwoRadioButton = (RadioButton) inflate.findViewById(R.id.weekTwoRadioButton);
        weekStartOneRadioButton = (RadioButton) inflate.findViewById(R.id.weekStartOneRadioButton);
        weekStartTwoRadioButton = (RadioButton) inflate.findViewById(R.id.weekStartTwoRadioButton);
        weekStartThreeRadioButton = (RadioButton) inflate.findViewById(R.id.weekStartThreeRadioButton);
        weekStartFourRadioButton = (RadioButton) inflate.findViewById(R.id.weekStartFourRadioButton);
        dateTimeContainer = inflate.findViewById(R.id.dateTimeContainer);
        localeOneRadioButton = (RadioButton) inflate.findViewById(R.id.localeOneRadioButton);
        localeTwoRadioButton = (RadioButton) inflate.findViewById(R.id.localeTwoRadioButton);
        localeThreeRadioButton = (RadioButton) inflate.findViewById(R.id.localeThreeRadioButton);
        localeFourRadioButton = (RadioButton) inflate.findViewById(R.id.localeFourRadioButton);
        localeFiveRadioButton = (RadioButton) inflate.findViewById(R.id.localeFiveRadioButton);
        // Attached only after every field is assigned, because the listener reads both zone fields
        // and dateTimeContainer when it fires.
        zoneThreeRadioButton.setOnCheckedChangeListener(zoneChangeListener);
        zoneFourRadioButton.setOnCheckedChangeListener(zoneChangeListener);
        // Restores the sync visibility saved by the last onPause of any instance. With no saved
        // state, the layout's own visibility stays.
        if (savedState != null)
        {
            int visibility;
            if (savedState.getBoolean("syncDateTime"))
            {
                visibility = View.VISIBLE;
            }
            else
            {
                visibility = View.GONE;
            }
            syncContainer.setVisibility(visibility);
        }
        return inflate;
    }
}
