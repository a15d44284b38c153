package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

import java.util.HashSet;

/**
 * Asks for a new name of a file. The name is typed without its extension, which is kept. A name
 * that is empty, holds '/' or is one of existingNames is refused and the dialog stays open.
 */
public final class RenameDialog {
    public interface Listener {
        void onRenamed(AbstractFile file, String newName);
    }

    public final Context context;
    public Listener listener;
    public HashSet<String> existingNames;
    public AbstractFile file;

    public RenameDialog(Context context) {
        this.context = context;
    }

    public final void show() {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        final String extension = index != -1 ? name.substring(index) : "";
        final String oldName = index != -1 ? name.substring(0, index) : name;

        View view = View.inflate(context, R.layout.dialog_rename, null);
        final EditText nameText = (EditText) view.findViewById(R.id.rename_text);
        nameText.setText(oldName);
        nameText.selectAll();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, null);
        final AlertDialog dialog = builder.show();

        // Set after show, so that a refused name does not close the dialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = nameText.getText().toString().trim();
                if (newName.equals(oldName)) {
                    dialog.dismiss();
                } else if (newName.isEmpty() || newName.indexOf('/') != -1) {
                    nameText.setError(context.getString(R.string.rename_error_invalid));
                } else if (existingNames != null && existingNames.contains(newName)) {
                    nameText.setError(context.getString(R.string.rename_error_exists));
                } else if (!file.renameTo(newName + extension)) {
                    nameText.setError(context.getString(R.string.rename_error_failed));
                } else {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onRenamed(file, newName);
                    }
                }
            }
        });
    }

    /**
     * Shows the dialog once write access to the file is granted.
     */
    public static final class ShowCallback implements StorageAccessActivity.StorageAccessHelper.ResultCallback {
        final RenameDialog dialog;

        public ShowCallback(RenameDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void onStorageResult(AbstractFile file, boolean granted) {
            if (granted) {
                dialog.show();
            }
        }
    }
}
