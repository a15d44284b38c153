/*
 * Asks the user to confirm deleting every item the owning browser fragment lists, opened from a
 * click in another dialog. The message shows the current item count. On yes, the storage-access
 * helper checks the first item's source, and the fragment deletes all items only when access is
 * granted.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

public final class DeleteClickListener implements DialogInterface.OnClickListener {
        /**
         * Owning browser; it supplies the context, the strings and the item list, and it performs
         * the deletion itself.
         */
        final MediaBrowserFragment fragment;

        public DeleteClickListener(MediaBrowserFragment owner) { this.fragment = owner; }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireContext());
            builder.setTitle(R.string.delete_all_title);
            // The item count is formatted into the message as text, so a list of 12 items puts
            // "12" into delete_message.
            builder.setMessage(String.format(fragment.getString(R.string.delete_message),
                    String.valueOf(fragment.items.size())));
            builder.setNegativeButton(R.string.no, null);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Access is checked only against the first item's source, so the list must
                    // hold at least one item by the time yes is pressed.
                    StorageAccessActivity.StorageAccessHelper.deliverResult(fragment.requireContext(),
                            fragment.items.get(0).resolveSource(fragment.requireContext()),
                            new StorageAccessActivity.StorageAccessHelper.ResultCallback() {
                                @Override
                                public void onStorageResult(AbstractFile file, boolean hasAccess) {
                                    // Without access the dialog simply closes and nothing is
                                    // deleted.
                                    if (!hasAccess) {
                                        return;
                                    }

                                    fragment.deleteAllItems();
                                }
                            });
                }
            });

            UiUtils.setDialogWrapContent(builder.show());
        }
}
