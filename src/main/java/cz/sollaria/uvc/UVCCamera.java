/*
 * Wraps a native UVC camera handle and turns its frames into bitmaps for on-screen preview, AVI
 * recording and single-frame captures. `open` creates the native handle, registers this object for
 * frame callbacks, connects over the USB session's file descriptor and reads the supported sizes;
 * `release` tears that down. Native code calls `onFrame` with each compressed frame, which is
 * decoded into one of two reused bitmaps, handed to the `RenderThread`, and optionally passed to
 * the `AviWriter` and the shared `AsyncFileWriter`. Preview start waits for a `TextureView`
 * surface when it was requested earlier, and surface teardown runs under the lock shared with the
 * renderer.
 */
package cz.sollaria.uvc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import unnamed.AsyncFileWriter;
import unnamed.AviWriter;
import unnamed.PreviewSize;
import unnamed.RenderThread;
import unnamed.ThreadInterrupter;
import unnamed.UsbDeviceManager;

public class UVCCamera {
    static {
        // Runs once when the class is first initialised, so the native methods below are bound
        // before any instance exists.
        System.loadLibrary("usb");
        System.loadLibrary("uvc");
        System.loadLibrary("uvcp");
    }

    /**
     * `onStatus` is posted through the constructor's `Handler`; the other methods run directly on
     * whichever thread triggers them, e.g. `onFrameDecoded` on the native frame thread.
     */
    public interface Callback {
        public void onFrameDecoded(byte[] data, Bitmap bitmap);
        public void onStatus(int pendingFiles);
        public void onPreviewReady();
        public void onPreviewStopped();
    }

    public UsbDeviceManager.UsbDeviceSession device;
    public PreviewSize supportedSizes[];


    /**
     * Native object pointer from `nativeCreate`; 0 means none, which makes `applyPreviewSize`
     * return -1.
     */
    long handle;
    private native long nativeCreate();
    private native void nativeDestroy(long handle);
    private static native int nativeConnect(long id_camera, int vendorId, int productId, int fileDescriptor, String usbfs);
    private static native int nativeRelease(long id_camera);

    private static native String nativeGetSupportedSize(long mHandle);
    private static native int nativeSetPreviewSize(long mHandle, int width, int height, float bandwidth);
    private static native int nativeStartPreview(long mHandle);
    static native int nativeStopPreview(long mHandle);
    private static native int nativeSetFrameCallback(long mHandle, UVCCamera frameCallback);


    public Callback callback;

    /**
     * `new Handler()` binds to the constructing thread's looper, so this must be built on a looper
     * thread. The file writer is a lazily created shared instance and each new camera replaces its
     * listener.
     */
    public UVCCamera() {
        decodeOptions.inMutable = true;
        decodeOptions.inSampleSize = 1;

        handler = new Handler();
        if (AsyncFileWriter.instance == null) {
            AsyncFileWriter.instance = new AsyncFileWriter();
        }
        manager = AsyncFileWriter.instance;
        manager.listener = pendingListener;
        recorder = new AviWriter();
    }

