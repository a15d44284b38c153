/*
 * Handles a dialog click by sending the first item's file to StorageAccessHelper.deliverResult.
 * When access comes back granted, it deletes every item's source and hands the result for each
 * item to the checker's listener. The `which` argument is ignored, so any button wired to this
 * listener acts the same.
 */
package unnamed;

import android.content.DialogInterface;
import android.util.Pair;

import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

import java.util.ArrayList;
import java.util.List;

public final class StorageCheckerClickListener implements DialogInterface.OnClickListener {
    final StorageChecker checker;
    final List items;

    public StorageCheckerClickListener(StorageChecker checker, List items) {
        this.checker = checker;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The list must not be empty, since get(0) throws on an empty list. Only this first item's
        // file goes to the access check.
        MediaItem file = (MediaItem) items.get(0);
        AbstractFile tempFile = file.resolveSource(checker.context);
        StorageAccessActivity.StorageAccessHelper.deliverResult(checker.context, tempFile, new StorageAccessActivity.StorageAccessHelper.ResultCallback() {
            @Override
            public final void onStorageResult(AbstractFile storageFile, boolean hasAccess) {
                // Without access nothing is deleted and the listener is not called.
                if (!hasAccess) return;
                ArrayList<Pair<MediaItem, Boolean>> results = new ArrayList<>(items.size());
                for (MediaItem mi : (List<MediaItem>) items) {
                    // A failed delete is recorded as false and the loop goes on. The results keep
                    // the order of the items.
                    boolean ok = mi.resolveSource(checker.context).delete();
                    results.add(new Pair<>(mi, ok));
                }
                // The listener is read only when the callback runs, so it can be set after this
                // object is built.
                if (checker.listener != null) {
                    checker.listener.onResult(results);
                }
            }
        });
    }
}
