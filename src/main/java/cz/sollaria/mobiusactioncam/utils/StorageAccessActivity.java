/*
 * Obtains write access to a storage path and reports it through a ResultCallback as an
 * AbstractFile plus a granted flag. StorageAccessHelper.requestAccess first tries direct writing
 * or a persisted tree permission that passes a test-file check. If neither works on Lollipop and
 * later, it parks the callback in the static pendingCallback and starts this activity. The
 * activity asks the user, opens the system tree picker, checks the chosen tree against the path's
 * writable root, persists the permission and answers the callback. Cancel and back answer "not
 * granted". findDocumentFile maps a filesystem path onto a persisted tree, creating missing
 * folders and the final entry.
 */
package cz.sollaria.mobiusactioncam.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.view.View;

import cz.sollaria.mobiusactioncam.R;

import java.io.File;
import java.util.List;

import unnamed.AbstractFile;
import unnamed.AppUtils;
import unnamed.FileUtils;
import unnamed.UiUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StorageAccessActivity extends Activity implements View.OnClickListener {

    /**
     * Request code that matches the tree picker's reply in onActivityResult.
     */
    private final static int ACCESS_STORAGE_LOLLIPOP = 24;
    /**
     * Static so that requestAccess can hand the callback to the activity it starts. Only one
     * request can wait; a newer one replaces it. Cleared once answered.
     */
    private static StorageAccessHelper.ResultCallback pendingCallback;

    /**
     * Writable root of the path in the "storage_path" extra. It stays null when no path was given,
     * and canWriteTo then accepts any picked tree.
     */
    private File storageDir;

    public final static class StorageAccessHelper {

        public interface ResultCallback {
            public void onStorageResult(AbstractFile storage, boolean granted);
        }

        /**
         * Returns a File-backed AbstractFile when the root can be written directly, otherwise a
         * DocumentFile-backed one through the first persisted permission that passes canWriteTo,
         * or null when none passes.
         */
        private static AbstractFile resolveStorage(Context context, File storagePath) {
            File writeableRoot = AppUtils.getWritableRoot(storagePath);
            if (writeableRoot.canWrite())
                return AbstractFile.fromObject(context, storagePath);

            // a storage which requires to use Lollipop special access
            ContentResolver contentResolver = context.getContentResolver();
            List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
            for (UriPermission perm : uriPermissions) {
                // Each check creates and deletes a test file, so this loop does file I/O for every
                // persisted permission it tries.
                if (canWriteTo(context, perm.getUri(), writeableRoot))
                    return AbstractFile.fromObject(context, findDocumentFile(context, storagePath));
            }

            return null;
        }

        private static AbstractFile resolveStorageFromPath(Context context, String path) {
            return resolveStorage(context, new File(path));
        }

        /**
         * Example: root "/mnt/ext" and path "/mnt/ext/a/b.mp4". The relative path is "a/b.mp4".
         * The loop finds or creates "a" and leaves "b.mp4". Because "b.mp4" contains a dot, a file
         * is created with the name's MIME type and display name "b", then renamed to "b.mp4" if
         * the provider's name differs.
         */
        public static DocumentFile findDocumentFile(Context context, File path) {

            File writeableRoot = AppUtils.getWritableRoot(path);

            ContentResolver contentResolver = context.getContentResolver();
            List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
            for (UriPermission perm : uriPermissions) {
                // skip permissions that don't grant writing to this root
                if (!canWriteTo(context, perm.getUri(), writeableRoot))
                    continue;

                DocumentFile documentFile = DocumentFile.fromTreeUri(context, perm.getUri());
                String filePath = path.getAbsolutePath();
                // A path that is the root itself, or no more than one character longer, maps to
                // the tree root.
                if (writeableRoot.getAbsolutePath().length() + 1 >= filePath.length())
                    return documentFile;

                // navigate to file's parent, creating missing folders
                String fileRelativePath = filePath.substring(writeableRoot.getAbsolutePath().length() + 1);
                int slashIndex;
                // Each pass takes the folder name before the next slash, reuses an existing child
                // or creates it, and strips that segment from the relative path.
                while ((slashIndex = fileRelativePath.indexOf('/')) != -1) {
                    String folderName = fileRelativePath.substring(0, slashIndex);
                    DocumentFile found;
                    if ((found = documentFile.findFile(folderName)) == null) {
                        documentFile = documentFile.createDirectory(folderName);
                    } else
                        documentFile = found;
                    if (slashIndex + 1 < fileRelativePath.length())
                        fileRelativePath = fileRelativePath.substring(slashIndex + 1);
                }

                // create if needed
                if (documentFile != null) {
                    DocumentFile found;
                    if ((found = documentFile.findFile(fileRelativePath)) == null) {
                        // The last segment counts as a folder when it has no dot and as a file
                        // when it has one. slashIndex is reused here to hold the dot's position.
                        if ((slashIndex = fileRelativePath.indexOf('.')) == -1)
                            documentFile = documentFile.createDirectory(fileRelativePath);
                        else {
                            String fileName = path.getName();
                            // The display name goes without its extension and the MIME type is
                            // derived from the full name. The rename afterwards makes the final
                            // name match the path's name.
                            documentFile = documentFile.createFile(FileUtils.getMimeType(fileRelativePath), fileRelativePath.substring(0, slashIndex));
                            if (documentFile != null && !fileName.equals(documentFile.getName()))
                                documentFile.renameTo(fileName);
                        }
                    } else
                        documentFile = found;
                }

                // Returns from inside the loop, so only the first permission that passes
                // canWriteTo is used.
                return documentFile;
            }

            return null;
        }

        /**
         * A DocumentFile-backed storage is granted at once. A File-backed or null storage goes
         * through requestAccess, which checks it again or asks the user.
         */
        public static void deliverResult(Context context, AbstractFile storage, ResultCallback callback) {
            if (storage != null) {
                Object obj = storage.getRawObject();
                if (obj instanceof DocumentFile)
                    callback.onStorageResult(storage, true);
                else
                    requestAccess(context, ((File) obj).getAbsolutePath(), callback);
            } else
                requestAccess(context, null, callback);
        }

        public static void requestAccess(Context context, String storagePath, ResultCallback callback) {
            // API 19 and older have no tree picker, so only a directly writable directory can be
            // granted.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                File storageRoot = null;
                if (storagePath != null) {
                    storageRoot = new File(storagePath);
                    // A file path is widened to its parent directory before the write check.
                    if (storageRoot.isFile())
                        storageRoot = storageRoot.getParentFile();
                }

                if (storageRoot != null && storageRoot.canWrite()) {
                    callback.onStorageResult(AbstractFile.fromObject(context, storageRoot), true);
                    return;
                }

                // On API 19 a dialog explains the limitation. Both buttons report "not granted",
                // and the neutral one also opens a store listing. Below API 19 the callback gets
                // "not granted" at once.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.storage_access_kitkat_message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            callback.onStorageResult(null, false);
                        }
                    });
                    builder.setNeutralButton(R.string.storage_access_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nextapp.sdfix")));
                            callback.onStorageResult(null, false);
                        }
                    });
                    UiUtils.setDialogWrapContent(builder.show());
                    return;
                } else {
                    callback.onStorageResult(null, false);
                    return;
                }
            }

            // On Lollipop and later a null path skips resolving and always leads to the activity.
            AbstractFile file = null;
            if (storagePath != null)
                file = StorageAccessHelper.resolveStorageFromPath(context, storagePath);
            if (file != null)
                callback.onStorageResult(file, true);
            else {
                // Stored before the activity starts, because onActivityResult and onClick read it
                // from there.
                pendingCallback = callback;
                Intent intent = new Intent(context, StorageAccessActivity.class);
                intent.putExtra("storage_path", storagePath);
                context.startActivity(intent);
            }
        }

        // checks that a test file created through the uri appears under the given path
        static boolean canWriteTo(Context context, Uri uri, File path) {
            // A null path means there is no root to compare against, so any tree passes.
            if (path == null)
                return true;
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
            // The test file is named after the current time. The check expects the provider to
            // give a text/plain file a ".txt" suffix and expects the file directly under path, so
            // only a tree whose top maps to that path passes.
            String random = String.valueOf(System.currentTimeMillis());
            DocumentFile reference = documentFile.createFile("text/plain", random);
            if (reference != null) {
                File check = new File(path.getAbsolutePath() + "/" + random + ".txt");
                boolean created = check.exists();
                // The test file is deleted whether or not it appeared under the path.
                reference.delete();
                return created;
            }
            return false;
        }

        /**
         * Copies the persisted tree URIs into an array, in the order the resolver lists them.
         */
        public static Uri[] getPersistedUris(Context context) {
            List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
            Uri[] uris = new Uri[uriPermissions.size()];
            for (int i = 0; i < uriPermissions.size(); i++)
                uris[i] = uriPermissions.get(i).getUri();
            return uris;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_access_activity);
        // A touch outside the window does not close it, so the pending callback is not left
        // without an answer by an accidental tap.
        setFinishOnTouchOutside(false);

        findViewById(R.id.storageCancel).setOnClickListener(this);
        findViewById(R.id.storageGrant).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String storagePath = extras.getString("storage_path");
            if (storagePath != null) {
                storageDir = new File(storagePath);
                // Reduced to the writable root, the same level that resolveStorage and
                // findDocumentFile compare trees against.
                storageDir = AppUtils.getWritableRoot(storageDir);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACCESS_STORAGE_LOLLIPOP:
                // A cancelled picker leaves this screen open, so the user can try again or press
                // cancel.
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // The picked tree must map to the storage root. Otherwise a message is shown
                    // and nothing is persisted.
                    if (StorageAccessHelper.canWriteTo(this, uri, storageDir)) {
                        // Persisting lets resolveStorage and findDocumentFile find this tree in
                        // later runs without asking again.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The callback is taken and cleared before it is called, so it is answered
                        // at most once even if cancel follows.
                        StorageAccessHelper.ResultCallback callback = pendingCallback;
                        pendingCallback = null;
                        if (callback != null)
                            callback.onStorageResult(AbstractFile.fromObject(this, uri), true);
                        setResult(RESULT_OK);
                        finish();
                    } else
                        UiUtils.showMessageDialog(this);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key answers like the cancel button.
        onClick(findViewById(R.id.storageCancel));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.storageCancel:
                StorageAccessHelper.ResultCallback callback = pendingCallback;
                pendingCallback = null;
                if (callback != null)
                    callback.onStorageResult(null, false);
                finish();
                break;
            case R.id.storageGrant:
                // Opens the system directory picker, whose reply arrives in onActivityResult under
                // ACCESS_STORAGE_LOLLIPOP.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, ACCESS_STORAGE_LOLLIPOP);
                break;
        }
    }
}