    /**
     * Posting moves `onStatus` from the writer's thread onto the constructing thread.
     */
    private final AsyncFileWriter.PendingListener pendingListener = new AsyncFileWriter.PendingListener() {
        @Override
        public void onPendingChanged(final int pending) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStatus(pending);
                    }
                });
            }
        }
    };

    private String capturePath;
    private boolean capturePending;
    private Handler handler;
    public Bitmap previewBitmap;
    public AsyncFileWriter manager;
    public AviWriter recorder;
    private final Object lock = new Object();
    public RenderThread renderer = new RenderThread(lock);
    /**
     * True while the native stream runs; `previewRequested` records that the caller wants a
     * preview and survives surface loss, so the next available surface restarts the stream.
     */
    private boolean previewing;
    private boolean previewRequested;

    public final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            renderer.setSurface(new Surface(surface));
            // Re-queues the last decoded frame so the new surface shows it before the next frame
            // arrives.
            if (previewBitmap != null) {
                renderer.setPending(previewBitmap);
            }

            if (previewRequested && !previewing) {
                previewing = startPreview() >= 0;
            }

            if (callback != null) {
                callback.onPreviewReady();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Held on the same lock the `RenderThread` was given, so clearing its surface is
            // ordered with its use of that lock. `previewRequested` is left set for the restart.
            synchronized (lock) {
                stopRecording();
                renderer.setSurface(null);
                stopRecording();
                if (device != null) {
                    nativeStopPreview(handle);
                }
                texture.release();
                previewing = false;
            }
            return true;
        }

    };

    /**
     * Takes the directory two levels above the device name, e.g. "/dev/bus/usb/001/002" splits
     * into "", dev, bus, usb, 001, 002; the loop joins indices 0 to 3 into "/dev/bus/usb". An
     * empty name or an empty result falls back to that default.
     */
    private static String getDevicePath(UsbDeviceManager.UsbDeviceSession session) {
        String deviceName = session.device.getDeviceName();
        String[] segments = TextUtils.isEmpty(deviceName) ? null : deviceName.split("/");
        String result = null;
        if (segments != null && segments.length > 2) {
            StringBuilder builder = new StringBuilder(segments[0]);
            for (int x = 1; x < segments.length - 2; x++) {
                builder.append("/").append(segments[x]);
            }
            result = builder.toString();
        }
        if (TextUtils.isEmpty(result)) {
            result = "/dev/bus/usb";
        }
        return result;
    }

    /**
     * Parses newline-separated "WxH" entries and sorts by area, largest first, e.g.
     * "640x480\n1280x720" gives 1280x720 (921600) then 640x480 (307200). Null or empty input
     * returns null; an entry without two integer parts throws.
     */
    private PreviewSize[] parseSizes(String input) {
        PreviewSize[] sizes = null;
        if (input != null && input.length() != 0) {
            String[] split = input.split("\n");
            if (split.length != 0) {
                sizes = new PreviewSize[split.length];

                for (int x = 0; x < split.length; x++) {
                    String[] parts = split[x].split("x");
                    sizes[x] = new PreviewSize(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                }

                Arrays.sort(sizes, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        PreviewSize size1 = (PreviewSize) o1;
                        PreviewSize size2 = (PreviewSize) o2;
                        return (size2.width * size2.height) - (size1.width * size1.height);
                    }
                });
            }
        }

        return sizes;
    }

    /**
     * Returns -1 with no handle. On native success (0) it ensures two ARGB_8888 bitmaps of the new
     * size, keeping them when the size already matches; two are needed because `onFrame` swaps
     * them each frame.
     */
    private int applyPreviewSize(PreviewSize size) {
        if (handle != 0) {
            int result = nativeSetPreviewSize(handle, size.width, size.height, 1);
            if (result == 0) {
                if (decodeOptions.inBitmap != null && decodeOptions.inBitmap.getWidth() == size.width && decodeOptions.inBitmap.getHeight() == size.height) {
                    return result;
                }
                if (decodeOptions.inBitmap != null) {
                    decodeOptions.inBitmap.recycle();
                    previewBitmap.recycle();
                }
                decodeOptions.inBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                previewBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            }
            return result;
        }
        return -1;
    }

    /**
     * Appends a millisecond-resolution "yyyyMMddHHmmssSSS" name, so two calls in the same
     * millisecond give the same path.
     */
    private static String timestampedPath(String basePath) {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date());
        return basePath + "/" + timeStamp;
    }


    /**
     * Frame size comes from the decode bitmap, so a successful `applyPreviewSize` must come first
     * or `inBitmap` is null.
     */
    public final String startRecording(String basePath) {
        String result = timestampedPath(basePath) + ".avi";
        recorder.startRecording(result, decodeOptions.inBitmap.getWidth(), decodeOptions.inBitmap.getHeight());
        return result;
    }

    /**
     * Does nothing unless recording; otherwise stops the writer and fires `onPreviewStopped`.
     */
    final void stopRecording() {
        if (recorder.recording) {
            recorder.stop();
            if (callback != null) {
                callback.onPreviewStopped();
            }
        }
    }

    /**
     * Returns -1 without a device; a negative native result leaves both flags unchanged.
     */
    public final int startPreview() {
        if (device != null) {
            int result = nativeStartPreview(handle);
            if (result >= 0) {
                previewing = true;
                previewRequested = true;
            }
            return result;
        }
        return -1;
    }

    /**
     * While previewing, the size is applied to a freshly reopened handle on the same session and
     * preview is restarted; otherwise it goes to the current handle. Returns the native result, or
     * -1 with no handle.
     */
    public final int setPreviewSize(PreviewSize previewSize) {
        int result = 0;
        boolean wasPreviewing = isPreviewing();
        if (wasPreviewing) {
            UsbDeviceManager.UsbDeviceSession session = device;
            release();
            open(session);
        }

        result = applyPreviewSize(previewSize);

        if (wasPreviewing) {
            startPreview();
        }
        return result;
    }

    /**
     * Native calls only run while a device is set, so repeated calls are harmless; clearing
     * `previewRequested` stops surface events from restarting preview.
     */
    public final void release() {
        stopRecording();

        if (device != null) {
            nativeRelease(handle);
            nativeDestroy(handle);
        }
        handle = 0;
        previewing = false;
        previewRequested = false;
        device = null;
    }

    /**
     * The frame callback is registered before connecting; `supportedSizes` is only refreshed when
     * the connect returns 0, otherwise the previous array remains.
     */
    public final void open(UsbDeviceManager.UsbDeviceSession session) {
        device = session;
        handle = nativeCreate();
        nativeSetFrameCallback(handle, this);
        int fileDescriptor = session.getFileDescriptor();

        int result = nativeConnect(handle, device.device.getVendorId(), device.device.getProductId(), fileDescriptor, getDevicePath(session));
        if (result == 0) {
            supportedSizes = parseSizes(nativeGetSupportedSize(handle));
        }
    }

    /**
     * `inBitmap` is the decode target; `inMutable` is set in the constructor because reuse needs a
     * mutable bitmap.
     */
    public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    // Invoked from native code with each captured frame.
    private void onFrame(byte[] data) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        Bitmap decoded = null;

        try {
            // Decodes into `inBitmap`, then swaps: the just-filled bitmap becomes `previewBitmap`
            // and the old preview bitmap becomes the next target, so the next decode does not
            // overwrite the bitmap just given to the renderer.
            decoded = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            Bitmap previous = this.previewBitmap;
            this.previewBitmap = decodeOptions.inBitmap;
            decodeOptions.inBitmap = previous;

            renderer.setPending(decoded);


            if (recorder.recording) {
                AviWriter.FrameWriter frameWriter = recorder.frameWriter;
                // The raw compressed bytes go to the frame writer, which is woken only if it is in
                // a timed wait.
                frameWriter.pendingFrame = data;
                ThreadInterrupter.interruptIfTimedWaiting(frameWriter);
            }

            if (capturePending) {
                // Cleared before the write, so one request saves exactly one frame.
                capturePending = false;
                manager.write(data, timestampedPath(capturePath) + ".jpg");
            }
        } catch (Exception e) {
            // Any failure drops this frame, and no `onFrameDecoded` is sent for it.
            e.printStackTrace();
            return;
        }

        if (callback != null) {
            callback.onFrameDecoded(data, decoded);
        }
    }

    public final void requestCapture(String name) {
        // Requests are ignored while 100 or more writes are pending; a second request before the
        // next frame only replaces the path.
        if (manager.pendingCount < 100) {
            this.capturePath = name;
            this.capturePending = true;
        }
    }

    public final boolean isPreviewing() {
        return previewRequested && previewing;
    }
}
