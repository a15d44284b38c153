/*
 * Abstract fragment that shows media items in a grid, with selection and per-item popup actions,
 * for a directory that subclasses supply. A MetadataStore loads the items; its item list is the
 * same object the adapter draws, and selectedStates runs beside it as one flag per item while
 * selection mode is on. A long press or click records selectedPosition and opens a ListPopupMenu.
 * The menu's choices go to PopupActions, which deletes, renames, shares or opens items, or copies
 * and moves them into the paired otherFragment through TransferTask. onCreateView must run before
 * any other method, because it creates the store, the list and the adapter. The host must set
 * listener and otherFragment.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.player.MediaPlayerActivity;
import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public abstract class MediaBrowserFragment extends Fragment
{
    /**
     * Decides whether rename, move and delete are offered for this fragment's items. It is
     * recomputed at the end of each load, and the paired fragment also reads it to decide whether
     * copy and move into it are offered.
     */
    protected boolean actionsEnabled = true;

    public interface Listener
    {
        void onSelectionChanged(boolean hasSelection);
        void onItemsChanged(Fragment owner, int itemsCount);
    }
    /**
     * Called without a null check, so the host must set it before any load finishes or the items
     * change.
     */
    public Listener listener;

    /**
     * Paired browser that receives copied or moved items; its source is the transfer destination,
     * and it is read without null checks.
     */
    public MediaBrowserFragment otherFragment;
    protected RecyclerView recyclerView;
    MediaListAdapter adapter;
    protected MetadataStore mediaLoader;
    /**
     * The same list object as mediaLoader.items and the adapter's data, so every removal here must
     * be followed by an adapter notify.
     */
    protected ArrayList<MediaItem> items;
    /**
     * Empty when selection mode is off; otherwise it holds one flag per item at the same index.
     * Every removal from items during selection must remove the matching flag. It is saved and
     * restored across recreation.
     */
    private ArrayList<Boolean> selectedStates;
    private GridLayoutManager gridLayoutManager;
    private HttpServer serverSession;

    private PopupActions actions;
    protected ListPopupMenu popupMenu;
    /**
     * Adapter position of the item the popup was opened on. Single-item actions use it when no
     * selection is active.
     */
    private int selectedPosition;
    private View selectedItemView;

    protected View emptyView;
    protected View placeholderView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected Button actionButton;
    protected View errorView;

    /**
     * Directory listed by this fragment. When it is null, the other fragment offers no copy or
     * move into it.
     */
    protected abstract AbstractFile getSource();
    public abstract void refresh();

    /**
     * Carries out the choices of the item popup. It also holds the callbacks that update the list,
     * the thumbnails and the host after rename, delete and transfer results.
     */
    final class PopupActions implements ListPopupMenu.Listener {
        private RenameDialog.Listener renameListener = new RenameDialog.Listener() {
            @Override
            public void onRenamed(AbstractFile file, String newName) {
                MediaItem item = items.get(selectedPosition);
                // The hash is read before setSource so the thumbnail stored under the old key can
                // be moved to whatever key the item has afterwards.
                int oldKey = item.hashCode();

                mediaLoader.removeMetadata(item);
                item.setSource(file);

                // Only the visible label is changed in place, through the view the popup was
                // anchored to, with no adapter rebind.
                TextView fileName = (TextView) selectedItemView.findViewById(R.id.label_title);
                fileName.setText(newName);

                ThumbnailCache.getInstance(requireContext()).renameThumbnail(oldKey, item.hashCode());
                Analytics.getInstance().trackFeatureUsage("MEDIA_BROWSER_RENAME");
            }
        };
        /**
         * Receives each requested item paired with whether its deletion succeeded; only the
         * successful ones leave the list.
         */
        private StorageChecker.ResultCallback deleteListener = new StorageChecker.ResultCallback() {
            @Override
            public void onResult(ArrayList<Pair<MediaItem, Boolean>> list) {
                for (Pair<MediaItem, Boolean> pair : list) {
                    if (pair.second) {
                        // Items are found by identity, not equality, because the pair holds the
                        // very objects taken from items.
                        int position = -1;
                        for (int f = 0; f < items.size(); f++) {
                            if (items.get(f) == pair.first) {
                                position = f;
                                break;
                            }
                        }

                        // Outside selection mode the flag list is empty and must not be indexed,
                        // so only items shrinks.
                        if (hasSelection()) {
                            selectedStates.remove(position);
                        }
                        items.remove(position);
                        adapter.notifyItemRemoved(position);

                        mediaLoader.removeMetadata(pair.first);

                        int key = pair.first.hashCode();

                        ThumbnailCache cache = ThumbnailCache.getInstance(requireContext());
                        cache.remove(key);
                        // The thumbnail file is named by the key alone, so a key of 42 deletes the
                        // file cacheDir + "42" after the memory entry is dropped.
                        new File(cache.cacheDir + key).delete();
                    }
                }

                if (items.size() == 0) {
                    showEmptyMessage();
                }

                // Deleting always ends selection mode, so the remaining flags never outlive the
                // items they described.
                clearSelection();
                listener.onItemsChanged(MediaBrowserFragment.this, items.size());

                Analytics.getInstance().trackFeatureUsage("MEDIA_BROWSER_DELETE");
            }
        };
        TransferTask.TransferListener transferListener = new TransferTask.TransferListener() {
            @Override
            public void onFinished() {
                clearSelection();
            }

            @Override
            public void onTransferred(ArrayList<Pair<MediaItem, AbstractFile>> transferredItems, boolean move) {
                // Thumbnails are carried over to the new items in the other fragment, so no new
                // thumbnails are generated.
                ThumbnailCache cache = ThumbnailCache.getInstance(requireContext());

                for (Pair<MediaItem, AbstractFile> pair : transferredItems) {
                    MediaItem oldItem = pair.first;
                    // The copy goes into the paired fragment. addItem returns null when a file
                    // with the same name and extension is already listed there, so newItem may be
                    // null.
                    MediaItem newItem = otherFragment.addItem(oldItem.copy());

                    // A move hands the thumbnail key to the new item, drops the old metadata and
                    // removes the original from this list, keeping the selection flags aligned.
                    if (move) {
                        if (newItem != null) {
                            cache.renameThumbnail(oldItem.hashCode(), newItem.hashCode());
                        }

                        mediaLoader.removeMetadata(oldItem);

                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) == oldItem) {
                                if (hasSelection()) {
                                    selectedStates.remove(i);
                                }
                                items.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                    } else if (newItem != null) {
                        int oldKey = oldItem.hashCode();
                        int newKey = newItem.hashCode();

                        try {
                            FileInputStream inStream = new FileInputStream(cache.cacheDir + oldKey);
                            FileOutputStream outStream = new FileOutputStream(cache.cacheDir + newKey);

                            byte[] buffer = new byte[8 * 1024];
                            int read;
                            // The stream is copied in 8 KiB chunks until read reports end of
                            // stream (-1) or zero bytes.
                            while ((read = inStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, read);
                            }

                            inStream.close();
                            outStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Bitmap thumbnail = cache.get(oldKey);
                        if (thumbnail != null) {
                            cache.put(newKey, thumbnail);
                        }
                    }
                }

                // Only a move changes this fragment's count; a copy leaves it unchanged.
                if (move) {
                    if (items.size() == 0) {
                        showEmptyMessage();
                    }

                    listener.onItemsChanged(MediaBrowserFragment.this, items.size());
                }

                clearSelection();

                Analytics.getInstance().trackFeatureUsage(move ?
                        "MEDIA_BROWSER_MOVE" :
                        "MEDIA_BROWSER_COPY"
                );
            }
        };

        /**
         * Copies (moveDelete false) or moves (moveDelete true) the selected items, or the popup's
         * single item, into otherFragment's source after a storage-access check.
         */
        private void transferItems(final boolean moveDelete) {
            final AbstractFile destinationDir = otherFragment.getSource();
            if (destinationDir == null) {
                return;
            }

            AbstractFile targetDir;
            // When a DeviceFragment moves items out, access is requested for its own source, where
            // the originals will be deleted. In every other case it is requested for the
            // destination.
            if (moveDelete && MediaBrowserFragment.this instanceof DeviceFragment) {
                targetDir = getSource();
            } else {
                targetDir = destinationDir;
            }

            StorageAccessActivity.StorageAccessHelper.deliverResult(requireContext(), targetDir,
                    new StorageAccessActivity.StorageAccessHelper.ResultCallback() {
                @Override
                public void onStorageResult(AbstractFile file, final boolean hasAccess) {
                    if (!hasAccess) {
                        return;
                    }

                    // The task is built inside the access callback, so nothing is prepared when
                    // access is refused.
                    TransferTask task = new TransferTask(requireContext());
                    task.listener = transferListener;
                    task.deleteSource = moveDelete;

                    ArrayList<MediaItem> list = new ArrayList<>();
                    if (hasSelection()) {
                        for (int i = 0; i < selectedStates.size(); i++) {
                            if (selectedStates.get(i)) {
                                list.add(items.get(i));
                            }
                        }
                    } else {
                        list.add(items.get(selectedPosition));
                    }

                    if (destinationDir == null) {
                        task.notifyFailed();
                        return;
                    }

                    task.items = list;
                    task.destination = destinationDir;

                    /* Check the free space and whether any of the files already exists */
                    long freeSpace = destinationDir.getFreeSpace();
                    boolean hasConflict = false;
                    for (MediaItem item : list) {
                        AbstractFile itemFile = item.resolveSource(task.context);
                        task.totalBytes += itemFile.length();

                        if (freeSpace != 0L && task.totalBytes > freeSpace) {
                            task.handler.post(new TransferUnavailableRunnable(task));
                            return;
                        }

                        AbstractFile existing = destinationDir.getChild(itemFile.getName());
                        // An existing file of length 0 does not count as a conflict, so only
                        // non-empty same-named files trigger the question.
                        if (existing != null && existing.length() != 0L) {
                            hasConflict = true;
                        }
                    }

                    // Without conflicts the transfer starts straight away with a progress dialog;
                    // otherwise the question runnable is posted to the task's handler.
                    if (!hasConflict) {
                        task.showProgressDialog();
                        return;
                    }

                    task.handler.post(new TransferQuestionRunnable(task));
                }
            });
        }

        /**
         * Shares the selected items, or the popup's item, through a chooser. Request code 2 makes
         * onActivityResult end selection mode afterwards.
         */
        private void shareItems() {
            ArrayList<MediaItem> list = new ArrayList<>();
            if (hasSelection()) {
                for (int i = 0; i < selectedStates.size(); i++) {
                    if (selectedStates.get(i)) {
                        list.add(items.get(i));
                    }
                }
            } else {
                list.add(items.get(selectedPosition));
            }

            Intent intent;
            if (list.size() > 1) {
                ArrayList<Uri> uriList = new ArrayList<>(list.size());
                for (MediaItem item : list) {
                    uriList.add(item.resolveSource(requireContext()).getUri());
                }

                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

                startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 2);
            } else {
                MediaItem item = list.get(0);
                AbstractFile file = item.resolveSource(requireContext());

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(
                        item.state == MediaItem.LoadState.AUDIO ?
                                "audio/*" :
                                item.state == MediaItem.LoadState.VIDEO || item.state == MediaItem.LoadState.UNREADABLE ?
                                        "video/*" :
                                        "image/*"
                );
                intent.putExtra(Intent.EXTRA_STREAM, file.getUri());

                startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 2);
            }

            Analytics.getInstance().trackFeatureUsage("MEDIA_BROWSER_SHARE");
        }

        /**
         * Outside selection mode the long-pressed item was only highlighted for the popup, so
         * closing the popup removes the highlight. In selection mode it is a real selection and
         * stays.
         */
        @Override
        public void onDismiss() {
            popupMenu = null;

            if (hasSelection()) {
                return;
            }

            setItemSelected(selectedPosition, false);
        }

        @Override
        public void onItemSelected(PopupItem popupItem) {
            popupMenu = null;

            // The ids match the PopupItem ids assigned in openPopupMenu.
            switch (popupItem.getItemId()) {
                case 0: {
                    StorageChecker checker = new StorageChecker(requireContext());
                    checker.listener = deleteListener;

                    ArrayList<MediaItem> list = new ArrayList<>();
                    if (hasSelection()) {
                        for (int i = 0; i < selectedStates.size(); i++) {
                            if (selectedStates.get(i)) {
                                list.add(items.get(i));
                            }
                        }
                    } else {
                        list.add(items.get(selectedPosition));
                    }

                    String message;
                    // For a single item the message names its kind: IMAGE gives image, VIDEO or
                    // UNREADABLE gives video, AUDIO gives audio, and anything else gives file.
                    if (list.size() > 1) {
                        message = checker.context.getString(R.string.storage_check_message_plural);
                    } else {
                        MediaItem item = list.get(0);
                        String type = item.state == MediaItem.LoadState.IMAGE ?
                                checker.context.getString(R.string.file_type_image) :
                                item.state == MediaItem.LoadState.VIDEO || item.state == MediaItem.LoadState.UNREADABLE ?
                                        checker.context.getString(R.string.file_type_video) :
                                        item.state == MediaItem.LoadState.AUDIO ?
                                                checker.context.getString(R.string.file_type_audio) :
                                                checker.context.getString(R.string.file_type_file);


                        message = String.format(checker.context.getString(R.string.storage_check_message), type, item.fileName);
                    }

                    // Deletion starts from the dialog's positive button, and its results come back
                    // through deleteListener.
                    StorageCheckerClickListener clickListener = new StorageCheckerClickListener(checker, list);
                    AlertDialog.Builder builder = new AlertDialog.Builder(checker.context);
                    builder.setTitle(R.string.delete_title);
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.delete_positive, clickListener);

                    AlertDialog dialog = builder.show();
                    UiUtils.setDialogWrapContent(dialog);
                } break;

                case 1:
                    transferItems(false);
                    break;

                case 2:
                    transferItems(true);
                    break;

                case 3: {
                    MediaItem item = items.get(selectedPosition);
                    // The set holds every listed name, including the renamed item's own, and the
                    // dialog receives it for its checks.
                    HashSet<String> existingNames = new HashSet<>();
                    for (MediaItem anItem : items) {
                        existingNames.add(anItem.fileName);
                    }

                    RenameDialog dialog = new RenameDialog(requireContext());
                    dialog.listener = renameListener;
                    AbstractFile file = item.resolveSource(requireContext());
                    dialog.existingNames = existingNames;
                    dialog.file = file;
                    // The rename dialog appears only through ShowCallback, after the
                    // storage-access check on the file.
                    StorageAccessActivity.StorageAccessHelper.deliverResult(dialog.context, file,
                            new RenameDialog.ShowCallback(dialog));
                } break;

                case 4:
                    shareItems();
                    break;

                case 5:
                    openItemFile();
                    Analytics.getInstance().trackFeatureUsage("MEDIA_BROWSER_OPEN");
                    break;

                case 6:
                    // The Select entry exists only outside selection mode, so the toggle enters
                    // selection mode by filling false flags, and the pressed item is then marked
                    // true.
                    toggleSelection();
                    selectedStates.set(selectedPosition, Boolean.TRUE);
                    break;
            }
        }
    }

    /**
     * Inserts a copy of an item coming from the paired fragment and returns it, or returns null
     * when an item with the same name and extension is already listed. The fresh item is first
     * pointed at the same-named child of this fragment's source, if one exists. It is placed
     * before the first item whose compareByDate with it is positive, or appended when there is
     * none.
     */
    protected final MediaItem addItem(MediaItem fresh) {
        String freshFileName = fresh.fileName + "." + fresh.extension;
        AbstractFile freshFile = getSource().getChild(freshFileName);
        if (freshFile != null) {
            fresh.setSource(freshFile);
        }

        int position = -1;

        for (int i = 0; i < items.size(); i++) {
            MediaItem current = items.get(i);
            String currentFileName = current.fileName + "." + current.extension;

            if (currentFileName.equals(freshFileName)) {
                return null;
            }

            // Only the first such index is kept, but the loop keeps running so that every name is
            // checked for a duplicate.
            if (position == -1 && current.compareByDate(fresh) > 0) {
                position = i;
            }
        }

        // Example: if index 0 compares at most 0, index 1 compares at most 0 and index 2 compares
        // positive, the item goes to index 2 and the old index 2 moves to 3.
        if (position == -1) {
            items.add(fresh);
            position = items.size() - 1;
        } else {
            items.add(position, fresh);
        }

        adapter.notifyItemInserted(position);
        recyclerView.scrollToPosition(position);

        listener.onItemsChanged(this, items.size());
        showList();

        return fresh;
    }

    /**
     * Request 1 comes back from the player or the open-with chooser: the grid scrolls to the
     * position the player returned, and any file server started for the item is stopped. Request 2
     * comes back from sharing.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (data != null && data.hasExtra("position")) {
                int position = data.getIntExtra("position", 0);
                gridLayoutManager.scrollToPosition(position);
            }

            if (serverSession != null) {
                serverSession.stop();
            }
        } else if (requestCode == 2) {
            clearSelection();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The popup position is saved only while a popup is open; onCreateView reopens it from
        // this value.
        if (popupMenu != null) {
            outState.putInt("popupPosition", selectedPosition);
        }
        if (selectedStates != null) {
            outState.putSerializable("selectedItems", selectedStates);
        }
    }

    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Selection mode means a non-empty flag list, and an empty item list never counts as a
     * selection.
     */
    public final boolean hasSelection() {
        return items.size() > 0 && selectedStates.size() > 0;
    }

    private void updateSpanCount() {
        Resources resources = getResources();

        // Example: an item width of 150 dp gives a target of 345 dp, so an 800 dp screen gets
        // (int)(800 / 345) = 2 columns. The result is clamped to between 1 and 3.
        float itemSize = UiUtils.pxToDp(resources.getDimension(R.dimen.grid_view_item_width));
        float targetMinSize = itemSize * 2.3f;

        int screenWidth = resources.getConfiguration().screenWidthDp;
        int spanCount = (int)(screenWidth / targetMinSize);
        spanCount = Math.max(1, spanCount);
        spanCount = Math.min(3, spanCount);

        gridLayoutManager.setSpanCount(spanCount);
    }

    private void updateRecyclerPadding() {
        int baseVerticalPadding = UiUtils.dpToPx(2.5f);
        int navBarHeight = UiUtils.getNavigationBarHeight(requireContext());

        // The navigation bar height is added to the bottom padding only when the navigation is
        // translucent, so the last row can scroll clear of the bar.
        int bottomPadding = navBarHeight > 0 && UiUtils.isTranslucentNavigation(getActivity()) ?
                baseVerticalPadding + navBarHeight : baseVerticalPadding;

        recyclerView.setPadding(0, baseVerticalPadding, 0, bottomPadding);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateRecyclerPadding();
        updateSpanCount();

        // An open popup is re-anchored after the new layout: the list first scrolls to the item,
        // then on the next frame it looks up the item's view holder.
        if (popupMenu != null) {
            UiUtils.runOnLayoutChange(recyclerView, new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(selectedPosition);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                            if (viewHolder != null) {
                                ListPopupMenu menu = popupMenu;
                                View itemView = viewHolder.itemView;
                                if (menu.popupWindow.isShowing()) {
                                    /* Re-anchor the popup without notifying the dismiss listener */
                                    menu.popupWindow.setOnDismissListener(null);
                                    menu.popupWindow.dismiss();
                                    menu.popupWindow.setOnDismissListener(menu.dismissListener);
                                    menu.show(itemView, menu.animated);
                                }
                            } else {
                                // When the item has no bound view after scrolling, the popup
                                // cannot be anchored, so it is closed.
                                popupMenu.dismiss();
                                popupMenu = null;
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Set up views */
        View view = inflater.inflate(R.layout.media_browser_fragment, container, false);

        // The store, its shared item list and the restored selection flags must exist before the
        // adapter is built, because the adapter keeps references to both lists.
        mediaLoader = new MetadataStore(requireContext());
        mediaLoader.listener = dataChangeListener;
        items = mediaLoader.items;

        if (savedInstanceState != null) {
            // The bundle returns a Serializable, which is cast back to the flag list saved in
            // onSaveInstanceState.
            selectedStates = (ArrayList<Boolean>)savedInstanceState.getSerializable("selectedItems");
        }
        if (selectedStates == null) {
            selectedStates = new ArrayList<>();
        }

        adapter = new MediaListAdapter(requireContext(), items, selectedStates);
        adapter.onItemClickListener = itemClickListener;
        adapter.onItemLongClickListener = itemLongClickListener;

        recyclerView = (RecyclerView)view.findViewById(R.id.itemList);
        recyclerView.setAdapter(adapter);

        // The grid starts with one column; updateSpanCount sets the real count a few lines below.
        gridLayoutManager = new GridLayoutManager(requireContext(), 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setOnScrollListener(scrollListener);

        emptyView = view.findViewById(R.id.emptyView);
        placeholderView = view.findViewById(R.id.placeholderView);
        titleView = (TextView) view.findViewById(R.id.titleText);
        subtitleView = (TextView) view.findViewById(R.id.subtitleText);
        actionButton = (Button) view.findViewById(R.id.buttonAction);
        errorView = view.findViewById(R.id.errorView);

        /* Set up popup action handler, grid layout and recycler view padding */
        actions = new PopupActions();

        updateSpanCount();
        updateRecyclerPadding();

        if (savedInstanceState != null) {
            final int popupPosition = savedInstanceState.getInt("popupPosition", -1);
            if (popupPosition != -1) {
                /* The item views are not laid out yet, so the popup is
                   reopened on the next layout of the list */

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        openPopupMenu(popupPosition, false);
                    }
                };

                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new RunOnceLayoutListener(recyclerView, runnable));
            }
        }

        return view;
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    protected final void showPlaceholder() {
        recyclerView.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    protected final void showLoadingMessage() {
        showPlaceholder();
        titleView.setText(R.string.message_loading_title);
        subtitleView.setText(R.string.message_loading_subtitle);
        actionButton.setVisibility(View.GONE);
    }

    protected final void showEmptyMessage() {
        showPlaceholder();
        titleView.setText(R.string.message_no_media_title);
        subtitleView.setText(R.string.message_no_media_subtitle);
        actionButton.setVisibility(View.GONE);
    }

    protected final void showPermissionMessage() {
        showPlaceholder();
        titleView.setText(R.string.message_no_permission_title);
        subtitleView.setText(R.string.message_no_permission_subtitle);
        actionButton.setVisibility(View.GONE);
    }

    protected final void showErrorMessage() {
        errorView.setVisibility(View.GONE);
        titleView.setText(R.string.message_error_title);
        subtitleView.setText(R.string.message_error_subtitle);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * Deletes the backing file of every item, then empties the list and shows the empty message
     * whatever each delete returned.
     */
    final void deleteAllItems() {
        for (MediaItem item : items) {
            item.resolveSource(requireContext()).delete();
        }

        items.clear();

        adapter.notifyDataSetChanged();

        showEmptyMessage();
        listener.onItemsChanged(this, 0);

        Analytics.getInstance().trackFeatureUsage("MEDIA_BROWSER_DELETE_ALL");
    }

    /**
     * Connects the store's load events to the views, the adapter and the host listener.
     */
    protected final MetadataStore.Listener dataChangeListener = new MetadataStore.Listener() {
        @Override
        public void onLoadStarted() {
            recyclerView.setVisibility(View.GONE);
            placeholderView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadFinished() {
            // When the fragment is no longer attached, the load result is ignored.
            if (getContext() == null) {
                return;
            }

            adapter.notifyDataSetChanged();

            listener.onItemsChanged(MediaBrowserFragment.this, items.size());

            if (items.size() == 0) {
                showEmptyMessage();
            } else {
                showList();
            }

            // Fragments other than DeviceFragment always allow actions; a DeviceFragment allows
            // them only with write access to its source.
            actionsEnabled = !(MediaBrowserFragment.this instanceof DeviceFragment) || AppUtils.hasWriteAccess(getSource());
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Outside selection mode a click opens the item. UNREADABLE items go straight to the
            // open-with chooser, and all other items start the player with the thumbnail as a
            // shared transition element. In selection mode a click flips the item's flag.
            if (!hasSelection()) {
                popupMenu = null;
                MediaItem item = items.get(position);

                if (item.state == MediaItem.LoadState.UNREADABLE) {
                    selectedPosition = position;
                    openItemFile();
                    Analytics.getInstance().trackFeatureUsage("MEDIA_PLAYER_VIDEO_UNSUPPORTED");
                    return;
                }

                Intent intent = createPlayerIntent(position);

                View image = view.findViewById(R.id.image_thumbnail);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), image, "media_player_image");
                startActivityForResult(intent, 1, options.toBundle());
            } else {
                setItemSelected(position, !selectedStates.get(position));
            }
        }
    };

    /**
     * The player receives the whole item list and a start position; listenToClose is true only
     * when the owner is a DeviceFragment.
     */
    private Intent createPlayerIntent(int position) {
        Intent intent = new Intent(requireContext(), MediaPlayerActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("listenToClose", this instanceof DeviceFragment);
        intent.putParcelableArrayListExtra("items", items);

        return intent;
    }

    /**
     * Opens the item at selectedPosition in an external app. A file-backed item passes its own
     * URI; any other item is served by a local HttpServer, which stays running until request 1
     * returns. The built-in player is also listed in the chooser, without animation.
     */
    private void openItemFile() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        AbstractFile file = items.get(selectedPosition).resolveSource(requireContext());
        Uri uri;

        if (file.isFileBacked()) {
            uri = file.getUri();
        } else {
            Analytics.getInstance().trackFeatureUsage("MEDIA_BROWSER_SERVER");

            serverSession = new HttpServer();
            serverSession.setResponder(file);
            serverSession.start();

            uri = serverSession.getServerUri();
        }

        intent.setDataAndType(uri, file.getMimeType());

        Intent subIntent = createPlayerIntent(selectedPosition);
        subIntent.putExtra("no_animation", true);

        Intent chooser = Intent.createChooser(intent, getString(R.string.open_with));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {subIntent});

        startActivityForResult(chooser, 1);
    }

    private void openPopupMenu(int position, boolean animated) {
        // The position is stored even when no view holder is found, in which case no popup opens.
        selectedPosition = position;

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder == null) {
            return;
        }
        selectedItemView = viewHolder.itemView;

        // Open with, Rename and Select are single-item choices, so they appear only outside
        // selection mode. Copy needs a usable, action-enabled paired fragment; Move, Rename and
        // Delete also need actions enabled here; Share is always shown.
        boolean anySelected = hasSelection();
        popupMenu = new ListPopupMenu(requireContext());
        popupMenu.textColor = requireContext().getResources().getColor(R.color.popupMenuTextColor);

        if (!anySelected) {
            popupMenu.addItem(new PopupItem(5, R.string.open_with, R.drawable.ic_open_with));
        }
        if (actionsEnabled && !anySelected) {
            popupMenu.addItem(new PopupItem(3, R.string.rename, R.drawable.ic_rename));
        }
        if (otherFragment.getSource() != null && otherFragment.actionsEnabled) {
            popupMenu.addItem(new PopupItem(1, R.string.copy, R.drawable.ic_copy));
            if (actionsEnabled) {
                popupMenu.addItem(new PopupItem(2, R.string.move, R.drawable.ic_move));
            }
        }
        if (actionsEnabled) {
            popupMenu.addItem(new PopupItem(0, R.string.delete, R.drawable.ic_delete));
        }
        if (!anySelected) {
            popupMenu.addItem(new PopupItem(6, R.string.select, R.drawable.ic_select));
        }
        popupMenu.addItem(new PopupItem(4, R.string.share, R.drawable.ic_share));
        popupMenu.listener = actions;

        popupMenu.show(selectedItemView, animated);
    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            // A long press selects or highlights the pressed item unless it is already selected.
            // It then opens the popup and consumes the event.
            if (!hasSelection() || !selectedStates.get(position)) {
                setItemSelected(position, true);
            }

            openPopupMenu(position, true);
            return true;
        }
    };

    public final void clearSelection() {
        if (hasSelection()) {
            toggleSelection();
        }
    }

    /**
     * Animates the item's card to or from its highlighted look in 150 ms. The flag is stored only
     * in selection mode. The item must currently have a bound view holder.
     */
    private void setItemSelected(int position, boolean selected) {
        Resources resources = getResources();
        View cardView = recyclerView.findViewHolderForAdapterPosition(position).itemView;

        if (selected) {
            cardView.animate().scaleX(0.975f).scaleY(0.975f).setDuration(150);
            ObjectAnimator.ofObject(cardView, "backgroundColor", new ArgbEvaluator(),
                    resources.getColor(R.color.colorMainBackground),
                    resources.getColor(R.color.colorMainHighlight)
            ).setDuration(150).start();
        } else {
            cardView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150);
            ObjectAnimator.ofObject(cardView, "backgroundColor", new ArgbEvaluator(),
                    resources.getColor(R.color.colorMainHighlight),
                    resources.getColor(R.color.colorMainBackground)
            ).setDuration(150).start();
        }

        if (hasSelection()) {
            selectedStates.set(position, selected);
        }
    }

    /**
     * Leaving selection mode resets each true flag and notifies that item so its card redraws,
     * then empties the list. Entering it adds one false flag per item. Either way the host learns
     * the new mode.
     */
    public final void toggleSelection() {
        if (hasSelection()) {
            for (int i = 0; i < selectedStates.size(); i++) {
                if (selectedStates.get(i)) {
                    selectedStates.set(i, false);
                    adapter.notifyItemChanged(i);
                }
            }

            selectedStates.clear();
        } else {
            for (int i = 0; i < items.size(); i++) {
                selectedStates.add(false);
            }
        }

        listener.onSelectionChanged(hasSelection());
    }

    /**
     * Closes any open popup and ends selection mode; closing the popup goes through its own
     * dismiss handling.
     */
    public final void dismissPopupAndClear() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        if (hasSelection()) {
            toggleSelection();
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Dragging the list closes an open popup and forgets it, so it does not stay anchored
            // to an item that is scrolling away.
            if (popupMenu != null && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                popupMenu.dismiss();
                popupMenu = null;
            }
        }
    };
}
