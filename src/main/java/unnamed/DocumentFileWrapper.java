package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Adapts a bk to AbstractFile. Every wrapper made from it (parent, child, listing entry, root)
 * reuses the same context.
 */
public final class DocumentFileWrapper extends AbstractFile {
	
	private Context context;
	private bk document;
	
	public DocumentFileWrapper(Context context, bk document) {
		this.context = context;
		this.document = document;
	}

	@Override
	public long lastModified() {
		return document.a();
	}
	
	@Override
	public Uri getUri() {
		return document.a_4();
	}

	@Override
	public AbstractFile getParentFile() {
		bk parent = document.a;
		// The parent is null when document.a is null. getVolumeRoot stops at that same point.
		return parent == null ? null : new DocumentFileWrapper(context, parent);
	}

	@Override
	public AbstractFile getChild(String name) {
		// Children are looked up only when document.b_2() is false. Otherwise the result is null,
		// the same as for a missing child.
		if(document.b_2())
			return null;
		bk child = document.b(name);
		return child == null ? null : new DocumentFileWrapper(context, child);
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public FileInputStream openInputStream2() throws FileNotFoundException {
		// The resolver's stream is cast, so a stream of any other class throws ClassCastException
		// here instead of returning.
		return (FileInputStream) context.getContentResolver().openInputStream(document.a_4());
	}

	@Override
	public FileOutputStream openOutputStream2() throws FileNotFoundException {
		return (FileOutputStream) context.getContentResolver().openOutputStream(document.a_4());
	}

	@Override
	public Object getRawObject() {
		return document;
	}
	
	@Override
	public String getName() {
		return document.a_5();
	}
	
	@Override
	public boolean delete() {
		return document.c();
	}

	@Override
	public boolean setLastModified2(long time) {
		System.out.println("setLastModified() is not supported on DocumentFile");
		return false;
	}
	
	@Override
	public boolean renameTo(String name) {
		return document.a_7(name);
	}
	
	@Override
	public AbstractFile[] listFiles2() {
		// When document.a_6() is false this returns null, not an empty array, so callers must
		// check for null.
		if(document.a_6()) {
			bk[] children = document.a_8();
			AbstractFile[] files = new AbstractFile[children.length];
			for(int i = 0; i < files.length; i++) {
				files[i] = new DocumentFileWrapper(context, children[i]);
			}
			return files;
		} else
			return null;
	}

	@Override
	public long getFreeSpace2() {
		System.out.println("getFreeSpace() is not supported on DocumentFile");
		return 0;
	}

	@Override
	public AbstractFile getVolumeRoot() {
		// Follows the a links until one is null. A document with no parent is returned as its own
		// root.
		bk parent = document;
		while(true) {
			bk cParent = parent.a;
			if(cParent != null)
				parent = cParent;
			else
				break;
		}
		return new DocumentFileWrapper(context, parent);
	}

	@Override
	public AbstractFile createFile(String name) {
		if(document.a_6()) {
			bk newFile = document.a(name);
			return newFile != null ? new DocumentFileWrapper(context, newFile) : null;
		} else
			return null;
	}

	@Override
	public boolean isFile() {
		return document.b_2();
	}

	@Override
	public boolean exists() {
		return document.d();
	}

	@Override
	public boolean canWrite2() {
		return document.a_6();
	}

	@Override
	public long length() {
		return document.b();
	}

	@Override
	public AbstractFile createDirectory(String name) {
		if(document.a_6()) {
			// An existing child with this name is returned before anything is created, so repeated
			// calls do not add duplicates.
			bk directory = document.b(name);
			if(directory != null) {
				return new DocumentFileWrapper(context, directory);
			} else {
				directory = document.a(null, name);
				return directory != null ? new DocumentFileWrapper(context, directory) : null;
			}
		} else
			return null;
	}

}
