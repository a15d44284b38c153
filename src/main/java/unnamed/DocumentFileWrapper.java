package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Adapts a DocumentFile to AbstractFile. Every wrapper made from it (parent, child, listing entry, root)
 * reuses the same context.
 */
public final class DocumentFileWrapper extends AbstractFile {
	
	private Context context;
	private DocumentFile document;
	
	public DocumentFileWrapper(Context context, DocumentFile document) {
		this.context = context;
		this.document = document;
	}

	@Override
	public long lastModified() {
		return document.lastModified();
	}
	
	@Override
	public Uri getUri() {
		return document.getUri();
	}

	@Override
	public AbstractFile getParentFile() {
		DocumentFile parent = document.getParentFile();
		// The parent is null for a tree root. getVolumeRoot stops at that same point.
		return parent == null ? null : new DocumentFileWrapper(context, parent);
	}

	@Override
	public AbstractFile getChild(String name) {
		// Children are looked up only when document.isFile() is false. Otherwise the result is null,
		// the same as for a missing child.
		if(document.isFile())
			return null;
		DocumentFile child = document.findFile(name);
		return child == null ? null : new DocumentFileWrapper(context, child);
	}

	@Override
	public boolean isFileBacked() {
		return false;
	}

	@Override
	public FileInputStream openInputStream() throws FileNotFoundException {
		// The resolver's stream is cast, so a stream of any other class throws ClassCastException
		// here instead of returning.
		return (FileInputStream) context.getContentResolver().openInputStream(document.getUri());
	}

	@Override
	public FileOutputStream openOutputStream() throws FileNotFoundException {
		return (FileOutputStream) context.getContentResolver().openOutputStream(document.getUri());
	}

	@Override
	public Object getRawObject() {
		return document;
	}
	
	@Override
	public String getName() {
		return document.getName();
	}
	
	@Override
	public boolean delete() {
		return document.delete();
	}

	@Override
	public boolean setLastModified(long time) {
		System.out.println("setLastModified() is not supported on DocumentFile");
		return false;
	}
	
	@Override
	public boolean renameTo(String name) {
		return document.renameTo(name);
	}
	
	@Override
	public AbstractFile[] listFiles() {
		// When document.isDirectory() is false this returns null, not an empty array, so callers must
		// check for null.
		if(document.isDirectory()) {
			DocumentFile[] children = document.listFiles();
			AbstractFile[] files = new AbstractFile[children.length];
			for(int i = 0; i < files.length; i++) {
				files[i] = new DocumentFileWrapper(context, children[i]);
			}
			return files;
		} else
			return null;
	}

	@Override
	public long getFreeSpace() {
		System.out.println("getFreeSpace() is not supported on DocumentFile");
		return 0;
	}

	@Override
	public AbstractFile getVolumeRoot() {
		// Follows the parent links until one is null. A document with no parent is returned as its own
		// root.
		DocumentFile parent = document;
		while(true) {
			DocumentFile cParent = parent.getParentFile();
			if(cParent != null)
				parent = cParent;
			else
				break;
		}
		return new DocumentFileWrapper(context, parent);
	}

	@Override
	public AbstractFile createDirectory(String name) {
		if(document.isDirectory()) {
			DocumentFile newFile = document.createDirectory(name);
			return newFile != null ? new DocumentFileWrapper(context, newFile) : null;
		} else
			return null;
	}

	@Override
	public boolean isFile() {
		return document.isFile();
	}

	@Override
	public boolean exists() {
		return document.exists();
	}

	@Override
	public boolean isDirectory() {
		return document.isDirectory();
	}

	@Override
	public long length() {
		return document.length();
	}

	@Override
	public AbstractFile createFile(String name) {
		if(document.isDirectory()) {
			// An existing child with this name is returned before anything is created, so repeated
			// calls do not add duplicates.
			DocumentFile child = document.findFile(name);
			if(child != null) {
				return new DocumentFileWrapper(context, child);
			} else {
				child = document.createFile(null, name);
				return child != null ? new DocumentFileWrapper(context, child) : null;
			}
		} else
			return null;
	}

}
