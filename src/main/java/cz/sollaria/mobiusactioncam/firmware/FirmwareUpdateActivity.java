/*
 * Lets the user pick a firmware version for an attached camera and copy it to the camera's
 * storage. A StorageMonitor reports device and folder events through usbCallback, which switches
 * the screen between a status panel, a loading view and the version list. Once a writable folder
 * is ready, fetchFirmwareList loads a JSON list on a background thread, from the network at most
 * once a day or else from preferences, and parseFirmwareList fills the adapter on the UI thread.
 * Tapping a version asks for confirmation and sets up a FileCopyTask whose outcome comes back
 * through updateCallback.
 */
package cz.sollaria.mobiusactioncam.firmware;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.R;
import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AbstractFile;
import unnamed.Analytics;
import unnamed.AppUtils;
import unnamed.CameraModel;
import unnamed.DevicePrefs;
import unnamed.FileCopyTask;
import unnamed.FileCopyStorageCallback;
import unnamed.FileListAdapter;
import unnamed.FileListItem;
import unnamed.HtmlUtils;
import unnamed.HttpHelper;
import unnamed.ListTagHandler;
import unnamed.StorageMonitor;
import unnamed.UiUtils;

/**
 * Registered as the adapter's item click listener in onCreate, so taps on list rows arrive in
 * onItemClick with the row position.
 */
public class FirmwareUpdateActivity extends Activity implements AdapterView.OnItemClickListener
{
	RecyclerView firmwareList;
	View progressView;
	View loadingView;
	ArrayList<FileListItem> firmwareVersions;
	FileListAdapter adapter;
	Button actionButton;
	TextView titleText;
	TextView messageText;
	private View statusPanel;
	private StorageMonitor storageMonitor;
	SharedPreferences preferences;

	/**
	 * Stays NONE until onDeviceAttached reports a real model; its enum name selects the JSON array
	 * to parse and forms the suffix of the analytics event names.
	 */
	CameraModel cameraType = CameraModel.NONE;

	/**
	 * Callers set the title, message and button before or after this call; it only switches
	 * visibility, hiding the list and the loading view.
	 */
	final void showStatusPanel()
	{
		firmwareList.setVisibility(View.GONE);
		statusPanel.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
	}

