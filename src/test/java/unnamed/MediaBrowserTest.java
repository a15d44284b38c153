/*
 * End-to-end Robolectric tests of the media browser: it is opened from the launcher, lists its
 * phone and card pages, and is checked on how it shows, opens, renames, deletes, copies, moves and
 * shares media. MediaFiles writes test images, videos and junk files with chosen modification
 * times into fixed folders under MediaFiles.EXT. Before each test those folders are emptied, a
 * preference is set and storage permission is granted. Helpers open the browser, switch to the
 * phone tab, wait until a page has loaded a given item count, scroll a cell into view, pick popup
 * entries and confirm dialogs. Background loading is awaited with MediaFiles.waitFor after the
 * main looper has been idled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.MainActivity;
import cz.sollaria.mobiusactioncam.R;
import cz.sollaria.mobiusactioncam.browser.MediaBrowserActivity;
import cz.sollaria.mobiusactioncam.player.MediaPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * DevicePrefs fixes the phone's media folder once per sandbox. A config of its own (the package named matches no
 * class) gives this class its own sandbox, so the folder lies in MediaFiles.EXT, set before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "unnamed.media")
public class MediaBrowserTest {
    /**
     * Holds the card folder of the copy and move test and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File phone = new File(MediaFiles.EXT, "DCIM/MobiusActionCam");
    /**
     * Rounded down to whole seconds, so 12345 ms becomes 12000; file times are set relative to it.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;
    /**
     * Set only by openFromLauncher, so tearDown closes the browser only if one was opened.
     */
    private ActivityController<MediaBrowserActivity> controller;

    @BeforeClass
    public static void external() {
        // Points the Environment's external storage directory at MediaFiles.EXT.
        ShadowEnvironment.setExternalStorageDirectory(MediaFiles.EXT.toPath());
    }

    @Before
    public void setUp() {
        // Repeated before each test because Robolectric resets shadow state between tests.
        external();
        // Empties both scanned folders; listFiles gives null when a folder does not exist yet,
        // which is skipped.
        for (File dir : new File[] {phone, new File(MediaFiles.EXT, "DCIM/UsbCAMERA")}) {
            File[] files = dir.listFiles();
            if (files != null) for (File file : files) file.delete();
        }
        phone.mkdirs();
        // commit() writes synchronously, so the flag is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("info_not_show", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MediaBrowserActivity openFromLauncher() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.mediaBrowserButton).performClick();
        // Starting the browser from the intent the launcher button fired keeps whatever extras the
        // launcher put in it.
        controller = Robolectric.buildActivity(MediaBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return controller.get();
    }

    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the requested type, or fails naming that type.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        throw new AssertionError(type.getName());
    }

    /** Opens the browser on its phone page, once the page has loaded that many items. */
    private LocalFragment phonePage(int count) {
        MediaBrowserActivity browser = openFromLauncher();
        // Tab index 1 holds the phone page in this browser.
        browser.getActionBar().selectTab(browser.getActionBar().getTabAt(1));
        LocalFragment local = page(browser, LocalFragment.class);
        loaded(local, count);
        return local;
    }

    static void loaded(MediaBrowserFragment page, int count) {
        // Idling first runs the posted main-thread work that delivers loaded items.
        shadowOf(Looper.getMainLooper()).idle();
        // Loaded means the page shows exactly count items and its error view is gone.
        MediaFiles.waitFor(() -> page.getItemCount() == count && page.errorView.getVisibility() == View.GONE);
    }

    /** Shows the card page on a folder laid out like a camera card, as StorageMonitor hands it over. */
    private DeviceFragment cardPage(LocalFragment local, File card, int count) {
        DeviceFragment device = page(local.getActivity(), DeviceFragment.class);
        // The folder is set directly on the device manager before refresh(), so the card page
        // scans the temporary folder.
        device.deviceManager.currentFolder = AbstractFile.fromObject(app, card);
        device.refresh();
        loaded(device, count);
        return device;
    }

    private static View cell(MediaBrowserFragment page, int position) {
        page.recyclerView.scrollToPosition(position);
        // Waits until the RecyclerView has laid out and bound a holder for that position.
        MediaFiles.waitFor(() -> page.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return page.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the cell and picks the popup entry with the given id. */
    private static void popup(MediaBrowserFragment page, int position, int itemId) {
        cell(page, position).findViewById(R.id.thumbnail_container).performLongClick();
        ListPopupMenu menu = page.popupMenu;
        // The row index of the popup list follows the order of its items, so it is what
        // performItemClick needs.
        for (int i = 0; i < menu.items.size(); i++)
            if (menu.items.get(i).getItemId() == itemId) {
                menu.listView.performItemClick(null, i, 0);
                return;
            }
        throw new AssertionError("no popup item " + itemId);
    }

    private static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Idling after the click lets the dialog's posted work run before the test checks the
        // result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void listsPhoneMediaNewestFirstFromTheLauncher() throws Exception {
        // Newest first across both folders: recent (now-10 s), usb (now-20 s) from the UsbCAMERA
        // folder, then old (now-30 s).
        MediaFiles.jpeg(phone, "old.jpg", now - 30000);
        MediaFiles.avi(phone, "recent.avi", now - 10000);
        MediaFiles.jpeg(new File(MediaFiles.EXT, "DCIM/UsbCAMERA"), "usb.JPG", now - 20000);
        LocalFragment local = phonePage(3);
        assertEquals("recent", local.items.get(0).fileName);
        assertEquals(MediaItem.LoadState.VIDEO, local.items.get(0).state);
        assertEquals("usb", local.items.get(1).fileName);
        assertEquals("old", local.items.get(2).fileName);
        assertEquals(2, local.getActivity().getActionBar().getTabCount());
        // Opening the browser is expected to record a first successful start time above zero.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("first_successful_start_MEDIA_PLAYER", 0) > 0);
    }

    @Test
    public void cellsShowTextsThumbnailAndCachedMetadata() throws Exception {
        File image = MediaFiles.jpeg(phone, "photo.jpg", now - 30000);
        MediaFiles.avi(phone, "clip.avi", now - 20000);
        // 500 zero bytes are the newest item, so the unreadable file takes position 0, the clip
        // position 1 and the photo position 2.
        MediaFiles.write(phone, "junk.mp4", new byte[500], now - 10000);
        LocalFragment local = phonePage(3);
        MediaItem photo = local.items.get(2);
        View photoCell = cell(local, 2);
        assertEquals("photo", text(photoCell, R.id.label_title));
        assertEquals(photo.dateText, text(photoCell, R.id.label_date));
        assertEquals(photo.sizeText, text(photoCell, R.id.label_size));
        // 1 << 40 bytes is formatted as "1 TB".
        assertEquals("1 TB", FileUtils.formatFileSize(1L << 40));
        assertEquals("64 × 48", text(photoCell, R.id.label_duration));
        // The video cell shows its duration text, a newline, then the resolution.
        assertEquals(local.items.get(1).durationText + "\n160 × 40", text(cell(local, 1), R.id.label_duration));
        assertEquals(app.getString(R.string.state_unreadable), text(cell(local, 0), R.id.label_duration));

        ThumbnailCache thumbnails = ThumbnailCache.getInstance(app);
        // The thumbnail must be in memory and also written to a file named by cacheDir plus the
        // item's hash code.
        MediaFiles.waitFor(() -> thumbnails.get(photo.hashCode()) != null && new File(thumbnails.cacheDir + photo.hashCode()).exists());
        File metadata = new File(app.getExternalCacheDir(), "metadata/" + photo.hashCode());
        MediaFiles.waitFor(metadata::exists);

        // Same path, size and date but unreadable bytes: a rescan takes the cached metadata
        Files.write(image.toPath(), new byte[(int) image.length()]);
        // Writing the file changed its time; restoring it keeps path, size and date equal, so the
        // rescan is expected to reuse cached metadata.
        image.setLastModified(now - 30000);
        local.refresh();
        loaded(local, 3);
        assertEquals("64 × 48", local.items.get(2).resolutionText);
    }

    @Test
    public void aRescanChangesTheShownListOnTheMainThreadOnly() throws Exception {
        MediaFiles.jpeg(phone, "one.jpg", now);
        LocalFragment local = phonePage(1);
        MediaFiles.jpeg(phone, "two.jpg", now - 1000);
        ArrayList<Runnable> background = new ArrayList<>();
        // New AsyncTasks are captured instead of run, so the test runs the background part itself.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        local.refresh();
        // Restores the normal executor before anything else is scheduled.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.get(0).run();
        // Running the background part on the test thread changes nothing yet; the new list appears
        // only after the main looper is idled in loaded().
        assertEquals(1, local.items.size());
        loaded(local, 2);
    }

    @Test
    public void recycledCellKeepsItsPlaceholderAndMemoryCacheHoldsTwentyMegabytes() throws Exception {
        MediaFiles.jpeg(phone, "shot.jpg", now - 1000);
        MediaFiles.write(phone, "bad.mp4", new byte[500], now);
        LocalFragment local = phonePage(2);
        ThumbnailCache thumbnails = ThumbnailCache.getInstance(app);
        int shot = local.items.get(1).hashCode();
        cell(local, 1);
        MediaFiles.waitFor(() -> thumbnails.get(shot) != null);
        // Removing the cached thumbnail forces the next bind to start a new load task.
        thumbnails.remove(shot);
        MediaListAdapter.ViewHolder holder = (MediaListAdapter.ViewHolder) local.adapter.onCreateViewHolder(local.recyclerView, 0);
        local.adapter.onBindViewHolder(holder, 1);
        AsyncTask<?, ?, ?> load = holder.loadTask;
        // Rebinding the holder to position 0 before the load finishes must stop the finished
        // bitmap from reaching this cell.
        local.adapter.onBindViewHolder(holder, 0);
        MediaFiles.waitFor(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        assertNotNull(thumbnails.get(shot));
        // The load still fills the cache, but the cell keeps its colour placeholder.
        assertTrue(holder.thumbnail.getDrawable() instanceof ColorDrawable);

        // 3072 × 1024 pixels × 4 bytes = 12,582,912 bytes, 12 MB.
        Bitmap twelveMegabytes = Bitmap.createBitmap(3072, 1024, Bitmap.Config.ARGB_8888);
        thumbnails.put(-1, twelveMegabytes);
        thumbnails.put(-2, twelveMegabytes);
        // Two such bitmaps need 24 MB, more than the 20 MB memory cache, so the older key -1 is
        // expected to be evicted.
        assertNull(thumbnails.get(-1));
    }

    @Test
    public void playerResultScrollsTheGridToTheLastItemSeen() throws Exception {
        for (int i = 0; i < 6; i++) MediaFiles.jpeg(phone, "p" + i + ".jpg", now - i * 1000);
        LocalFragment local = phonePage(6);
        cell(local, 0).findViewById(R.id.thumbnail_container).performClick();
        ShadowActivity.IntentForResult started = shadowOf(local.getActivity()).getNextStartedActivityForResult();
        assertEquals(MediaPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, because the support library puts a fragment's own
        // index in the upper bits of the request code.
        assertEquals(1, started.requestCode & 0xffff);
        assertEquals(6, started.intent.<MediaItem>getParcelableArrayListExtra("items").size());

        // The browser is paused and stopped as it would be while the player is in front.
        controller.pause().stop();
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, started.intent).setup().get();
        ((android.support.v4.view.ViewPager) player.findViewById(R.id.viewPager)).setCurrentItem(5);
        player.onBackPressed();
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        // Pressing back after moving to page 5 returns that position in the result.
        assertEquals(5, result.getIntExtra("position", -1));

        shadowOf(local.getActivity()).receiveResult(started.intent, Activity.RESULT_OK, result);
        controller.restart().resume();
        GridLayoutManager grid = (GridLayoutManager) local.recyclerView.getLayoutManager();
        // After the result and restart the grid must scroll until item 5 is the last visible one.
        MediaFiles.waitFor(() -> grid.findLastVisibleItemPosition() == 5);
    }

    @Test
    public void deniedPermissionAsksAgainOrCloses() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaBrowserActivity browser = openFromLauncher();
        // Opening without the permission requests it with request code 1.
        assertEquals(1, shadowOf(browser).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        browser.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions_dialog_title), shadowOf(dialog).getTitle().toString());
        // A denial shows a permissions dialog that cannot be cancelled; its neutral button closes
        // the browser.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());

        MediaFiles.jpeg(phone, "later.jpg", now);
        // A later grant must still load the page, here with the one file written after the denial.
        browser.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        LocalFragment local = page(browser, LocalFragment.class);
        MediaFiles.waitFor(() -> local.getItemCount() == 1);
    }

    @Test
    public void renameRefusesAnExistingNameAndRenamesTheFile() throws Exception {
        MediaFiles.jpeg(phone, "first.jpg", now);
        MediaFiles.jpeg(phone, "second.jpg", now - 1000);
        LocalFragment local = phonePage(2);
        // Popup entry id 3 opens the rename dialog prefilled with the name without its extension.
        popup(local, 0, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.rename_text);
        assertEquals("first", name.getText().toString());

        name.setText("second");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A name already taken keeps the dialog open and sets an error on the text field.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rename_error_exists), String.valueOf(name.getError()));

        name.setText("third");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A free name closes the dialog, renames the file keeping .jpg, and updates both the list
        // and the shown cell.
        assertFalse(dialog.isShowing());
        assertTrue(new File(phone, "third.jpg").exists());
        assertFalse(new File(phone, "first.jpg").exists());
        assertEquals("third", local.items.get(0).fileName);
        assertEquals("third", text(cell(local, 0), R.id.label_title));
    }

    @Test
    public void deletesOneItemThenAllItemsOfThePage() throws Exception {
        for (int i = 0; i < 3; i++) MediaFiles.jpeg(phone, "d" + i + ".jpg", now - i * 1000);
        LocalFragment local = phonePage(3);
        // Popup entry id 0 deletes after one confirmation whose message names the item.
        popup(local, 1, 0);
        AlertDialog question = confirm();
        assertTrue(shadowOf(question).getMessage().toString().contains("d1"));
        MediaFiles.waitFor(() -> local.getItemCount() == 2);
        assertFalse(new File(phone, "d1.jpg").exists());

        shadowOf(local.getActivity()).clickMenuItem(R.id.action_delete);
        // Deleting all asks twice; the second dialog carries the delete-all title.
        confirm();
        AlertDialog sure = confirm();
        assertEquals(app.getString(R.string.delete_all_title), shadowOf(sure).getTitle().toString());
        assertEquals(0, local.getItemCount());
        assertEquals(0, phone.list().length);
        assertEquals(app.getString(R.string.message_no_media_title), local.titleView.getText().toString());
        // An emptied page shows its empty view with the no-media title.
        assertEquals(View.VISIBLE, local.emptyView.getVisibility());
    }

    @Test
    public void deletingEverySelectedItemEndsTheSelection() throws Exception {
        MediaFiles.jpeg(phone, "x0.jpg", now);
        MediaFiles.jpeg(phone, "x1.jpg", now - 1000);
        LocalFragment local = phonePage(2);
        shadowOf(local.getActivity()).clickMenuItem(R.id.action_select);
        cell(local, 0).findViewById(R.id.thumbnail_container).performClick();
        cell(local, 1).findViewById(R.id.thumbnail_container).performClick();
        // In selection mode the delete entry removes every selected item, not only the pressed
        // one.
        popup(local, 0, 0);
        confirm();
        MediaFiles.waitFor(() -> local.getItemCount() == 0);

        for (int i = 0; i < 3; i++) MediaFiles.jpeg(phone, "y" + i + ".jpg", now - i * 1000);
        local.refresh();
        loaded(local, 3);
        // A rescan after all selected items were deleted must leave selection mode off.
        assertFalse(local.hasSelection());
    }

    @Test
    public void copiesAndMovesItemsToTheCardPage() throws Exception {
        MediaFiles.jpeg(phone, "a.jpg", now);
        MediaFiles.jpeg(phone, "b.jpg", now - 1000);
        File card = new File(tmp.newFolder("card"), "0");
        // The card's own recording is one minute newer, so it stays at position 0 and copies land
        // at position 1.
        MediaFiles.jpeg(new File(card, "DCIM/100HDDVR"), "rec.jpg", now + 60000);
        LocalFragment local = phonePage(2);
        DeviceFragment device = cardPage(local, card, 1);

        // Popup entry id 1 copies into the card's DCIM/MobiusActionCam folder.
        popup(local, 0, 1);
        File copied = new File(card, "DCIM/MobiusActionCam/a.jpg");
        MediaFiles.waitFor(() -> device.getItemCount() == 2);
        assertTrue(copied.exists());
        assertEquals("a", text(cell(device, 1), R.id.label_title));

        popup(local, 0, 1);
        String question = app.getString(R.string.question);
        // Copying the same file again first asks a question, awaited by its title before
        // confirming.
        MediaFiles.waitFor(() -> question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        confirm();

        // Popup entry id 2 moves: the phone page loses b.jpg and the card page gains it, reaching
        // 3 items.
        popup(local, 1, 2);
        MediaFiles.waitFor(() -> local.getItemCount() == 1);
        assertTrue(new File(card, "DCIM/MobiusActionCam/b.jpg").exists());
        assertFalse(new File(phone, "b.jpg").exists());
        assertEquals(3, device.getItemCount());
    }

    @Test
    public void selectionModeSharesSeveralItemsAndUnreadableOpensWithAnotherPlayer() throws Exception {
        MediaFiles.jpeg(phone, "s0.jpg", now);
        MediaFiles.jpeg(phone, "s1.jpg", now - 1000);
        File junk = MediaFiles.write(phone, "other.mp4", new byte[500], now - 2000);
        LocalFragment local = phonePage(3);
        MediaBrowserActivity browser = (MediaBrowserActivity) local.getActivity();

        shadowOf(browser).clickMenuItem(R.id.action_select);
        assertTrue(local.hasSelection());
        cell(local, 0).findViewById(R.id.thumbnail_container).performClick();
        cell(local, 1).findViewById(R.id.thumbnail_container).performClick();
        // In selection mode a tap selects instead of opening the player.
        assertEquals(null, shadowOf(browser).getNextStartedActivity());
        // Popup entry id 4 shares every selected item in one send-multiple intent wrapped in a
        // chooser.
        popup(local, 1, 4);
        ShadowActivity.IntentForResult share = shadowOf(browser).getNextStartedActivityForResult();
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        shadowOf(browser).receiveResult(share.intent, Activity.RESULT_OK, null);
        // Any result from the share chooser ends selection mode.
        assertFalse(local.hasSelection());

        // Tapping the unreadable file opens a chooser for an outside viewer, offering the internal
        // player first with animation turned off and the item list.
        cell(local, 2).findViewById(R.id.thumbnail_container).performClick();
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(junk), view.getData());
        Intent internal = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertTrue(internal.getBooleanExtra("no_animation", false));
        assertNotNull(internal.getParcelableArrayListExtra("items"));

        cell(local, 0).findViewById(R.id.thumbnail_container).performLongClick();
        int rows = local.popupMenu.listView.getCount();
        // Adding an entry to an open popup must show up as one more row in its list.
        local.popupMenu.addItem(new PopupItem(7, R.string.share, R.drawable.ic_share));
        assertEquals(rows + 1, local.popupMenu.listView.getCount());
    }
}
