/*
 * Binds MediaItem metadata and thumbnails to RecyclerView rows and forwards row clicks and long
 * clicks to AdapterView-style listeners. Each item's hashCode serves as its item id, its thumbnail
 * cache key and the tag on the row's ImageView. That tag is how a finished ThumbnailLoader tells
 * whether a recycled row still shows its item. A thumbnail comes from the in-memory
 * ThumbnailCache, then from a file in the cache directory, then from decoding the media; a decoded
 * thumbnail is kept in memory and saved by a ThumbnailSaveTask.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapter for displaying {@link MediaItem} objects in a {@link RecyclerView}
 */
public final class MediaListAdapter extends RecyclerView.Adapter {

    // UI resources
    ThumbnailCache cache;
    Context context;
    int thumbnailSize;

    private Drawable accentDrawable;
    private Drawable grayDrawable;
    private Drawable placeholderDrawable;

    private int normalColor;
    private int selectedColor;

    /**
     * Both lists are held by reference, not copied. selections is only consulted when it has the
     * same size as items.
     */
    private List<MediaItem> items;
    private List<Boolean> selections;

    public AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Both listeners find the row through the ViewHolder stored as the container's tag in
     * onBindViewHolder. They report getAdapterPosition and pass a null parent view, because there
     * is no AdapterView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            int pos = holder.getAdapterPosition();
            onItemClickListener.onItemClick(null, holder.itemView, pos,
                    getItemId(pos));
        }
    };

    public AdapterView.OnItemLongClickListener onItemLongClickListener;
    private View.OnLongClickListener longClickListener =
            new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    int pos = holder.getAdapterPosition();
                    return onItemLongClickListener.onItemLongClick(null,
                            holder.itemView, pos, getItemId(pos));
                }
            };

    /**
     * Holds the views of a single media item
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        /** View references */
        View container;
        ImageView thumbnail;
        TextView titleView;
        TextView dateText;
        TextView sizeText;
        TextView durationText;
        ImageView typeIcon;
        /**
         * The loader currently filling this row's thumbnail. It is cleared once it delivers and
         * cancelled when the row is rebound to an item with a different hash.
         */
        ThumbnailLoader loadTask;

        ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Asynchronously loads and caches the thumbnail for the media item
     */
    final class ThumbnailLoader extends AsyncTask {
        /**
         * Held weakly so that a pending load does not keep a discarded row alive; the holder may
         * be gone by the time onPostExecute runs.
         */
        public final WeakReference<ViewHolder> holderRef;
        public final MediaItem item;

        public ThumbnailLoader(MediaItem item, ViewHolder holder) {
            this.holderRef = new WeakReference<>(holder);
            this.item = item;
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Check for saved thumbnail
            int key = item.hashCode();
            // The disk copy is named by the item's hash inside the cache directory. A readable
            // copy is put in memory and its modified time set to now; an undecodable copy is
            // deleted and the thumbnail is rebuilt below.
            String path = cache.cacheDir + key;
            File file = new File(path);
            Bitmap result;
            if (file.exists()) {
                result = BitmapFactory.decodeFile(path);
                if (result != null) {
                    cache.put(key, result);
                    file.setLastModified(System.currentTimeMillis());
                } else {
                    // Remove unreadable thumbnail
                    file.delete();
                }
            } else {
                result = null;
            }

            if (result == null) {
                // Load file descriptor
                FileDescriptor fd = item.resolveSource(context).openFileDescriptor();

                // Load non-cached thumbnail
                if (item.state == MediaItem.LoadState.VIDEO) {
                    result = AppUtils.getVideoFrame(fd, thumbnailSize);
                } else {
                    // Two-pass decode: the first pass reads only the bounds, which set
                    // inSampleSize, so the second pass decodes a reduced bitmap before the final
                    // downscale to thumbnailSize.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd, null, options);
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, thumbnailSize);
                    options.inJustDecodeBounds = false;
                    Bitmap decoded = BitmapFactory.decodeFileDescriptor(fd, null, options);
                    if (decoded != null) {
                        result = BitmapUtils.downscaleBitmap(decoded, thumbnailSize);
                    }
                }

                // Save thumbnail to cache
                if (result != null) {
                    int hash = item.hashCode();
                    cache.put(hash, result);
                    cache.new ThumbnailSaveTask(hash, result).execute();
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object res) {
            Bitmap bitmap = (Bitmap) res;
            // A cancelled task or a failed decode leaves the placeholder in place.
            if (!isCancelled() && bitmap != null) {
                // Check whether the ViewHolder is still valid
                ViewHolder holder = holderRef.get();
                if (holder != null) {
                    // Check whether the ViewHolder still points to this file
                    if (((Integer) holder.thumbnail.getTag()).intValue() == item.hashCode()) {
                        holder.thumbnail.setImageBitmap(bitmap);
                        holder.loadTask = null;
                    }
                }
            }
        }
    }

    public MediaListAdapter(Context context, List<MediaItem> items, List<Boolean> selections) {
        this.context = context;
        this.items = items;
        this.selections = selections;

        // Init UI resources
        int size = Math.min(context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size),
                320);
        // The thumbnail_size dimension, capped at 320, is widened to 16:9. For example, 320 × 16 /
        // 9 = 568.9, which truncates to 568.
        thumbnailSize = (int) (size * 16.0 / 9.0);

        cache = ThumbnailCache.getInstance(context);
        // Solid fills: light gray while a thumbnail loads, the accent color for audio rows and a
        // darker gray for unreadable rows.
        placeholderDrawable = new ColorDrawable(Color.argb(255, 210, 210, 210));
        accentDrawable = new ColorDrawable(Color.argb(255, 55, 105, 154));
        grayDrawable = new ColorDrawable(Color.argb(255, 170, 170, 170));

        selectedColor = context.getResources().getColor(R.color.colorMediaSelected);
        normalColor = context.getResources().getColor(R.color.colorMediaNormal);
    }

    /**
     * Shows a cached thumbnail at once. Otherwise it shows the placeholder and starts a loader,
     * unless the row's loader is already working on an item with the same hash, in which case that
     * loader is left to finish. Every path sets the tag to the item's hash, which onPostExecute
     * compares against.
     */
    private void bindThumbnail(ViewHolder holder, MediaItem item) {
        // Check for saved thumbnail
        Bitmap bitmap = cache.get(item.hashCode());
        if (bitmap != null) {
            // Set visible thumbnail
            holder.thumbnail.setImageBitmap(bitmap);
            holder.thumbnail.setTag(item.hashCode());
            return;
        }
        // Check if already loading
        ThumbnailLoader existing = holder.loadTask;
        if (existing != null) {
            if (existing.item.hashCode() == item.hashCode()) {
                // Reload same file - early exit
                holder.thumbnail.setImageDrawable(placeholderDrawable);
                holder.thumbnail.setTag(item.hashCode());
                return;
            }
            // Cancel load task
            holder.loadTask.cancel(true);
        }
        // Set placeholder thumbnail
        holder.thumbnail.setImageDrawable(placeholderDrawable);
        holder.thumbnail.setTag(item.hashCode());
        // Load real thumbnail using ThumbnailLoader
        holder.loadTask = new ThumbnailLoader(item, holder);
        holder.loadTask.execute();
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final long getItemId(int i) {
        // Ids are item hashes, so items with equal hashes share an id.
        return items.get(i).hashCode();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the root's layout_ attributes in item_media are not turned into
        // layout params.
        View layout = View.inflate(context, R.layout.item_media, null);
        ViewHolder holder = new ViewHolder(layout);
        holder.titleView = (TextView) layout.findViewById(R.id.label_title);
        holder.dateText = (TextView) layout.findViewById(R.id.label_date);
        holder.sizeText = (TextView) layout.findViewById(R.id.label_size);
        holder.durationText = (TextView) layout.findViewById(R.id.label_duration);
        holder.thumbnail = (ImageView) layout.findViewById(R.id.image_thumbnail);
        holder.typeIcon = (ImageView) layout.findViewById(R.id.image_type);
        holder.container = layout.findViewById(R.id.thumbnail_container);
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;

        // Load item contents
        MediaItem item = items.get(position);

        // Prepare view references
        holder.container.setTag(holder);
        holder.container.setOnClickListener(clickListener);
        holder.container.setOnLongClickListener(longClickListener);

        // Prepare header
        holder.titleView.setText(item.fileName);
        holder.dateText.setText(item.dateText);
        holder.sizeText.setText(item.sizeText);

        // Video and image rows load a thumbnail. Audio and unreadable rows get a solid color but
        // still set the tag, so any loader still running for the row's previous item drops its
        // result.
        switch (item.state) {
            case MediaItem.LoadState.VIDEO:
                // Prepare video view
                holder.typeIcon.setImageResource(R.drawable.ic_videocam_white_48dp);
                // Duration and resolution share one label, on two lines.
                holder.durationText.setText(item.durationText + "\n" + item.resolutionText);
                // Thumbnail
                bindThumbnail(holder, item);
                break;
            case MediaItem.LoadState.IMAGE:
                // Prepare image view
                holder.typeIcon.setImageResource(R.drawable.ic_photo_white_48dp);
                holder.durationText.setText(item.resolutionText);
                // Thumbnail
                bindThumbnail(holder, item);
                break;
            case MediaItem.LoadState.AUDIO:
                // Prepare audio view
                holder.typeIcon.setImageResource(R.drawable.ic_audiotrack_white_48dp);
                holder.thumbnail.setImageDrawable(accentDrawable);
                holder.thumbnail.setTag(item.hashCode());
                holder.durationText.setText(item.durationText);
                break;
            case MediaItem.LoadState.UNREADABLE:
                // Prepare unreadable view
                holder.typeIcon.setImageResource(R.drawable.ic_videocam_white_48dp);
                holder.thumbnail.setImageDrawable(grayDrawable);
                holder.thumbnail.setTag(item.hashCode());
                holder.durationText.setText(R.string.state_unreadable);
                break;
        }

        // Set selection colors
        float scale;
        // The size check keeps a selections list out of step with items from being indexed. Rows
        // are recycled, so each row's color and scale are set here every time: a selected row gets
        // the selected color and 97.5% scale, and any other row is reset to normal.
        if (items.size() == selections.size() && selections.get(position).booleanValue()) {
            holder.itemView.setBackgroundColor(selectedColor);
            scale = 0.975F;
        } else {
            holder.itemView.setBackgroundColor(normalColor);
            scale = 1.0F;
        }
        holder.itemView.setScaleX(scale);
        holder.itemView.setScaleY(scale);
    }
}
