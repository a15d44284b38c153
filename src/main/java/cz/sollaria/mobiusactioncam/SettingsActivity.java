/*
 * Settings screen that shows the burst-shot count, the interface language and the live video port,
 * reading each value from DevicePrefs and writing changes back. onCreate calls setupViews, which
 * builds the whole layout. A language change calls setupViews again, and the languages list it
 * rebuilds is shared by the spinner adapter and onItemSelected. The burst count is saved only when
 * a seek-bar drag ends. The port is clamped and saved on any editor action and again in onStop.
 */
package cz.sollaria.mobiusactioncam;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.info.InfoActivity;

import java.util.ArrayList;

import unnamed.Analytics;
import unnamed.DevicePrefs;
import unnamed.PortInputFilter;

public class SettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener
{
	private TextView progressLabel;
	private EditText portInput;
	/**
	 * Each pair holds a display name and a language code. The index in this list is the spinner
	 * position, and the first entry has a null code that stands for the default language.
	 */
	private ArrayList<Pair<String, String>> languages;

	// setup
	private void setupViews()
	{
		// Inflates a fresh layout on each call, so every field below is rebound to new views when
		// onItemSelected calls this again.
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_title);

		// setup action bar
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			actionBar.setTitle(R.string.settings_title);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(45, 45, 45)));
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.rgb(85, 85, 85)));
		}

		// texts
		((TextView) findViewById(R.id.settings_actioncam)).setText(String.format(getString(R.string.settings_actioncam_desc), getString(R.string.button_ok), getString(R.string.app_action_cam)));
		((TextView) findViewById(R.id.settings_autoshot)).setText(String.format(getString(R.string.settings_autoshot_desc), getString(R.string.button_ok), getString(R.string.live_auto)));
		((TextView) findViewById(R.id.app_version)).setText(String.format(getString(R.string.app_version), "1.19.12", 78));

		// burst shots
		progressLabel = (TextView) findViewById(R.id.settings_burst_mode_label);
		SeekBar seekBar = (SeekBar) findViewById(R.id.settings_burst_mode_seekbar);
		// The progress is set before this activity becomes the listener, so onProgressChanged does
		// not fire here and the label is filled in by hand on the next line.
		seekBar.setProgress(DevicePrefs.getBurstModeCount(this));
		seekBar.setOnSeekBarChangeListener(this);
		updateProgressLabel(seekBar.getProgress());

		// languages
		String currentLanguage = DevicePrefs.getSettingsLanguage(this);
		languages = new ArrayList<Pair<String, String>>();
		languages.add(Pair.create(getString(R.string.settings_language_default), (String) null));
		languages.add(Pair.create(getString(R.string.settings_language_afrikaans), "af"));
		languages.add(Pair.create(getString(R.string.settings_language_czech), "cs"));
		languages.add(Pair.create(getString(R.string.settings_language_german), "de"));
		languages.add(Pair.create(getString(R.string.settings_language_english), "en"));
		languages.add(Pair.create(getString(R.string.settings_language_spanish), "es"));
		languages.add(Pair.create(getString(R.string.settings_language_greek), "el"));
		languages.add(Pair.create(getString(R.string.settings_language_french), "fr"));
		languages.add(Pair.create(getString(R.string.settings_language_italian), "it"));
		languages.add(Pair.create(getString(R.string.settings_language_dutch), "nl"));
		languages.add(Pair.create(getString(R.string.settings_language_polish), "pl"));
		languages.add(Pair.create(getString(R.string.settings_language_russian), "ru"));
		languages.add(Pair.create(getString(R.string.settings_language_romanian), "ro"));
		languages.add(Pair.create(getString(R.string.settings_language_slovak), "sk"));

		Spinner languageSpinner = (Spinner) findViewById(R.id.language_spinner);
		languageSpinner.setAdapter(new LanguageAdapter(this));

		for (int i = 0; i < languages.size(); i++)
		{
			String language = languages.get(i).second;
			// The == test lets the null default entry match a null stored language, and equals
			// handles the codes. If no entry matches, the spinner stays on its first item.
			if (language == currentLanguage || (language != null && language.equals(currentLanguage)))
			{
				languageSpinner.setSelection(i);
				break;
			}
		}
		languageSpinner.setOnItemSelectedListener(this);

		// app info
		findViewById(R.id.app_info_button).setOnClickListener(this);

		// live video port
		portInput = (EditText) findViewById(R.id.settings_live_video_port);
		portInput.setText(String.valueOf(DevicePrefs.getLiveVideoPort(this)));
		// Five characters are enough for the largest accepted port, 49151, and PortInputFilter
		// sees the field as it is being edited.
		portInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5), new PortInputFilter(portInput) });
		portInput.setOnEditorActionListener(this);

		// Focus moves to the content root, so the port field does not start out focused.
		findViewById(android.R.id.content).requestFocus();
	}

	private void updateProgressLabel(int burstModeSize)
	{
		// 0 shows the infinite label and 30 the maximum label. Any other count uses the plural
		// resource with the count as its argument, so 5 gives the five-shot text.
		if (burstModeSize == 0)
			progressLabel.setText(R.string.settings_burst_mode_infinite);
		else if (burstModeSize == 30)
			progressLabel.setText(R.string.settings_burst_mode_max);
		else
			progressLabel.setText(getResources().getQuantityString(R.plurals.settings_burst_mode_shots, burstModeSize, burstModeSize));
	}

	private void applyPortInput()
	{
		String input = portInput.getText().toString();
		// An empty field becomes 1024. Values are clamped to 1024..49151, so 80 becomes 1024 and
		// 65000 becomes 49151, and the field is then rewritten with the clamped value and the
		// cursor placed at its end.
		int port = input.length() == 0 ? 1024 : Integer.parseInt(input);
		if (port < 1024)
			port = 1024;
		else if (port > 49151)
			port = 49151;

		String newText = String.valueOf(port);
		portInput.setText(newText);
		portInput.setSelection(newText.length());
		DevicePrefs.setLiveVideoPort(this, port);
	}

	// listener
	@Override
	public void onClick(View view)
	{
		// Only the app info button registers this listener, so every click opens InfoActivity.
		startActivity(new Intent(this, InfoActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupViews();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Every editor action, whatever its actionId, applies the port and is reported as handled.
		applyPortInput();
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		String language = languages.get(position).second;
		String currentLanguage = DevicePrefs.getSettingsLanguage(this);
		// Uses the same null-aware comparison as setupViews. Nothing is saved or rebuilt when the
		// reported position already matches the stored language, as it does for the selection the
		// spinner reports after setup.
		if (language != currentLanguage && (language == null || !language.equals(currentLanguage)))
		{
			DevicePrefs.setLanguage(this, language);
			// Rebuilds the screen after the new language is saved, which also creates a new
			// spinner, adapter and listener.
			setupViews();
			Analytics.getInstance().trackFeatureUsage("LANGUAGE");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		updateProgressLabel(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	protected void onStop()
	{
		// Saves a typed port even when the user leaves without triggering an editor action.
		applyPortInput();
		super.onStop();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// The count is stored only when the drag ends, while onProgressChanged only refreshes the
		// label.
		DevicePrefs.setBurstModeCount(this, seekBar.getProgress());
	}

	@SuppressLint("ViewHolder")
	final class LanguageAdapter extends ArrayAdapter
	{
		public LanguageAdapter(Context context)
		{
			// Rows come from item_language in getView, not from the layout passed here, and
			// getCount reads the activity's languages list rather than the adapter's own item
			// list.
			super(context, R.layout.activity_settings);
		}

		@Override
		public int getCount()
		{
			return languages.size();
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// Drop-down rows use the same single-text view as the closed spinner.
			return getView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is not reused, so each call inflates a new row and labels it with the
			// language's display name.
			TextView result = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_language, parent, false);
			result.setText(languages.get(position).first);
			return result;
		}
	}
}
