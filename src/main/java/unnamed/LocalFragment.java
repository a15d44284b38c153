/*
 * Lists media stored under the local DevicePrefs.dcimPath directory. onCreateView creates that
 * directory if needed, wraps it as the root folder and starts a scan right away. refresh scans the
 * root folder's parent in LOCAL mode, and the loader narrows that to DCIM/MobiusActionCam and
 * DCIM/UsbCAMERA on the volume root.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

/**
 * A {@link MediaBrowserFragment} that lists media stored in the local
 * directory
 */
public class LocalFragment extends MediaBrowserFragment {
    // Local media directory
    private AbstractFile rootFolder;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Update UI
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        // Make sure the directory exists
        File file = new File(DevicePrefs.dcimPath);
        // mkdirs also creates missing parent directories. Its result is ignored, so a failure only
        // shows when refresh checks whether the parent exists.
        file.mkdirs();
        rootFolder = AbstractFile.fromObject(requireContext(), file);

        // Enumerate files
        refresh();
        return view;
    }

    @Override
    protected final AbstractFile getSource() {
        return rootFolder;
    }

    @Override
    public final void refresh() {
        AbstractFile parent = rootFolder.getParentFile();
        if (parent.exists()) {
            mediaLoader.startLoad(parent, MetadataStore.Mode.LOCAL);
        } else {
            showEmptyMessage();
        }
    }
}
