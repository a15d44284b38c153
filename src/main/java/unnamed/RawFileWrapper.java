/*
 * Adapts a java.io.File to AbstractFile. Reads, listings and queries go straight to the File.
 * Deleting, renaming, writing and creating use the File when its canWrite check passes, and
 * otherwise the DocumentFile that StorageAccessActivity.StorageAccessHelper.findDocumentFile
 * returns for it, so a result can be a DocumentFileWrapper rather than a RawFileWrapper. Every
 * wrapper it builds reuses its context.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wrapper for the File object.
 */
public final class RawFileWrapper extends AbstractFile {
	
	/**
	 * Replaced after a successful renameTo, so the wrapper then points at the new path.
	 */
	private File file;
	private Context context;
	
	public RawFileWrapper(Context context, File file) {
		this.context = context;
		this.file = file;
	}
	
	public RawFileWrapper(Context context, String path) {
		this.context = context;
		this.file = new File(path);
	}

	@Override
	public long lastModified() {
		return file.lastModified();
	}
	
	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public AbstractFile getParentFile() {
		File parent = file.getParentFile();
		return parent == null ? null : new RawFileWrapper(context, parent);
	}

	@Override
	public AbstractFile getChild(String name) {
		// A regular file has no children, so the result is null.
		if(file.isFile())
			return null;
		File child = new File(file, name);
		// exists() alone is not enough: the parent's listing must hold an entry whose name equals
		// name exactly, case included. On a file system that ignores case, a differently cased
		// name therefore returns null.
		if(child.exists()) {
			File[] siblings = child.getParentFile().listFiles();
			if(siblings != null) {
				for (File sibling : siblings)
					if (sibling.getName().equals(name))
						return new RawFileWrapper(context, child);
			}
		}
		return null;
	}

	@Override
	public boolean isFileBacked() {
		return true;
	}

	@Override
	public FileInputStream openInputStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	@Override
	public FileOutputStream openOutputStream() throws FileNotFoundException {
		// Writes directly when the parent directory is writable. Otherwise it falls back to the
		// document found by StorageAccessActivity.StorageAccessHelper, and returns null if none is found.
		if(file.getParentFile().canWrite())
			return new FileOutputStream(file);
		else {
			DocumentFile documentFile = StorageAccessActivity.StorageAccessHelper.findDocumentFile(context, file);
			if(documentFile != null)
				return (FileOutputStream) context.getContentResolver().openOutputStream(documentFile.getUri());
			else
				return null;
		}
	}

	@Override
	public Object getRawObject() {
		return file;
	}
	
	@Override
	public String getName() {
		
		return file.getName();
	}
	
	@Override
	public boolean delete() {
		// A missing file returns false without touching storage. An unwritable one is deleted
		// through the StorageAccessActivity.StorageAccessHelper lookup.
		if(file.exists()) {
			if(file.canWrite())
				return file.delete();
			else {
				DocumentFile documentFile = StorageAccessActivity.StorageAccessHelper.findDocumentFile(context, file);
				if(documentFile != null)
					return documentFile.delete();
				else
					return false;
			}
		} else
			return false;
	}

	@Override
	public boolean setLastModified(long time) {
		return file.setLastModified(time);
	}
	
	@Override
	public boolean renameTo(String name) {
		// The new path keeps the parent directory; the DocumentFile route renames by name alone.
		File newFile = new File(file.getParent() + File.separatorChar + name);
		boolean result = false;
		if(file.canWrite())
			result = file.renameTo(newFile);
		else {
			DocumentFile documentFile = StorageAccessActivity.StorageAccessHelper.findDocumentFile(context, file);
			if(documentFile != null)
				result = documentFile.renameTo(name);
		}
		// Only a successful rename updates file; after a failure the wrapper keeps the old path.
		if(result)
			file = newFile;
		return result;
	}
	
	@Override
	public AbstractFile[] listFiles() {
		// Returns null, not an empty array, when this is not a directory or File.listFiles returns
		// null.
		if(file.isDirectory()) {
			File[] children = file.listFiles();
			if(children != null) {
				AbstractFile[] files = new AbstractFile[children.length];
				for(int i = 0; i < files.length; i++) {
					files[i] = new RawFileWrapper(context, children[i]);
				}
				return files;
			}
		}
		return null;
	}

	@Override
	public long getFreeSpace() {
		return file.getFreeSpace();
	}

	@Override
	public AbstractFile getVolumeRoot() {
		return new RawFileWrapper(context, AppUtils.getWritableRoot(file));
	}

	@Override
	public AbstractFile createDirectory(String name) {
		// Depends on this directory's own canWrite. A direct mkdir returns whatever
		// AbstractFile.fromObject makes, and gives null when mkdir returns false, as for an
		// existing name.
		if(file.canWrite()) {
			File newFile = new File(file, name);
			if(newFile.mkdir())
				return AbstractFile.fromObject(context, newFile);
			else
				return null;
		} else {
			DocumentFile documentFile = StorageAccessActivity.StorageAccessHelper.findDocumentFile(context, file);
			if(documentFile != null) {
				// The fallback creates the directory as a document, so the result is a
				// DocumentFileWrapper.
				DocumentFile childFile = documentFile.createDirectory(name);
				return childFile == null ? null : new DocumentFileWrapper(context, childFile);
			} else
				return null;
		}
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public long length() {
		return file.length();
	}

	@Override
	public AbstractFile createFile(String name) {
		File newChild = new File(file, name);
		// An existing child, file or directory, is returned as found, without checking its type.
		if(newChild.exists())
			return AbstractFile.fromObject(context, newChild);
		else {
			// In an unwritable directory no create call is made; the result wraps the document
			// that findDocumentFile returns for the child path.
			if(file.canWrite()) {
				try {
					// createNewFile returning false, or throwing IOException, gives null.
					return newChild.createNewFile() ? new RawFileWrapper(context, newChild) : null;
				} catch(IOException e) {
					return null;
				}
			} else
				return new DocumentFileWrapper(context, StorageAccessActivity.StorageAccessHelper.findDocumentFile(context, newChild));
		}
	}

}
