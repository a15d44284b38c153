/*
 * Describes one image, video or audio file from an AbstractFile. The constructor classifies the
 * file by its lowercase extension and reads dimensions or duration, then setSource pulls size,
 * date, name and location from the underlying File or DocumentFile. Display strings are built from
 * those numbers. Items travel through a Parcel without their source, so resolveSource rebuilds it
 * from the stored path or URI.
 */
package unnamed;

import android.support.v4.provider.DocumentFile;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileDescriptor;

@SuppressWarnings("WeakerAccess")
public final class MediaItem implements Parcelable, Cloneable {
    /**
     * Shared by all items. Because inJustDecodeBounds is set, decoding fills only outWidth and
     * outHeight, so no pixels are allocated.
     */
    private static BitmapFactory.Options decodeOptions;
    private int hash;
    /**
     * Holds a LoadState constant. It stays UNKNOWN when the extension is missing or not
     * recognised.
     */
    public int state = LoadState.UNKNOWN;
    public String fileName;
    /**
     * setSource keeps exactly one of filePath and uri and clears the other.
     */
    private String filePath;
    private String uri;
    public String extension;
    public int width, height;
    private long duration, size, lastModified;
    public String sizeText, resolutionText, durationText, dateText;
    /**
     * This field is not parceled.
     */
    private AbstractFile source;

    static {
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
    }

