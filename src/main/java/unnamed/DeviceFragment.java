/*
 * Shows the media of an attached USB storage device by reacting to StorageMonitor callbacks. A
 * StorageMonitor is created and started once the view exists and stopped when the view is
 * destroyed. Its callbacks switch between the list, empty, placeholder and error views inherited
 * from MediaBrowserFragment. When a folder is ready, the shared mediaLoader scans
 * deviceManager.currentFolder in ROOT mode, and refresh repeats that scan while a folder is known.
 * The deviceAttached flag covers the span from an attach to the next folder, scan or loss event,
 * so that refresh does not replace that state with the error message.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link MediaBrowserFragment} that lists media from an attached USB
 * storage device
 */
public class DeviceFragment extends MediaBrowserFragment {
    // Device manager for scanning storage devices
    StorageMonitor deviceManager;
    // Whether a USB device has been attached
    private boolean deviceAttached;

    /**
     * The callbacks below touch views that exist only after super.onCreateView, which is why the
     * monitor is created and started after that call.
     */
    private StorageMonitor.Callback deviceListener = new StorageMonitor.Callback() {
        @Override
        public final void onAccessDenied() {
            UiUtils.showMessageDialog(requireContext());
        }

        @Override
        public final void onDeviceAttached(UsbDevice device, CameraModel block) {
            // Marks the device as attached with no folder yet, so refresh leaves the current views
            // alone instead of showing the error message.
            deviceAttached = true;
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onDeviceDetached() {
            showLoadingMessage();
        }

        @Override
        public final void onFolderLost() {
            // Closes any open popup menu and broadcasts an intent to close the external media
            // player before the permission message is shown.
            deviceAttached = false;
            if (popupMenu != null) {
                popupMenu.dismiss();
            }
            requireContext().sendBroadcast(new Intent("cz.sollaria.mobiusactioncam.CLOSE_MEDIA_PLAYER_EXTERNAL"));
            showPermissionMessage();
        }

        @Override
        public final void onFolderReady(AbstractFile folder) {
            deviceAttached = false;
            // Scans the monitor's current folder in ROOT mode; the folder argument itself is not
            // used.
            mediaLoader.startLoad(deviceManager.currentFolder, MetadataStore.Mode.ROOT);
        }

        @Override
        public final void onScanFinished() {
            deviceAttached = false;
            showErrorMessage();
        }

        @Override
        public final void onScanTimeout() {
            // Show the timeout placeholder with a request button
            titleView.setText(R.string.scanner_timeout_title);
            subtitleView.setText(R.string.scanner_timeout_message);
            actionButton.setText(R.string.scanner_request);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View btn) {
                    // Asks the monitor for storage access again.
                    deviceManager.requestStorageAccess();
                }
            });
            showPlaceholder();
        }
    };

    @Override
    protected final AbstractFile getSource() {
        // Resolves DCIM/MobiusActionCam on the current folder's volume root, creating DCIM and
        // then the subfolder if either is missing. If lookup and creation both give null at either
        // step, it returns the volume root instead. With no current folder it returns null.
        AbstractFile current = deviceManager.currentFolder;
        AbstractFile result = null;
        if (current != null) {
            AbstractFile root = current.getVolumeRoot();
            AbstractFile dcim = root.getChild("DCIM");
            if (dcim == null) {
                dcim = root.createDirectory("DCIM");
            }
            if (dcim != null) {
                result = dcim.getChild("MobiusActionCam");
                if (result == null) {
                    result = dcim.createDirectory("MobiusActionCam");
                }
            }
            if (result != null) {
                return result;
            }
            return root;
        }
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        deviceManager = new StorageMonitor(requireContext(), deviceListener);
        deviceManager.start();
        return view;
    }

    @Override
    public final void onDestroyView() {
        // Cleanup storage devices manager
        deviceManager.stop();
        super.onDestroyView();
    }

    @Override
    public final void refresh() {
        // Rescans when a folder is known. While a device is attached but has no folder it does
        // nothing; otherwise it shows the error message.
        if (deviceManager.currentFolder != null) {
            mediaLoader.startLoad(deviceManager.currentFolder, MetadataStore.Mode.ROOT);
        } else if (!deviceAttached) {
            showErrorMessage();
        }
    }
}