	private StorageMonitor.Callback usbCallback = new StorageMonitor.Callback()
	{
		// Set by onDeviceAttached; onFolderReady ignores folders while it is false, so no list is
		// fetched unless a known camera model is attached.
		private boolean deviceReady;

		@Override
		public void onAccessDenied()
		{
			UiUtils.showMessageDialog(FirmwareUpdateActivity.this);
		}

		@Override
		public void onDeviceAttached(UsbDevice usbDevice, CameraModel cameraModel)
		{
			// A null device or a NONE model blocks later folder events but leaves cameraType at
			// its previous value.
			if (usbDevice == null || cameraModel == CameraModel.NONE) {
				deviceReady = false;
			} else {
				cameraType = cameraModel;
				deviceReady = true;
			}
			firmwareList.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			statusPanel.setVisibility(View.GONE);
			// The loading view stays until onFolderReady leads to the list or to a status message.
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onDeviceDetached()
		{
			titleText.setText(R.string.mtp_device_attached);
			messageText.setText(R.string.mtp_device_attached_desc);
			actionButton.setVisibility(View.GONE);
			showStatusPanel();
		}

		@Override
		public void onFolderLost()
		{
			// Cancels a running copy because its target folder is gone; updater is null otherwise,
			// since every updateCallback path clears it.
			if (updater != null) {
				updater.cancelled = true;
				if (updater.progressDialog != null)
					updater.progressDialog.dismiss();
			}

			titleText.setText(R.string.mtp_folder_lost);
			messageText.setText(R.string.mtp_folder_lost_desc);
			actionButton.setVisibility(View.GONE);
			showStatusPanel();
		}

		@Override
		public void onFolderReady(AbstractFile rootFolder)
		{
			if (!deviceReady) {
				return;
			}
			// With write access the list is fetched; without it the panel offers a store link
			// instead.
			if (AppUtils.hasWriteAccess(rootFolder)) {
				fetchFirmwareList();
				return;
			}
			titleText.setText(R.string.storage_permission_title);
			messageText.setText(R.string.cf_install_sdfix);
			actionButton.setText(R.string.get_sdfix);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nextapp.sdfix")));
				}
			});
			showStatusPanel();
		}

		@Override
		public void onScanFinished()
		{
			titleText.setText(R.string.mtp_no_device);
			messageText.setText(R.string.mtp_no_device_desc);
			actionButton.setVisibility(View.GONE);
			showStatusPanel();
		}

		@Override
		public void onScanTimeout()
		{
			titleText.setText(R.string.cf_phone_slow);
			messageText.setText(R.string.cf_not_detected_desc);
			actionButton.setText(R.string.search_again);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					storageMonitor.requestStorageAccess();
				}
			});
			showStatusPanel();
		}
	};
	private FileCopyTask updater;
	private FileCopyTask.Callback updateCallback = new FileCopyTask.Callback()
	{
		@Override
		public void onDone()
		{
			UiUtils.showHtmlAlert(FirmwareUpdateActivity.this, R.string.install_successful_title, R.string.install_successful);
			// Clearing the task means a later onFolderLost no longer touches a finished copy.
			updater = null;
			Analytics.getInstance().trackFeatureUsage("FIRMWARE_UPDATED_" + cameraType.name());
		}

		@Override
		public void onCancel()
		{
			UiUtils.showHtmlAlert(FirmwareUpdateActivity.this, R.string.firmware_error_title, R.string.firmware_error_desc);
			updater = null;
		}

		@Override
		public void onFail()
		{
			UiUtils.showHtmlAlert(FirmwareUpdateActivity.this, R.string.firmware_error_title, R.string.copy_failed_desc);
			updater = null;
		}
	};

	/**
	 * Zeroing the timestamp makes the next fetchFirmwareList see more than a day elapsed and
	 * download the list again.
	 */
	public static void resetUpdateCheck(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putLong("firmwareUpdateJsonTime", 0).apply();
	}

	/**
	 * Runs on the fetch thread; null input, a missing array for the camera, or a missing v, url or
	 * size field all end in showFetchError on the UI thread.
	 */
	private void parseFirmwareList(String rawJson, CameraModel camera)
	{
		if (rawJson != null) {
			// Parsed into a new list, which replaces the adapter's list on the UI thread.
			final ArrayList<FileListItem> parsed = new ArrayList<FileListItem>();
			try {
				JSONObject jsonRoot = new JSONObject(rawJson);
				// A missing key for this camera throws here and is caught below, so the user sees
				// the fetch error.
				JSONArray jsonList = jsonRoot.getJSONArray(camera.name());
				for (int i = 0; i < jsonList.length(); i++) {
					JSONObject jsonVersion = jsonList.getJSONObject(i);

					String vName = jsonVersion.getString("v");
					Spanned vDesc = null;
					if (jsonVersion.has("changelog")) {
						vDesc = HtmlUtils.fromHtml(jsonVersion.getString("changelog"), new ListTagHandler(this));
					}
					String updateUrl = jsonVersion.getString("url");
					long updateSize = jsonVersion.getLong("size");

					FileListItem version = new FileListItem(vName, vDesc, updateSize, updateUrl);
					// Keep the list sorted from the newest version down
					boolean inserted = false;
					for (int n = 0; n < parsed.size(); n++) {
						// Inserts before the first title that sorts lower: with 2.0 and 1.5 in the
						// list and a new 1.8, 2.0 compares greater and 1.5 less, so 1.8 lands at
						// index 1; an equal title compares 0 and goes after the existing one.
						if (parsed.get(n).title.compareTo(vName) < 0) {
							parsed.add(n, version);
							inserted = true;
							break;
						}
					}
					if (!inserted) {
						parsed.add(version);
					}
				}
				// The adapter's list is only changed on the UI thread, so the finished copy is
				// swapped in there in one step.
				FirmwareUpdateActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						firmwareVersions.clear();
						firmwareVersions.addAll(parsed);
						adapter.notifyDataSetChanged();
						firmwareList.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.GONE);
						progressView.setVisibility(View.GONE);
					}
				});

				// These run on the fetch thread right after posting, and only when parsing
				// succeeded.
				DevicePrefs.recordStart(this, DevicePrefs.Section.FIRMWARE_UPDATE);
				Analytics.getInstance().trackFeatureUsage("FIRMWARE_LIST_" + cameraType.name());
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showFetchError();
			}
		});
	}

	private void fetchFirmwareList()
	{
		// Network access needs a background thread; each call starts a new one, so every try again
		// tap runs its own fetch.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				String rawJson = null;
				// Download the list at most once a day, otherwise use the cached copy
				if (System.currentTimeMillis() - preferences.getLong("firmwareUpdateJsonTime", 0) > DateUtils.DAY_IN_MILLIS) {
					// With the default timestamp 0 the difference is the whole epoch time, far
					// over one day, so a first run or a reset downloads.
					try {
						// The URL can be overridden by the firmwareListUrl preference; the body
						// and its time are saved together so the cache and its age match.
						rawJson = HttpHelper.readResponseBody(HttpHelper.postRequest(preferences.getString("firmwareListUrl", getString(R.string.firmware_list_url)), null));
						preferences.edit()
							.putString("firmwareUpdateJson", rawJson)
							.putLong("firmwareUpdateJsonTime", System.currentTimeMillis()).apply();
					} catch (HttpHelper.HttpException e) {
						// A failed download shows the error and returns without falling back to
						// the cached copy.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showFetchError();
							}
						});
						return;
					}
				}
				// Null here when the cache was under a day old; if nothing was ever stored it
				// stays null and parseFirmwareList shows the error.
				if (rawJson == null) {
					rawJson = preferences.getString("firmwareUpdateJson", null);
				}
				parseFirmwareList(rawJson, cameraType);
			}
		}).start();
	}

	/**
	 * Must run on the UI thread; the try again button reruns the whole fetch, including the
	 * one-day check.
	 */
	private void showFetchError()
	{
		showStatusPanel();
		titleText.setText(R.string.firmware_error_title);
		messageText.setText(R.string.firmware_error_desc);
		actionButton.setText(R.string.try_again);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				fetchFirmwareList();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_update);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		firmwareVersions = new ArrayList<FileListItem>();
		adapter = new FileListAdapter(this, firmwareVersions);
		adapter.itemClickListener = this;
		firmwareList = (RecyclerView)findViewById(R.id.gallery_list);
		firmwareList.setLayoutManager(new LinearLayoutManager(this));
		firmwareList.setHasFixedSize(true);
		firmwareList.setAdapter(adapter);

		progressView = findViewById(R.id.progress);
		statusPanel = findViewById(R.id.errorPanel);
		titleText = (TextView)findViewById(R.id.title);
		messageText = (TextView)findViewById(R.id.message);
		actionButton = (Button)findViewById(R.id.button);

		// The view with id no_device is the loading view shown while a folder is awaited.
		loadingView = findViewById(R.id.no_device);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(45,45,45)));
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.rgb(85,85,85)));
		}

		storageMonitor = new StorageMonitor(this, usbCallback);

		// Without permission, monitoring is started later by onRequestPermissionsResult once a
		// permission is granted.
		if (AppUtils.checkStoragePermission(this)) {
			storageMonitor.start();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (storageMonitor != null) {
			storageMonitor.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l)
	{
		// The position is captured and read again on confirmation, so the title shown and the item
		// installed come from the same index.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.install_firmware_title);
		builder.setMessage(String.format(getString(R.string.install_firmware_desc), firmwareVersions.get(position).title));
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The card may be lost while this dialog is open; the status panel then says so.
				if (storageMonitor.currentFolder == null)
					return;
				final FileListItem item = firmwareVersions.get(position);
				updater = new FileCopyTask(FirmwareUpdateActivity.this);
				updater.callback = updateCallback;
				// The copy targets the root of the volume holding the current folder, not the
				// folder itself.
				AbstractFile volumeRoot = storageMonitor.currentFolder.getVolumeRoot();
				updater.sourceItem = item;
				// For a title 1.8 the download goes to the external cache directory under
				// firmware/1.8.zip.
				updater.tempFile = new File(updater.context.getExternalCacheDir() + "/firmware/" + item.title + ".zip");
				// Hands the volume root and a FileCopyStorageCallback wrapping this task to
				// deliverResult; the outcome later arrives in updateCallback.
				StorageAccessActivity.StorageAccessHelper.deliverResult(updater.context, volumeRoot, new FileCopyStorageCallback(updater));
			}
		});
		builder.setNegativeButton(R.string.not_now, null);
		UiUtils.setDialogWrapContent(builder.show());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home button is handled here, closing the activity; other items go to the
		// superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Request code 1 is the only one handled; one granted result counts as success, while
			// an empty result array counts as denied.
			case 1: {
				boolean denied = true;
				for (int result : grantResults) {
					if (result == PackageManager.PERMISSION_GRANTED) {
						denied = false;
						break;
					}
				}
				if (denied) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Not cancelable, so the user must either retry the permission check or exit.
					builder.setCancelable(false);
					builder.setTitle(R.string.storage_permission_title);
					builder.setMessage(Html.fromHtml(getString(R.string.cf_denied_desc)));
					builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							AppUtils.checkStoragePermission(FirmwareUpdateActivity.this);
						}
					});
					builder.setNeutralButton(getString(R.string.exit), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});
					UiUtils.setDialogWrapContent(builder.show());
				} else {
					// Covers the case where onCreate skipped starting the monitor for lack of
					// permission.
					storageMonitor.start();
				}
				break;
			}
		}
	}
}