    /**
     * Any failure, including checked I/O exceptions, leaves the constructor unchanged through
     * sneakyThrow.
     */
    public MediaItem(AbstractFile file) {
        try {
            fileName = file.getName();
            source = file;
            final Object object = file.getRawObject();
            if (object instanceof File) {
                filePath = ((File) object).getAbsolutePath();
            } else {
                // Any raw object that is not a File is treated as a DocumentFile and identified by its URI.
                uri = ((DocumentFile) object).getUri().toString();
            }
            // Determine the media type from the file extension
            int index = fileName.lastIndexOf('.');
            if (index != -1) {
                // Takes the text after the last dot and lowercases it, so "Clip.MP4" gives "mp4".
                // A name with no dot leaves extension null.
                extension = fileName.substring(index + 1, fileName.length())
                        .toLowerCase();
            }

            if (extension != null) {
                switch (extension) {
                    case "jpg":
                    case "jpeg":
                        state = LoadState.IMAGE;
                        // Reads only the header bounds into the shared options; a 4000×3000 photo
                        // gives "4000 × 3000".
                        BitmapFactory.decodeFileDescriptor(source.openFileDescriptor(), null, decodeOptions);
                        width = decodeOptions.outWidth;
                        height = decodeOptions.outHeight;
                        resolutionText = width + " × " + height;
                        break;
                    case "avi":
                    case "mov":
                    case "mp4":
                        state = LoadState.VIDEO;
                        // Try the platform metadata retriever first
                        try {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(source.openFileDescriptor());
                            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            String ws = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            String hs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            retriever.release();
                            // All three keys must be present. Otherwise the texts stay null and
                            // the MJPEG path below runs.
                            if (ms != null && ws != null && hs != null) {
                                width = Integer.parseInt(ws);
                                height = Integer.parseInt(hs);
                                duration = Long.parseLong(ms);
                                durationText = AppUtils.formatDuration(duration);
                                resolutionText = ws + " × " + hs;
                            }
                        } catch (Exception ignored) {
                        }

                        // Fall back to the MJPEG decoder
                        if (durationText == null || resolutionText == null) {
                            // Runs when the retriever threw or lacked a key. An unreadable header
                            // marks the item UNREADABLE, which still counts as known, so setSource
                            // is still called.
                            MjpegDecoder aviDecoder = new MjpegDecoder();
                            aviDecoder.setDataSource(source.openFileDescriptor());

                            if (aviDecoder.readHeader()) {
                                duration = aviDecoder.getDuration();
                                durationText = AppUtils.formatDuration(duration);
                                width = aviDecoder.width;
                                height = aviDecoder.height;
                                resolutionText = width + " × " + height;
                                aviDecoder.release();
                            } else {
                                state = LoadState.UNREADABLE;
                            }
                        }
                        break;
                    case "wav":
                        state = LoadState.AUDIO;
                        FileDescriptor fd = source.openFileDescriptor();
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(fd);
                        // If the duration key is missing, parseLong throws, and the exception
                        // escapes through the outer catch.
                        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        retriever.release();
                        durationText = AppUtils.formatDuration(duration);
                        break;
                }
            }

            // Only recognised files get a size, date and location. setSource also swaps fileName
            // for the raw name without its extension.
            if (state != LoadState.UNKNOWN) {
                setSource(file);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so changing one side alone
     * misaligns every later field. The texts are rebuilt here even from zero values.
     */
    protected MediaItem(Parcel in) {
        hash = in.readInt();
        // Reverses the state - 1 written out: VIDEO (3) is written as 2, and VALUES[2] is 3.
        state = LoadState.copyValues()[in.readInt()];
        fileName = in.readString();
        filePath = in.readString();
        uri = in.readString();
        extension = in.readString();
        width = in.readInt();
        height = in.readInt();
        duration = in.readLong();
        size = in.readLong();
        lastModified = in.readLong();
        sizeText = FileUtils.formatFileSize(size);
        durationText = AppUtils.formatDuration(duration);
        resolutionText = width + " × " + height;
        dateText = AppUtils.formatTimestamp(lastModified, "yyyy.MM.dd HH:mm:ss");
    }

    /**
     * Cuts fileName at its last dot, so "Clip.mp4" becomes "Clip", then formats the size and date
     * that setSource has just set.
     */
    private void stripExtension() {
        int index = fileName.lastIndexOf('.');
        if (index != -1) {
            fileName = fileName.substring(0, index);
        }
        sizeText = FileUtils.formatFileSize(size);
        dateText = AppUtils.formatTimestamp(lastModified, "yyyy.MM.dd HH:mm:ss");
    }

    /**
     * Puts newer items first: a later lastModified returns -1, and equal times return 0.
     */
    public final int compareByDate(MediaItem another) {
        if (this.lastModified > another.lastModified) {
            return -1;
        } else if (this.lastModified < another.lastModified) {
            return 1;
        }
        return 0;
    }

    /**
     * Makes a shallow copy that shares source with this item; since the class is Cloneable, the
     * catch is not reached.
     */
    public final MediaItem copy() {
        try {
            return (MediaItem) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Rebuilds source lazily, from the URI if one is set and otherwise from the file path, then
     * caches it.
     */
    public final AbstractFile resolveSource(Context context) {
        if (source == null) {
            source = AbstractFile.fromObject(context,
                    (uri != null) ? AppUtils.createDocumentFile(context, uri) : filePath);
        }
        return source;
    }

    /**
     * Any raw object that is not a File is cast to DocumentFile. The hash covers location plus
     * size: "/sdcard/a.jpg" with 2048 bytes hashes "/sdcard/a.jpg2048".
     */
    public final void setSource(AbstractFile file) {
        source = file;
        final Object object = file.getRawObject();

        if (object instanceof File) {
            File inner = (File) object;
            size = inner.length();
            lastModified = inner.lastModified();
            fileName = inner.getName();
            filePath = inner.getAbsolutePath();
            hash = Math.abs((filePath + size).hashCode());
            uri = null;
        } else {
            DocumentFile inner = (DocumentFile) object;
            size = inner.length();
            lastModified = inner.lastModified();
            fileName = inner.getName();
            uri = inner.getUri().toString();
            hash = Math.abs((uri + size).hashCode());
            filePath = null;
        }

        // An empty file is set back to UNKNOWN and keeps its full name.
        if (size == 0) {
            state = LoadState.UNKNOWN;
        } else {
            stripExtension();
        }
    }

    @Override
    public final Object clone() {
        return copy();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final int hashCode() {
        // Set by setSource or the parcel, so it changes when the location or size changes.
        return hash;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hash);
        // Writes the VALUES index, which is one less than the constant.
        dest.writeInt(state - 1);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(uri);
        dest.writeString(extension);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
        dest.writeLong(size);
        dest.writeLong(lastModified);
    }

    // Rethrows checked exceptions from file access without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op, so the original throwable is rethrown unwrapped
        // with no throws clause.
        throw (T) thrown;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public final MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public final MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * Values start at 1, so state - 1 indexes VALUES.
     */
    public static final class LoadState {
        public static final int UNKNOWN = 1;
        public static final int IMAGE = 2;
        public static final int VIDEO = 3;
        public static final int AUDIO = 4;
        public static final int UNREADABLE = 5;

        /**
         * Kept in constant order, so VALUES[i] is i + 1.
         */
        private static final int[] VALUES = new int[]{
                UNKNOWN,
                IMAGE,
                VIDEO,
                AUDIO,
                UNREADABLE,
        };

        public static int[] copyValues() {
            return VALUES.clone();
        }

        protected LoadState() {
        }
    }
}
