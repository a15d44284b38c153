/*
 * Lets the user edit a camera's settings through a pager of device-specific pages, with the
 * settings read either over a USB session or from a settings file found on storage. USB attach
 * events and storage folder events each pick one of six handlers as currentState. While that field
 * is set, both sources ignore new devices and folders; it returns to null when the activity is
 * idle. refreshState then calls applyMode to build the page fragments and tabs for the handler's
 * device type, before the handler loads asynchronously and reports back through stateListener,
 * whose callbacks switch between the settings pages and status messages. Save, reload and a
 * defaults preset come from the options menu, and page fragments survive configuration changes and
 * recreation through index-keyed entries that applyMode and onSaveInstanceState share.
 */
package cz.sollaria.mobiusactioncam.config;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.provider.DocumentFile;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;

import unnamed.CameraModel;
import unnamed.ConfigHandler;
import unnamed.ConfigUsbMobiusMiniHandler;
import unnamed.DateTimeSettingsFragment;
import unnamed.DateTimeSettingsPage;
import unnamed.DevicePrefs;
import unnamed.DeviceOptionsFragment;
import unnamed.DurationFragment;
import unnamed.MobiusSettingsFileHandler;
import unnamed.GridFragment;
import unnamed.ChoiceGridFragment;
import unnamed.ModeSelectFragment;
import unnamed.OptionsFragment;
import unnamed.DeviceSettingsFragment;
import unnamed.PanelFragment;
import unnamed.PermissionHelper;
import unnamed.RadioOptionsFragment;
import unnamed.RadioSettingsFragment;
import unnamed.SaveTask;
import unnamed.ScreenSizeResolver;
import unnamed.DvConfigsFileHandler;
import unnamed.SettingsFileHandler;
import unnamed.SliderSettingsFragment;
import unnamed.StorageScanner;
import unnamed.TabSelectListener;
import unnamed.TimeSettingsFragment;
import unnamed.ToggleFragment;
import unnamed.UiUtils;
import unnamed.UsbDeviceManager;
import unnamed.UsbMobiusConfigHandler;
import unnamed.UsbN16SettingsHandler;
import unnamed.VideoOptionsFragment;
import unnamed.VideoSettingsFragment;
import unnamed.ValueInputFragment;
import unnamed.VisibilityToggleFragment;
import unnamed.N16SettingsFileHandler;
import unnamed.Analytics;
import unnamed.AbstractFile;

/**
 * Also serves as the click listener for the in-layout tab views used in landscape, through
 * onClick.
 */
public class ConfigurationActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Feeds the activity's pages list to the ViewPager in list order. The list belongs to the
     * activity, which changes it only in applyMode and then calls notifyDataSetChanged so that
     * getCount and getItem are asked again.
     */
    public final class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final int getCount()
        {
            return pages.size();
        }

        @Override
        public final Fragment getItem(int index)
        {
            // Returns the stored instance rather than a new one, so the fragment shown at position
            // i is the same object the defaults menu code reaches through pages.get(i).
            // FragmentPagerAdapter asks for an item only when no fragment tagged for that position
            // is attached, which is why applyMode removes old fragments before swapping the list.
            return pages.get(index);
        }

        @Override
        public final int getItemPosition(Object object)
        {
            // With POSITION_NONE, after a data change the ViewPager discards
            // every page and asks getItem again. This is what lets the page list be swapped for a
            // different device type.
            return POSITION_NONE;
        }
    }

    /**
     * Bound to the config_action_defaults item in onCreateOptionsMenu; shown, hidden, enabled and
     * disabled together with saveItem and cancelItem.
     */
    private MenuItem applyItem;
    /**
     * Bound to the config_action_reload item in onCreateOptionsMenu.
     */
    private MenuItem cancelItem;
    /**
     * The handler now in use, or null when idle. usbListener and fileListener ignore new devices
     * and folders while it is set; onSaved, onLoadFailed, onFolderRemoved and onDeviceDetached set
     * it back to null so that the next source can take over.
     */
    private ConfigHandler currentState;
    /**
     * Device type whose pages sit in pages; NONE until applyMode first runs with a handler, and
     * written only there after onCreate. setTabsVisible, onPageSelected and the defaults menu
     * branch all switch on it.
     */
    private CameraModel deviceType;
    private View emptyView;
    /**
     * Bundle given to onCreate, kept so that applyMode can take back saved page fragments on the
     * first rebuild; applyMode sets it to null once it has been used.
     */
    private android.os.Bundle savedState;
    Button actionButton;
    /**
     * The settings file to load. It is set by fileListener, by the storage scan and by the storage
     * access result. loadConfig does nothing while it is null, and onRequestPermissionsResult uses
     * null to choose scanning over loading.
     */
    AbstractFile configFile;
    /**
     * True when the screen is not SMALL and in landscape; the in-layout tab views in tabViews then
     * replace the action bar tabs. Recomputed by every initViews call.
     */
    private boolean landscape;
    /**
     * The config_message_area view; setContentVisible and the fadeToggle calls switch it against
     * contentView whenever a status message replaces the settings pages.
     */
    private View loadingView;
    TextView messageText;
    /**
     * Page fragments in pager order. For each device type the index of every class is fixed by the
     * class list in applyMode, and the defaults menu code casts pages.get(i) to that same class,
     * so the two must change together.
     */
    private ArrayList<Fragment> pages;
    private android.support.v4.view.ViewPager pager;
    private PagerAdapter pagerAdapter;
    private View contentView;
    /**
     * Cached in onCreate and used for the tab icons in setTabsVisible.
     */
    private Resources resources;
    private MenuItem saveItem;
    /**
     * File handler for DvConfigs.bin, used for MOBIUS_2; loadConfig sets its storage field to
     * configFile.
     */
    private DvConfigsFileHandler dvConfigsState;
    /**
     * File handler for MOBIUS settings files; loadConfig gives it configFile through the
     * SettingsFileHandler storage field.
     */
    private MobiusSettingsFileHandler mobiusFileState;
    /**
     * File handler for N16 settings files; it receives configFile the same way as mobiusFileState.
     */
    private N16SettingsFileHandler n16FileState;
    /**
     * Shared callback target of all six handlers, set as each handler's listener in onCreate; its
     * methods act on whichever handler currentState holds at the time.
     */
    private final ConfigHandler.Listener stateListener;
    /**
     * USB handler for devices matching miniUpdateFilter; onSessionOpened stores the opened device
     * in its usbDevice field.
     */
    private ConfigUsbMobiusMiniHandler miniUsbState;
    /**
     * Built in onCreate with fileListener and the relative paths /SYSCFG.TXT and
     * /syscfg/DvConfigs.bin; started in a task posted from onCreate and stopped in onDestroy.
     */
    private StorageScanner configWatcher;
    private final StorageScanner.FolderListener fileListener;
    /**
     * Set up in onCreate with seven device filters and usbListener; started in the task posted
     * from onCreate and closed in onDestroy.
     */
    UsbDeviceManager usbMonitor;
    private final UsbDeviceManager.UsbDeviceListener usbListener;
    /**
     * USB handler for n16Filter devices; onSessionOpened gives it the device and the connect time.
     */
    private UsbN16SettingsHandler n16UsbState;
    /**
     * USB handler for mobiusFilter devices; onSessionOpened gives it the device.
     */
    private UsbMobiusConfigHandler mobiusUsbState;
    /**
     * Shown by showUsbPrompt while a device or file is being opened and loaded, and hidden again
     * by onLoaded and the failure screens.
     */
    private View usbView;
    TextView titleText;
    /**
     * Maps an action bar tab to the pager page with the same index; pageListener goes the other
     * way through onPageSelected.
     */
    private final ActionBar.TabListener tabListener = new TabSelectListener() {

        @Override
        public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            pager.setCurrentItem(tab.getPosition());
        }
    };
    /**
     * Forwards page changes to the activity's onPageSelected, so that the tab selection follows
     * swipes.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public final void onPageSelected(int position)
        {
            ConfigurationActivity.this.onPageSelected(position);
        }
    };
    /**
     * The storage scan thread started by scanStorage, or null. A new scan, loadConfig and a
     * matching USB detach interrupt it, and the thread clears this field itself when it ends.
     */
    private Thread workerThread;
    /**
     * In landscape, the visible in-layout tab views in page order, built by applyMode; index i
     * stands for page i in onClick, selectTab and onPageSelected.
     */
    private View[] tabViews;

    /**
     * The three listeners are final fields and so are built here. Their bodies use views and
     * handlers that exist only after onCreate, which starts the monitors in a posted task once
     * those are in place.
     */
    public ConfigurationActivity()
    {
        fileListener = new StorageScanner.FolderListener() {

            // A found folder is ignored while a handler is active. Otherwise the file becomes
            // configFile and is loaded at once if write permission is already held. If it is not,
            // permission is requested, and the grant path in onRequestPermissionsResult calls
            // loadConfig because configFile is now set.
            @Override
            public final synchronized void onFolderFound(File file)
            {
                if(currentState != null) {
                    return;
                }

                configFile = AbstractFile.fromObject(ConfigurationActivity.this, file);

                if (PermissionHelper.checkPermission(ConfigurationActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
                {
                    PermissionHelper.requestPermissions(ConfigurationActivity.this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    });
                } else
                {
                    loadConfig();
                }
            }

            // Only a file-based session is undone. When the active handler is a
            // SettingsFileHandler, the tabs, pages and menu actions are hidden, the card-removed
            // message fades in, and currentState is cleared so that a new folder or device can be
            // taken up. A removal while a USB handler is active changes nothing.
            @Override
            public final void onFolderRemoved(File file)
            {
                if(currentState instanceof SettingsFileHandler) {
                    setTabsVisible(false);
                    contentView.setVisibility(View.GONE);
                    UiUtils.fadeToggle(loadingView, new UiUtils.ToggleCallback() {

                        @Override
                        public final void onFinished()
                        {
                            actionButton.setVisibility(View.GONE);
                            titleText.setText(R.string.config_card_removed_title);
                            messageText.setText(R.string.config_card_removed_message);
                            actionButton.setVisibility(View.GONE);
                        }
                    });
                    setActionsVisible(false);
                    currentState = null;
                }
            }

        };
        usbListener = new UsbDeviceManager.UsbDeviceListener() {

            // Tests the device against the filters in a fixed order. Mini and update-mode devices
            // only get an explanatory message and never become active. A mobius2Filter device is
            // read through its storage, by a scan or after a permission request. Only
            // mobiusFilter, n16Filter and miniUpdateFilter devices choose a USB handler before
            // access is requested.
            @Override
            public final void onDeviceAttached(UsbDevice device)
            {
                if(currentState != null) {
                    return;
                }

                if (DevicePrefs.miniFilter.matches(device))
                {
                    setTabsVisible(false);
                    contentView.setVisibility(View.GONE);
                    UiUtils.fadeToggle(loadingView, new UiUtils.ToggleCallback() {

                        @Override
                        public final void onFinished()
                        {
                            actionButton.setVisibility(View.GONE);
                            titleText.setText(R.string.config_mini_title);
                            messageText.setText(R.string.config_mini_message);
                        }
                    });
                    return;
                }
                if (DevicePrefs.mobiusUpdateFilter.matches(device) || DevicePrefs.mobius2UpdateFilter.matches(device))
                {
                    setTabsVisible(false);
                    contentView.setVisibility(View.GONE);
                    UiUtils.fadeToggle(loadingView, new UiUtils.ToggleCallback() {

                        @Override
                        public final void onFinished()
                        {
                            actionButton.setVisibility(View.GONE);
                            titleText.setText(R.string.config_other_mode_title);
                            messageText.setText(R.string.config_other_mode_message);
                        }
                    });
                    return;
                }
                // The connecting prompt goes up before the branch, so it stays on while either the
                // storage scan or the access request is pending.
                showUsbPrompt();
                if (DevicePrefs.mobius2Filter.matches(device))
                {
                    // With permission already held the scan starts now; otherwise a later grant
                    // reaches onRequestPermissionsResult, which scans when configFile is still
                    // null.
                    if (PermissionHelper.checkPermission(ConfigurationActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
                    {
                        scanStorage();
                    } else
                    {
                        PermissionHelper.requestPermissions(ConfigurationActivity.this, new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        });
                    }
                    return;
                }

                // A device that matches none of these three filters leaves currentState null, so
                // the later refreshState returns without loading.
                if (DevicePrefs.mobiusFilter.matches(device))
                {
                    currentState = mobiusUsbState;
                } else
                if (DevicePrefs.n16Filter.matches(device))
                {
                    currentState = n16UsbState;
                } else
                if (DevicePrefs.miniUpdateFilter.matches(device))
                {
                    currentState = miniUsbState;
                }
                // Loading waits for onSessionOpened, which stores the device in the handler picked
                // here.
                usbMonitor.requestAccess(device);

            }

            // Resets the screen when a USB handler is active, or when the device is one of the
            // kinds that only showed a message or started a storage scan. The scan thread is
            // interrupted so that it cannot load a file after the camera is gone. For a
            // mobius2Filter device this also drops a DvConfigs.bin session that has already
            // loaded.
            @Override
            public final void onDeviceDetached(UsbDevice device)
            {
                if (currentState instanceof UsbMobiusConfigHandler ||
                        currentState instanceof UsbN16SettingsHandler ||
                        currentState instanceof ConfigUsbMobiusMiniHandler ||
                        DevicePrefs.mobiusUpdateFilter.matches(device) ||
                        DevicePrefs.mobius2UpdateFilter.matches(device) ||
                        DevicePrefs.mobius2Filter.matches(device) ||
                        DevicePrefs.miniFilter.matches(device) )
                {
                    setTabsVisible(false);
                    contentView.setVisibility(View.GONE);
                    usbView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    UiUtils.fadeToggle(loadingView, new UiUtils.ToggleCallback() {

                        @Override
                        public final void onFinished()
                        {
                            actionButton.setVisibility(View.GONE);
                            titleText.setText(R.string.config_detached_title);
                            messageText.setText(R.string.config_detached_message);
                        }
                    });
                    setActionsVisible(false);
                    currentState = null;
                    if(workerThread!=null)
                    {
                        workerThread.interrupt();
                    }
                }
            }

            // Keeps currentState as it was chosen at attach and shows a button that asks for
            // access to the same device again; a granted retry then continues in onSessionOpened.
            @Override
            public final void onPermissionDenied(final UsbDevice device)
            {
                setTabsVisible(false);
                contentView.setVisibility(View.GONE);
                UiUtils.fadeToggle(loadingView, new UiUtils.ToggleCallback() {

                    @Override
                    public final void onFinished()
                    {
                        titleText.setText(R.string.config_usb_denied_title);
                        messageText.setText(Html.fromHtml(getString(R.string.config_usb_denied_message)));
                        actionButton.setText(R.string.config_usb_denied_button);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(new android.view.View.OnClickListener() {

                            @Override
                            public final void onClick(View view) {
                                usbMonitor.requestAccess(device);
                            }
                        });
                    }
                });
            }

            // Needs no action, since onDeviceDetached resets the screen.
            @Override
            public final void onSessionClosed() {}

            // Hands the opened device to the handler chosen in onDeviceAttached, matched by
            // handler class; the N16 handler also gets the connect time in milliseconds.
            // refreshState then builds the pages and starts the load.
            @Override
            public final void onSessionOpened(UsbDevice usbDevice, UsbDeviceManager.UsbDeviceSession session) {

                if (currentState instanceof UsbMobiusConfigHandler)
                {
                    mobiusUsbState.device = usbDevice;
                } else
                if (currentState instanceof UsbN16SettingsHandler)
                {
                    n16UsbState.device = usbDevice;
                    n16UsbState.connectTime = System.currentTimeMillis();
                } else
                if (currentState instanceof ConfigUsbMobiusMiniHandler)
                {
                    miniUsbState.usbDevice = usbDevice;
                }
                refreshState();
            }

        };
        stateListener = new ConfigHandler.Listener() {

            // Runs once the active handler has loaded. It turns the pages, tabs and menu actions
            // back on and hides the connecting prompt, then records a start entry and a
            // feature-usage key.
            @Override
            public final void onLoaded()
            {
                setActionsEnabled(true);
                setTabsVisible(true);
                setContentVisible(true);
                setActionsVisible(true);
                usbView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                Toast.makeText(ConfigurationActivity.this, R.string.config_loaded_toast, Toast.LENGTH_SHORT).show();
                DevicePrefs.recordStart(ConfigurationActivity.this, DevicePrefs.Section.CONFIGURATION);
                // deviceType was set by applyMode in refreshState before loading began, so it
                // names the loaded device. For example, mobiusFileState on a MOBIUS file gives
                // "CONFIGURATION_MOBIUS_FILE".
                String logEntryBase= "CONFIGURATION_"+deviceType.name()+"_";
                String logEntrySuffix;
                // The checks run in order: SettingsFileHandler first, then DvConfigsFileHandler,
                // and USB for every other handler. An N16 handler outside both classes therefore
                // yields CONFIGURATION_N16_USB.
                if (currentState instanceof SettingsFileHandler)
                {
                    logEntrySuffix = "FILE";
                } else
                if (currentState instanceof DvConfigsFileHandler)
                {
                    logEntrySuffix = "SEMI_USB";
                } else
                {
                    logEntrySuffix = "USB";
                }

                Analytics.getInstance().trackFeatureUsage(logEntryBase + logEntrySuffix);

            }

            // Shown when the handler reports a model other than the expected one. Both names go
            // into the HTML message, with the unknown-model string used when intendedModel is
            // null. currentState stays set, so new devices and folders are ignored until a detach
            // or removal clears it.
            @Override
            public final void onVersionMismatch(String currentModel, String intendedModel)
            {
                usbView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                String modelText = String.format(getString(R.string.config_version_mismatch_message),
                        intendedModel == null ? getString(R.string.config_version_unknown) : intendedModel, currentModel);
                titleText.setText(R.string.config_version_mismatch_title);
                messageText.setText(Html.fromHtml(modelText));
                setTabsVisible(false);
                setContentVisible(false);
                // StringBuilder.append writes a null intendedModel as the text "null", so the key
                // then reads CONFIGURATION_UNSUPPORTED_null_ followed by the device type name.
                Analytics.getInstance().trackFeatureUsage((new StringBuilder("CONFIGURATION_UNSUPPORTED_")).append(intendedModel).append("_").append(deviceType.name()).toString());

            }


            // After a save, the menu actions and pages go away and a saved message fades in, with
            // the file name string added for file handlers. Clearing currentState ends the
            // session, so the next device or folder is taken up from the start.
            @Override
            public final void onSaved()
            {
                setActionsVisible(false);

                if (currentState instanceof SettingsFileHandler)
                {
                    setTabsVisible(false);
                    contentView.setVisibility(View.GONE);
                    UiUtils.fadeToggle(loadingView, new UiUtils.ToggleCallback() {

                        @Override
                        public final void onFinished()
                        {
                            titleText.setText(R.string.config_saved_title);
                            messageText.setText(String.format(getString(R.string.config_saved_file_message), getString(R.string.config_file_name)));
                            actionButton.setVisibility(View.GONE);
                        }

                    });
                } else
                {
                    setTabsVisible(false);
                    contentView.setVisibility(View.GONE);
                    UiUtils.fadeToggle(loadingView, new UiUtils.ToggleCallback() {

                        @Override
                        public final void onFinished()
                        {
                            titleText.setText(R.string.config_saved_title);
                            messageText.setText(R.string.config_saved_message);
                            actionButton.setVisibility(View.GONE);
                        }

                    });
                }

                currentState = null;
            }

            // Shows a file or USB error text chosen by handler class and hides the menu actions,
            // tabs and pages. It then clears currentState so that a later device or folder can
            // start over.
            @Override
            public final void onLoadFailed()
            {
                usbView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                if (currentState instanceof SettingsFileHandler)
                {
                    titleText.setText(R.string.config_unreadable_title);
                    messageText.setText(Html.fromHtml(String.format(getString(R.string.config_unreadable_message), getString(R.string.config_file_name))));

                } else
                {
                    titleText.setText(R.string.config_usb_error_title);
                    messageText.setText(R.string.config_usb_load_failed);

                }
                setActionsVisible(false);
                setTabsVisible(false);
                setContentVisible(false);
                currentState = null;
            }

            // Keeps currentState and re-enables the menu actions that the save disabled, so the
            // user can try again; only the message differs between file handlers and USB handlers.
            @Override
            public final void onSaveFailed()
            {
                setActionsEnabled(true);
                if (currentState instanceof SettingsFileHandler)
                {
                    // Only API 19 exactly gets this dialog. Its neutral button opens an external
                    // VIEW intent, and its OK button just closes it.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigurationActivity.this);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.config_file_save_failed_title);
                        builder.setMessage(R.string.config_file_save_failed_kitkat);
                        builder.setPositiveButton(getString(R.string.config_dialog_ok), null);
                        builder.setNeutralButton(getString(R.string.config_dialog_store), new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=nextapp.sdfix")));
                            }

                        });
                        AlertDialog dialog = builder.show();
                        UiUtils.setDialogWrapContent(dialog);
                    } else
                    {
                        UiUtils.showHtmlAlert(ConfigurationActivity.this, R.string.config_file_save_failed_title, R.string.config_file_save_failed_message);
                    }
                } else
                {
                    UiUtils.showHtmlAlert(ConfigurationActivity.this, R.string.config_usb_error_title, R.string.config_usb_save_failed);
                }
            }

        };
    }

    /**
     * Chooses the device type for configFile. The name DvConfigs.bin alone means MOBIUS_2, without
     * reading the file. Otherwise lines are read until one starts with '{', and its prefix
     * decides: for the lines "", "# note", "{TLCAM..." the first two are skipped and MOBIUS
     * results, while "{MicroDVR" gives N16. No such line, any other prefix or any exception gives
     * NONE.
     */
    private CameraModel detectDeviceType()
    {
        if (configFile.getName().equals("DvConfigs.bin"))
        {
            return CameraModel.MOBIUS_2;
        }

        try
        {
            FileInputStream input = configFile.openInputStream();
            // The text reader works on the descriptor of the stream that AbstractFile opened, so
            // the stream is closed on its own after the reader.
            BufferedReader reader = new BufferedReader(new FileReader(input.getFD()));
            String line = reader.readLine();
            while (line != null && (line.length() <= 0 || line.charAt(0) != '{')){
                line = reader.readLine();
            }
            reader.close();
            input.close();
            // A line that ended the loop always starts with '{', so this test only tells a found
            // header apart from the end of the file.
            if (line != null && line.length() > 0)
            {
                if (line.startsWith("{TLCAM"))
                {
                    return CameraModel.MOBIUS;
                }else{
                    if (line.startsWith("{MicroDVR"))
                    {
                        return CameraModel.N16;
                    }else{
                        return CameraModel.NONE;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return CameraModel.NONE;
    }

    // Resolves syscfg/DvConfigs.bin below the given root
    private static AbstractFile findConfigFile(AbstractFile root)
    {
        // Gives null when the root has no syscfg child; the scan loop then passes over that
        // folder, and loadConfig ignores a null from the access dialog path.
        AbstractFile syscfgDir = root.getChild("syscfg");
        if (syscfgDir == null)
        {
            return null;
        }
        return syscfgDir.getChild("DvConfigs.bin");
    }

    /**
     * Brings pages, pager and tabs in line with the type of currentState, then shows page
     * pageViewID. tabsVisible matters only outside landscape. viewsRebuilt forces the old
     * fragments off even when the type is unchanged, as needed after initViews has replaced the
     * pager. refreshState passes (0, false, false) before each load; onConfigurationChanged passes
     * the kept page and true.
     */
    private void applyMode(int pageViewID, boolean tabsVisible, boolean viewsRebuilt)
    {
        CameraModel newType = null;
        // The active handler decides the device type: Mobius file or USB gives MOBIUS, N16 file or
        // USB gives N16, the DvConfigs.bin handler gives MOBIUS_2 and the mini handler gives
        // MOBIUS_MINI. A null currentState gives NONE and leaves the pages alone.
        if ((currentState instanceof MobiusSettingsFileHandler) || (currentState instanceof UsbMobiusConfigHandler))
        {
            newType = CameraModel.MOBIUS;
        } else
            if ((currentState instanceof N16SettingsFileHandler) || (currentState instanceof UsbN16SettingsHandler))
        {
            newType = CameraModel.N16;
        } else
            if (currentState instanceof DvConfigsFileHandler)
        {
            newType = CameraModel.MOBIUS_2;
        } else
            if (currentState instanceof ConfigUsbMobiusMiniHandler)
        {
            newType = CameraModel.MOBIUS_MINI;
        } else
            newType = CameraModel.NONE;

        // Before the page list is cleared or the views are rebuilt, the added fragments are removed
        // in one transaction executed at once, so the pager does not attach the old ones again.
        // This runs when the device type changes or when viewsRebuilt is true, which
        // onConfigurationChanged passes to force it even for an unchanged type. It is skipped while
        // no type is set or no pages exist.
        if (deviceType != CameraModel.NONE&&(deviceType != newType || viewsRebuilt) &&
                pages.size() > 0)
        {
            FragmentManager manager = getSupportFragmentManager();
            android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
            for (Fragment mFragment : pages)
            {
                if (mFragment.isAdded())
                {
                    transaction.remove(mFragment);
                }
            }

            transaction.commit();
            manager.executePendingTransactions();
        }
        // With no handler, deviceType and pages keep their previous values, and only the tabs and
        // the page selection below are updated.
        if (newType != CameraModel.NONE)
        {
            // Pages are dropped only on a type change. A reload or rotation for the same type
            // keeps the same instances, which the adapter hands to the pager again after the
            // removal above.
            if (newType != deviceType)
            {
                pages.clear();
            }
            deviceType = newType;
            if (pages.size() == 0)
            {
                // Class lists per type, in page order. The same class may appear twice as two
                // separate pages told apart by index; the defaults menu gives preset 1 to the
                // first and preset 2 to the second.
                Class[] objects = null;
                switch (deviceType)
                {
                    case MOBIUS:
                        objects = (new Class[] {
                                DateTimeSettingsFragment.class, DeviceSettingsFragment.class, TimeSettingsFragment.class, TimeSettingsFragment.class, DurationFragment.class, SliderSettingsFragment.class
                        });
                        break;

                    case N16:
                        objects = (new Class[] {
                                DeviceOptionsFragment.class, VideoOptionsFragment.class, VideoSettingsFragment.class
                        });
                        break;

                    case MOBIUS_2:
                        objects = (new Class[] {
                                RadioOptionsFragment.class, VisibilityToggleFragment.class, RadioSettingsFragment.class, RadioSettingsFragment.class, ChoiceGridFragment.class, ValueInputFragment.class
                        });
                        break;


                    case MOBIUS_MINI:
                        objects = (new Class[] {
                                DateTimeSettingsPage.class, ToggleFragment.class, PanelFragment.class, ModeSelectFragment.class, ModeSelectFragment.class, GridFragment.class, OptionsFragment.class
                        });
                        break;

                    default:
                        break;
                }
                if (objects != null)
                {
                    for(Class objectParam : objects)
                    {
                        // The key joins class name and index, so duplicate classes get distinct
                        // keys: the two TimeSettingsFragment pages of MOBIUS use the class name
                        // followed by 2 and by 3.
                        String key = objectParam.getName() + pages.size();
                        // After a recreate, fragments are taken back from the saved bundle under
                        // their class name and page index, the same key that onSaveInstanceState
                        // writes. Otherwise fresh instances are made.
                        Fragment fragment = savedState == null ? null : getSupportFragmentManager().getFragment(savedState, key);
                        if (fragment == null)
                        {
                            // Pages of a type that was not shown before the recreate are new.
                            fragment = Fragment.instantiate(this, objectParam.getName());
                        }
                        pages.add(fragment);
                    }
                    // Restored fragments that are not pages of this type are removed, or the pager
                    // would attach them in place of the new pages by their position tag. The saved
                    // state serves this first rebuild only; its keys name removed fragments later.
                    if (savedState != null)
                    {
                        FragmentManager manager = getSupportFragmentManager();
                        android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
                        for (Fragment mFragment : manager.getFragments())
                        {
                            if (!pages.contains(mFragment))
                            {
                                transaction.remove(mFragment);
                            }
                        }
                        transaction.commit();
                        manager.executePendingTransactions();
                        savedState = null;
                    }

                }
                // Because getItemPosition returns POSITION_NONE, this makes the pager drop its
                // pages and fetch them again from the new list.
                pagerAdapter.notifyDataSetChanged();
                // The limit equals the page count, for example 6 for MOBIUS, so every page stays
                // created instead of only the neighbours of the current one.
                pager.setOffscreenPageLimit(pages.size());
                pager.setVisibility(View.GONE);
            }
            pager.setOffscreenPageLimit(pages.size());
        }
        // In landscape the in-layout tab views for the type are collected in page order and the
        // others hidden. That gives 7 for MOBIUS_MINI, 6 for MOBIUS and MOBIUS_2 and 3 for N16,
        // matching the page counts, so tab view i selects page i. Action bar tabs are switched off
        // in this mode.
        if (deviceType != CameraModel.NONE&&landscape)
        {
            View generalTab = findViewById(R.id.config_general_tab);
            View videoTab = findViewById(R.id.config_video_tab);
            View infoTab = findViewById(R.id.config_info_tab);
            View firstModeTab = findViewById(R.id.config_first_mode_tab);
            View secondModeTab = findViewById(R.id.config_second_mode_tab);
            View displayTab = findViewById(R.id.config_display_tab);
            View otherTab = findViewById(R.id.config_other_tab);
            View recordingTab = findViewById(R.id.config_recording_tab);
            switch (deviceType)
            {
                case MOBIUS_MINI:
                    tabViews = new View[] {
                            generalTab, videoTab, infoTab, firstModeTab, secondModeTab, displayTab, otherTab
                    };
                    recordingTab.setVisibility(View.GONE);
                    break;

                case MOBIUS:
                case MOBIUS_2:
                    tabViews = new View[] {
                            generalTab, videoTab, firstModeTab, secondModeTab, displayTab, otherTab
                    };
                    recordingTab.setVisibility(View.GONE);
                    infoTab.setVisibility(View.GONE);
                    break;

                case N16:
                    tabViews = new View[] {
                            generalTab, recordingTab, otherTab
                    };
                    videoTab.setVisibility(View.GONE);
                    firstModeTab.setVisibility(View.GONE);
                    secondModeTab.setVisibility(View.GONE);
                    displayTab.setVisibility(View.GONE);
                    infoTab.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

            // Each shown tab view is made visible and sends its clicks to this activity's onClick.
            for(View v:tabViews)
            {
                v.setVisibility(View.VISIBLE);
                v.setOnClickListener(this);
            }

            setTabsVisible(false);
        } else
        {
            setTabsVisible(tabsVisible);
        }
        // Syncing the tabs directly also covers the case where setCurrentItem keeps the same page
        // and so fires no page change.
        onPageSelected(pageViewID);
        pager.setCurrentItem(pageViewID);
    }

    /**
     * Leaves exactly the given tab view selected among tabViews.
     */
    private void selectTab(View tab)
    {
        for (View v : tabViews)
        {
            v.setSelected(false);
        }
        tab.setSelected(true);
    }

    /**
     * Used on USB attach and before each load, so that a progress view shows instead of stale
     * pages while the handler works; onLoaded and the failure callbacks hide usbView again.
     */
    private void showUsbPrompt()
    {
        usbView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the layout and binds every view field. It is called in onCreate and again on each
     * configuration change, which replaces all views. Because the new pager is a new object, it is
     * attached to the kept adapter and passed again to all six handlers.
     */
    private void initViews()
    {
        setContentView(R.layout.config_activity);
        // Small screens always use action-bar tabs.
        landscape = ScreenSizeResolver.getScreenSize(this) != ScreenSizeResolver.ScreenSize.SMALL
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        CharSequence description = null;
        CharSequence title = null;
        // loadingView is non-null only on a repeat call, so the texts shown before the change are
        // copied into the new views below.
        if (loadingView != null)
        {
            description = messageText.getText();
            title = titleText.getText();
        }
        contentView = findViewById(R.id.config_content);
        loadingView = findViewById(R.id.config_message_area);
        titleText = (TextView)findViewById(R.id.config_title_text);
        messageText = (TextView)findViewById(R.id.config_message_text);
        actionButton = (Button)findViewById(R.id.config_action_button);
        usbView = findViewById(R.id.config_usb_view);
        emptyView = findViewById(R.id.config_empty_view);
        // The fresh layout starts with the pages shown; onCreate and onConfigurationChanged set
        // the visibility they need right after.
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        usbView.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        if (description != null)
        {
            titleText.setText(title);
            messageText.setText(description);
        }
        pager = (android.support.v4.view.ViewPager)findViewById(R.id.config_pager);
        pager.setOnPageChangeListener(pageListener);
        pager.setAdapter(pagerAdapter);
        mobiusUsbState.setViewPager(pager);
        n16UsbState.setViewPager(pager);
        miniUsbState.setViewPager(pager);
        dvConfigsState.setViewPager(pager);
        mobiusFileState.setViewPager(pager);
        n16FileState.setViewPager(pager);

    }

    /**
     * In landscape, tab view i is marked as selected. Otherwise, selecting bar tab i calls
     * tabListener, which sets the pager to the same page, so the round trip ends there. An index
     * beyond the current tab count is ignored.
     */
    private void onPageSelected(int i)
    {
        if (landscape)
        {
            if (deviceType != CameraModel.NONE&&tabViews.length > 0)
            {
                selectTab(tabViews[i]);
            }
        } else
        {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                if (actionBar.getTabCount() > i)
                {
                    actionBar.setSelectedNavigationItem(i);
                    return;
                }

            }
        }
    }

    private void setContentVisible(boolean visible)
    {
        // true shows contentView and hides loadingView (GONE). false makes contentView
        // INVISIBLE, so it keeps its layout space, and shows loadingView.
        contentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        loadingView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * With true in landscape, any action bar tabs are cleared because the in-layout tabs are used.
     * With true otherwise, the tab set for deviceType is added once: 7 tabs for MOBIUS_MINI, 6 for
     * MOBIUS and MOBIUS_2, and 3 for N16, equal to their page counts, while NONE adds none. False
     * switches to standard navigation and removes the tabs.
     */
    private void setTabsVisible(boolean visibility)
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            if (visibility)
            {
                if (landscape)
                {
                    if (actionBar.getTabCount() > 0)
                    {
                        actionBar.removeAllTabs();
                    }
                }
                // Tabs are added only when none exist, so repeated calls never duplicate them.
                if (actionBar.getTabCount() == 0 && !landscape)
                {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                    switch (deviceType)
                    {
                        case MOBIUS_MINI:{
                            actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_general).setTabListener(tabListener));
                            actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_video).setTabListener(tabListener));
                            actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_info).setTabListener(tabListener));
                        } break;
                        case MOBIUS_2:
                        case MOBIUS:{
                            actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_general).setTabListener(tabListener));
                            actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_video).setTabListener(tabListener));
                        } break;
                        case N16:
                            actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_general).setTabListener(tabListener));
                            actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_recording).setTabListener(tabListener));
                            actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_other).setTabListener(tabListener));
                            return;
                        default:
                            return;
                    }
                    // These four tabs follow the type-specific first tabs for MOBIUS_MINI, MOBIUS
                    // and MOBIUS_2 only, since N16 and NONE have already returned.
                    actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_first_mode).setIcon(resources.getDrawable(R.drawable.config_tab_icon_first)).setTabListener(tabListener));
                    actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_second_mode).setIcon(resources.getDrawable(R.drawable.config_tab_icon_second)).setTabListener(tabListener));
                    actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_display).setIcon(resources.getDrawable(R.drawable.config_tab_icon_display)).setTabListener(tabListener));
                    actionBar.addTab(actionBar.newTab().setText(R.string.config_tab_other).setTabListener(tabListener));
                    return;
                }
            } else
            {
                // Standard navigation hides the tab strip.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                if (actionBar.getTabCount() > 0)
                {
                    actionBar.removeAllTabs();
                    return;
                }
            }
        }
    }

    /**
     * The order matters: applyMode builds the fragments for the handler's device type before
     * loadAsync starts, and the connecting prompt covers them until stateListener reports a
     * result. Tabs stay off and page 0 stays selected until onLoaded.
     */
    private void refreshState()
    {
        if (currentState != null)
        {
            applyMode(0, false, false);
            showUsbPrompt();
            currentState.loadAsync();
        }
    }

    /**
     * Needs the menu items from onCreateOptionsMenu. Save and reload disable them, and onLoaded
     * and onSaveFailed enable them again.
     */
    private void setActionsEnabled(boolean boolValue)
    {
        saveItem.setEnabled(boolValue);
        cancelItem.setEnabled(boolValue);
        applyItem.setEnabled(boolValue);
    }

    /**
     * Interrupts any running storage scan so that it cannot swap in another file, detects the type
     * of configFile, and hands the file to the matching file handler before refreshState loads it.
     * An unknown type shows the unreadable-file message instead and leaves currentState as it was.
     */
    final void loadConfig()
    {
        if (configFile == null)
        {
            return;
        }

        if (workerThread != null)
        {
            workerThread.interrupt();
        }

        CameraModel detectedType = detectDeviceType();
        if (detectedType != CameraModel.NONE)
        {
            // MOBIUS_2 files go to the DvConfigs.bin handler. The other types go to the file handlers,
            // which share the SettingsFileHandler storage field.
            if (detectedType == CameraModel.MOBIUS_2)
            {
                currentState = dvConfigsState;
                dvConfigsState.storage = configFile;
            } else
            {
                if (detectedType == CameraModel.MOBIUS)
                {
                    currentState = mobiusFileState;
                } else
                {
                    currentState = n16FileState;
                }
                ((SettingsFileHandler)currentState).storage = configFile;
            }

            refreshState();
        } else
        {
            titleText.setText(R.string.config_unreadable_title);
            messageText.setText(Html.fromHtml(String.format(getString(R.string.config_unreadable_message), getString(R.string.config_file_name))));
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Acts on the same three menu items as setActionsEnabled; they are hidden at menu creation and
     * shown by onLoaded.
     */
    private void setActionsVisible(boolean visibility)
    {
        saveItem.setVisible(visibility);
        cancelItem.setVisible(visibility);
        applyItem.setVisible(visibility);
    }

    /**
     * Looks for syscfg/DvConfigs.bin under the storage folders the user has already granted, on a
     * background thread and only on API 21 and above; on older versions nothing happens. After a
     * 3250 ms wait it checks up to 20 times, 500 ms apart, about 13.25 s in all, and then asks the
     * user to pick a folder.
     */
    private void scanStorage()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (workerThread != null)
            {
                workerThread.interrupt();
            }
            Thread thread = new Thread(new Runnable() {

                @Override
                public final void run()
                {
                    // Tree URIs are read and wrapped once, before the waiting starts, so folders
                    // granted during the scan are not seen by this thread.
                    Uri uris[] = StorageAccessActivity.StorageAccessHelper.getPersistedUris(ConfigurationActivity.this);
                    DocumentFile fileObjs[] = new DocumentFile[uris.length];
                    for (int i = 0; i < uris.length; i++)
                    {
                        fileObjs[i] = DocumentFile.fromTreeUri(ConfigurationActivity.this, uris[i]);
                    }

                    try
                    {
                        Thread.sleep(3250L);
                        int counter = 0;
                        while (counter < 20)
                        {
                            for (DocumentFile folder : fileObjs)
                            {
                                // The first persisted folder that holds syscfg/DvConfigs.bin ends
                                // the scan and is loaded, also when an earlier session set
                                // configFile. A folder without it is passed over.
                                if (folder.exists())
                                {
                                    AbstractFile abstractFile = findConfigFile(AbstractFile.fromObject(ConfigurationActivity.this, folder));

                                    if (abstractFile == null)
                                    {
                                        continue;
                                    }
                                    configFile = abstractFile;
                                    // The load runs on the UI thread because loadConfig updates
                                    // views.
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public final void run() {
                                            loadConfig();
                                        }
                                    });
                                    workerThread = null;
                                    return;
                                }
                            }
                            Thread.sleep(500L);
                            counter++;
                        }
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {

                            @Override
                            public final void run() {
                                // Reached after 20 rounds without a file; the storage access
                                // prompt then replaces the pages and the connecting prompt.
                                setTabsVisible(false);
                                contentView.setVisibility(View.GONE);
                                usbView.setVisibility(View.GONE);
                                UiUtils.fadeToggle(emptyView, new UiUtils.ToggleCallback() {

                                    @Override
                                    public final void onFinished()
                                    {
                                        titleText.setText(R.string.config_storage_access_title);
                                        messageText.setText(Html.fromHtml(getString(R.string.config_storage_access_message)));
                                        actionButton.setText(R.string.config_storage_access_button);
                                        actionButton.setVisibility(View.VISIBLE);
                                        actionButton.setOnClickListener(new android.view.View.OnClickListener() {

                                            @Override
                                            public final void onClick(View v) {
                                                StorageAccessActivity.StorageAccessHelper.requestAccess(ConfigurationActivity.this, null, new StorageAccessActivity.StorageAccessHelper.ResultCallback() {

                                                    @Override
                                                    public final void onStorageResult(AbstractFile directory, boolean result)
                                                    {
                                                        // For a granted folder, its DvConfigs.bin becomes
                                                        // configFile; a folder without it gives null, and
                                                        // loadConfig then returns without any change.
                                                        if (result)
                                                        {
                                                            configFile = findConfigFile(directory);
                                                            loadConfig();
                                                        }
                                                    }

                                                });
                                            }

                                        });
                                    }

                                });
                            }

                        });
                    }
                    catch (InterruptedException interruptedexception)
                    {

                    }
                    // Reached after the prompt was posted, or after an interrupt from loadConfig,
                    // a new scan or a detach, which ends the thread with no screen change; either
                    // way the field is cleared.
                    workerThread = null;

                }

            });
            workerThread = thread;
            thread.start();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK&&reqCode == 2)
        {
            data.getByteArrayExtra("data");
        }
    }

    /**
     * Handles clicks on the landscape tab views: every tab is deselected, the pager moves to the
     * index of the clicked one, and the clicked view is selected. Clicking tabViews[2] shows page
     * 2.
     */
    @Override
    public void onClick(View view)
    {

        int i = 0;
        while (i < tabViews.length)
        {
            tabViews[i].setSelected(false);
            if (tabViews[i] == view)
            {
                pager.setCurrentItem(i);
            }
            i++;
        }

        view.setSelected(true);
    }

    /**
     * Rebuilds the layout in place while keeping the activity, its pages and its handlers. The
     * page index and content visibility are read before initViews replaces the views. applyMode
     * then puts the same fragments into the new pager, and the old visibility is restored last.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        int currentPosition = pager.getCurrentItem();
        boolean contentVisible = contentView.getVisibility() == View.VISIBLE;
        initViews();
        applyMode(currentPosition, contentVisible, true);
        setContentVisible(contentVisible);
    }

    /**
     * Creates the six handlers, all sharing stateListener, and the USB and storage watchers before
     * initViews, which passes the pager to each handler. The first screen depends on what is
     * present: a connected device, a folder the watcher already reports, or neither. Monitoring
     * starts only in a posted task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        resources = getResources();
        // NONE tells applyMode that there are no old fragments to remove yet.
        deviceType = CameraModel.NONE;
        pages = new ArrayList<>();
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setTitle(R.string.config_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(45, 45, 45)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.rgb(85, 85, 85)));
            UiUtils.disablePermanentMenuKey(this);
        }
        mobiusUsbState = new UsbMobiusConfigHandler(this);
        mobiusUsbState.listener = stateListener;
        n16UsbState = new UsbN16SettingsHandler(this);
        n16UsbState.listener = stateListener;
        usbMonitor = new UsbDeviceManager(this, usbListener);
        usbMonitor.addFilter(DevicePrefs.mobiusFilter);
        usbMonitor.addFilter(DevicePrefs.mobiusUpdateFilter);
        usbMonitor.addFilter(DevicePrefs.n16Filter);
        usbMonitor.addFilter(DevicePrefs.mobius2UpdateFilter);
        usbMonitor.addFilter(DevicePrefs.mobius2Filter);
        usbMonitor.addFilter(DevicePrefs.miniFilter);
        usbMonitor.addFilter(DevicePrefs.miniUpdateFilter);


        dvConfigsState = new DvConfigsFileHandler(this);
        dvConfigsState.listener = stateListener;
        mobiusFileState = new MobiusSettingsFileHandler(this);
        mobiusFileState.listener = stateListener;
        n16FileState = new N16SettingsFileHandler(this);
        n16FileState.listener = stateListener;
        miniUsbState = new ConfigUsbMobiusMiniHandler(this);
        miniUsbState.listener = stateListener;
        configWatcher = new StorageScanner(fileListener);
        configWatcher.addRelativePath("/SYSCFG.TXT");
        configWatcher.addRelativePath("/syscfg/DvConfigs.bin");
        initViews();
        ArrayList<UsbDevice> devlist = usbMonitor.findDevices();
        if (devlist.size() > 0)
        {
            setContentVisible(false);
            // Only the first device in the list decides the first screen.
            UsbDevice dev = devlist.get(0);
            // These four filters mark the devices whose settings this activity reads, which get
            // the connecting prompt; a mini or update-mode device gets an explanatory message
            // instead.
            if(DevicePrefs.mobiusFilter.matches(dev)||DevicePrefs.n16Filter.matches(dev)||DevicePrefs.mobius2Filter.matches(dev)||DevicePrefs.miniUpdateFilter.matches(dev)) {
                emptyView.setVisibility(View.GONE);
                usbView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                usbView.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                if(DevicePrefs.miniFilter.matches(dev)) {
                    titleText.setText(R.string.config_mini_title);
                    messageText.setText(R.string.config_mini_message);
                } else {
                    titleText.setText(R.string.config_other_mode_title);
                    messageText.setText(R.string.config_other_mode_message);
                }
            }
        } else
        {

            // A folder the watcher already reports also gets the connecting prompt.
            if (configWatcher.takeFoundFolders().length > 0)
            {
                setContentVisible(false);
                emptyView.setVisibility(View.GONE);
                usbView.setVisibility(View.VISIBLE);
            } else
            {
                setTabsVisible(false);
                setContentVisible(false);
                titleText.setText(R.string.config_no_device_title);
                messageText.setText(R.string.config_no_device_message);
                actionButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

        }
        // Posted to the decor view, so monitoring and scanning begin after onCreate has finished
        // and the listeners find their views in place.
        getWindow().getDecorView().getRootView().post(new Runnable() {

            @Override
            public final void run() {
                usbMonitor.startMonitoring();
                configWatcher.startScanning();
            }

        });
    }

    /**
     * Binds the three action items: config_action_reload to cancelItem, config_action_save to
     * saveItem and config_action_defaults to applyItem. They start hidden and appear when onLoaded
     * runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.config_menu, menu);
        cancelItem = menu.findItem(R.id.config_action_reload);
        saveItem = menu.findItem(R.id.config_action_save);
        applyItem = menu.findItem(R.id.config_action_defaults);

        setActionsVisible(false);
        return true;
    }

    /**
     * The watchers are released before the superclass call; the null checks cover an onCreate that
     * did not get as far as creating them.
     */
    @Override
    public void onDestroy()
    {

        if (usbMonitor != null)
        {
            usbMonitor.closeAll();
        }
        if (configWatcher != null)
        {
            configWatcher.stopScanning();
        }
        super.onDestroy();
    }

    /**
     * Defaults fills the current pages with fixed values. Reload and save go to currentState,
     * storage opens the system storage settings, and home closes the activity. Save and reload
     * disable the actions first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Defaults touch only the page fragments for deviceType, and no handler is called.
            // Every pages.get(i) cast must match the class at index i in applyMode's list for that
            // type. With NONE nothing is set, but the toast still shows.
            case R.id.config_action_defaults:
                switch (deviceType) {

                    // MOBIUS_MINI pages 0 to 6; the two ModeSelectFragment pages at 3 and 4 get
                    // presets 1 and 2.
                    case MOBIUS_MINI:{
                        DateTimeSettingsPage mFragment = ((DateTimeSettingsPage)pages.get(0));
                        mFragment.setSyncMode(1);
                        mFragment.setAutoMode(1);
                        mFragment.setDstMode(1);
                        mFragment.setHourMode(0);
                        mFragment.setDateMode(0);
                        mFragment.setTempMode(1);
                        mFragment.setClockMode(0);
                        mFragment.setSourceMode(0);
                        mFragment.setWeekMode(0);
                        mFragment.setSecondsMode(0);
                        mFragment.setLeapMode(0);

                        ToggleFragment mToggleFragment = ((ToggleFragment)pages.get(1));
                        mToggleFragment.setFirstGroupSelection(0);
                        mToggleFragment.setSecondGroupSelection(0);
                        mToggleFragment.setThirdGroupSelection(0);
                        mToggleFragment.setFourthGroupSelection(0);

                        PanelFragment mPanelFragment = ((PanelFragment)pages.get(2));
                        mPanelFragment.setFirstSelection(0);
                        mPanelFragment.setSecondSelection(1);
                        mPanelFragment.setThirdSelection(0);
                        mPanelFragment.setLevelProgress(1);
                        mPanelFragment.setFourthSelection(4);
                        mPanelFragment.setFifthSelection(0);
                        mPanelFragment.setSixthSelection(0);
                        mPanelFragment.setSeventhSelection(1);

                        ModeSelectFragment mFragment2 = ((ModeSelectFragment)pages.get(3));
                        mFragment2.applyPreset(1);

                        ModeSelectFragment mFragment3 = ((ModeSelectFragment)pages.get(4));
                        mFragment3.applyPreset(2);

                        GridFragment mGridFragment = ((GridFragment)pages.get(5));
                        mGridFragment.setFirstGroupSelection(0);
                        mGridFragment.setSecondGroupSelection(0);
                        mGridFragment.setThirdGroupSelection(0);
                        mGridFragment.setFourthGroupSelection(0);
                        mGridFragment.setFifthGroupSelection(0);
                        mGridFragment.setSixthGroupSelection(0);
                        mGridFragment.setSeventhGroupSelection(0);

                        OptionsFragment mOptionsFragment = ((OptionsFragment)pages.get(6));
                        mOptionsFragment.setFirstProgress(2);
                        mOptionsFragment.setSecondProgress(6);
                        mOptionsFragment.setThirdProgress(6);
                        mOptionsFragment.setRadioSelection(0);
                        mOptionsFragment.setCheckOne(0);
                        mOptionsFragment.setCheckTwo(0);
                        mOptionsFragment.setRadioGroupTwoSelection(0);

                    } break;
                    // MOBIUS pages 0 to 5; the two TimeSettingsFragment pages at 2 and 3 get
                    // presets 1 and 2.
                    case MOBIUS:{
                        DateTimeSettingsFragment dateTimeFragment = ((DateTimeSettingsFragment)pages.get(0));
                        dateTimeFragment.setOption(1);
                        dateTimeFragment.setTimeFormat(0);
                        dateTimeFragment.setDateFormat(1);
                        dateTimeFragment.setMonthFormat(1);
                        dateTimeFragment.setHourFormat(0);
                        dateTimeFragment.setAmPmFormat(0);
                        dateTimeFragment.setSecondFormat(0);
                        dateTimeFragment.setYearFormat(0);
                        dateTimeFragment.setZoneFormat(1);
                        dateTimeFragment.setWeekFormat(0);
                        dateTimeFragment.setWeekStart(1);
                        dateTimeFragment.setLocaleFormat(4);

                        DeviceSettingsFragment optionsFragment = ((DeviceSettingsFragment) pages.get(1));
                        optionsFragment.setEnabledChoice(0);
                        optionsFragment.setSecondChoice(1);
                        optionsFragment.setLevel(2);
                        optionsFragment.setChoice(0);
                        optionsFragment.setZeroOne(0);
                        optionsFragment.setPrimaryState(0);
                        optionsFragment.setActive(0);
                        optionsFragment.setValue("REC_");

                        TimeSettingsFragment timeFragment = ((TimeSettingsFragment) pages.get(2));
                        timeFragment.applyPreset(1);

                        TimeSettingsFragment secondTimeFragment = ((TimeSettingsFragment) pages.get(3));
                        secondTimeFragment.applyPreset(2);

                        DurationFragment durationFragment = ((DurationFragment) pages.get(4));
                        durationFragment.setRadioAB(0);
                        durationFragment.setRadioCD(0);
                        durationFragment.setRadioEFGH(0);
                        durationFragment.setSlot(0);
                        durationFragment.setDuration(60);

                        SliderSettingsFragment slideFragment = ((SliderSettingsFragment) pages.get(5));
                        slideFragment.setFirstSlider(0);
                        slideFragment.setSecondSlider(0);
                        slideFragment.setThirdSlider(0);
                        slideFragment.setFourthSlider(0);
                        slideFragment.setSecondGroup(0);
                        slideFragment.setFirstGroup(0);
                        slideFragment.setFirstValues(255,255,255);
                        slideFragment.setSecondValues(255,255,255);
                        slideFragment.setThirdValues(255,255,255);
                        slideFragment.setFirstCheck(0);
                        slideFragment.setSecondCheck(0);
                    } break;
                    // N16 pages 0 to 2, in the order of the N16 class list in applyMode.
                    case N16:{

                        DeviceOptionsFragment mOptionsFragment = ((DeviceOptionsFragment)pages.get(0));
                        mOptionsFragment.setPrimaryChoice(1);
                        mOptionsFragment.setSecondaryChoice(0);
                        mOptionsFragment.setTertiaryChoice(0);
                        mOptionsFragment.setQuaternaryChoice(1);
                        mOptionsFragment.setQuinaryChoice(2);
                        mOptionsFragment.setSenaryChoice(1);
                        mOptionsFragment.setSeptenaryChoice(0);
                        mOptionsFragment.setOctaryChoice(0);
                        mOptionsFragment.setNonaryChoice(2);
                        mOptionsFragment.setDenaryChoice(0);
                        mOptionsFragment.setUndenaryChoice(0);

                        VideoOptionsFragment mOptionsFragment2 = ((VideoOptionsFragment)pages.get(1));
                        mOptionsFragment2.setPrimaryChoice(1);
                        mOptionsFragment2.setSecondaryChoice(0);
                        mOptionsFragment2.setTertiaryChoice(0);
                        mOptionsFragment2.setQuaternaryChoice(0);
                        mOptionsFragment2.setQuinaryChoice(1);
                        mOptionsFragment2.setSenaryChoice(0);
                        mOptionsFragment2.setSeptenaryChoice(0);
                        mOptionsFragment2.setOctaryChoice(3);
                        mOptionsFragment2.setNonaryChoice(0);
                        mOptionsFragment2.setFinalChoice(2);

                        VideoSettingsFragment mVideoFragment = ((VideoSettingsFragment)pages.get(2));
                        mVideoFragment.setSeekBarOneProgress(2);
                        mVideoFragment.setSeekBarTwoProgress(2);
                        mVideoFragment.setSeekBarThreeProgress(2);
                        mVideoFragment.setModeChoice(0);
                        mVideoFragment.setGroupChoice(0);

                    } break;
                    // MOBIUS_2 pages 0 to 5; the two RadioSettingsFragment pages at 2 and 3 get
                    // presets 1 and 2.
                    case MOBIUS_2:{
                        RadioOptionsFragment radioFragment = ((RadioOptionsFragment)pages.get(0));
                        radioFragment.selectStyle(0);
                        radioFragment.selectSort(0);
                        radioFragment.selectAlign(1);
                        radioFragment.selectSpacing(0);
                        radioFragment.selectMode(1);
                        radioFragment.selectWeight(0);
                        radioFragment.selectShadow(0);
                        radioFragment.selectColor(1);
                        radioFragment.selectTheme(1);
                        radioFragment.selectBorder(0);
                        radioFragment.selectFont(0);
                        radioFragment.selectIcon(1);

                        VisibilityToggleFragment toggleFragment = ((VisibilityToggleFragment)pages.get(1));
                        toggleFragment.selectDisplayMode(0);
                        toggleFragment.selectSortOrder(0);
                        toggleFragment.selectLayoutOption(0);

                        RadioSettingsFragment settingsFragment = ((RadioSettingsFragment)pages.get(2));
                        settingsFragment.applyPreset(1);

                        RadioSettingsFragment settingsFragment2 = ((RadioSettingsFragment)pages.get(3));
                        settingsFragment2.applyPreset(2);

                        ChoiceGridFragment gridFragment = ((ChoiceGridFragment)pages.get(4));
                        gridFragment.selectTypeOption(1);
                        gridFragment.selectCategory(0);
                        gridFragment.selectPriority(0);
                        gridFragment.selectFormat(0);

                        ValueInputFragment valueFragment = ((ValueInputFragment)pages.get(5));
                        valueFragment.setFirstProgress(0);
                        valueFragment.setSecondProgress(0);
                        valueFragment.setThirdProgress(0);
                        valueFragment.setFourthProgress(0);
                        valueFragment.selectSecondGroupRadio(0);
                        valueFragment.selectFirstGroupRadio(0);
                        valueFragment.setFirstValues(255,255,255);
                        valueFragment.setSecondValues(255,255,255);
                        valueFragment.setThirdValues(255,255,255);
                        valueFragment.setFirstCheck(0);
                        valueFragment.setSecondCheck(0);
                        valueFragment.selectThirdGroupRadio(0);
                        valueFragment.selectFourthGroupRadio(0);

                    } break;
                    default:
                        break;
                }
                Toast.makeText(ConfigurationActivity.this, R.string.config_defaults_toast, Toast.LENGTH_SHORT).show();
                break;
            // The actions stay disabled until onLoaded turns them back on.
            case R.id.config_action_reload:
                setActionsEnabled(false);
                Toast.makeText(this, R.string.config_reload_toast, Toast.LENGTH_SHORT).show();
                currentState.loadAsync();
                break;
            // If a save is already running, as marked by busy, this press only leaves the actions
            // disabled and starts no new thread. Otherwise busy is set here, before SaveTask runs
            // on its own thread.
            case R.id.config_action_save:
                setActionsEnabled(false);
                Toast.makeText(this, R.string.config_save_toast, Toast.LENGTH_SHORT).show();
                ConfigHandler state = currentState;
                if (state.busy)
                    break;
                state.busy = true;
                new Thread(new SaveTask(state)).start();
                break;

            case R.id.config_action_storage:
                // Opens the system memory card settings screen through its intent action.
                startActivity(new Intent("android.settings.MEMORY_CARD_SETTINGS"));
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only requestCode 1 is handled. Any denied permission shows a retry
        // screen and stops there.
        if (permissions.length != 0&&grantResults.length != 0&&requestCode == 1)
        {
            for(int result:grantResults)
            {
                if (result == PackageManager.PERMISSION_DENIED)
                {
                    setTabsVisible(false);
                    contentView.setVisibility(View.GONE);
                    usbView.setVisibility(View.GONE);
                    UiUtils.fadeToggle(emptyView, new UiUtils.ToggleCallback() {

                        @Override
                        public final void onFinished()
                        {
                            titleText.setText(R.string.storage_permission_title);
                            messageText.setText(Html.fromHtml(getString(R.string.config_storage_denied_message)));
                            actionButton.setText(R.string.config_storage_denied_button);
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setOnClickListener(new android.view.View.OnClickListener() {

                                @Override
                                public final void onClick(View v) {

                                    // The button asks again only while the permission is still not
                                    // granted.
                                    if (PermissionHelper.checkPermission(ConfigurationActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
                                    {
                                        PermissionHelper.requestPermissions(ConfigurationActivity.this, new String[] {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        });
                                    }
                                }
                            });
                        }
                    });
                    return;
                }
            }

            // With every permission granted, a null configFile leads to the storage scan used for
            // mobius2Filter devices; a set one is loaded directly.
            if(configFile==null)
            {
                scanStorage();
            } else
            {
                loadConfig();
            }

        }
    }

    /**
     * Only fragments that are currently added are written; applyMode makes fresh instances for the
     * others on recreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        FragmentManager manager = getSupportFragmentManager();
        // Added pages are stored under their class name and page index, the key that applyMode
        // reads back on recreate.
        for(int i = 0; i < pages.size(); i++)
        {
            Fragment mFragment = pages.get(i);
            if (mFragment.isAdded())
            {
                manager.putFragment(savedState, mFragment.getClass().getName() + i, mFragment);
            }
        }

    }
}
