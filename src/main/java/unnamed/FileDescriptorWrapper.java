package unnamed;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

public final class FileDescriptorWrapper {

    /**
     * Returns a RandomAccessFile that reads from fd, or null on any failure. Relies on the private
     * field "fd" of RandomAccessFile. The file opened here only needs to exist and be readable.
     */
    public static synchronized RandomAccessFile wrap(FileDescriptor fd) {
        RandomAccessFile raf = null;
        try {
	        String tmpDir = System.getProperty("java.io.tmpdir", null);

	        File temporary = null;
			if (tmpDir != null) {
				// Any existing readable file in the temp directory will do. A new temp file is
				// created only when none is found.
				File[] list = new File(tmpDir).listFiles();
				if (list != null) {
					for (File entry : list) {
						if (entry.isFile() && entry.canRead()) {
							temporary = entry;
							break;
						}
					}
				}
			}
			if (temporary == null) {
                temporary = File.createTempFile("temp", null);
			}

			// Open any file, then swap its descriptor for the given one
			raf = new RandomAccessFile(temporary, "r");
			Class<? extends RandomAccessFile> rafc = raf.getClass();
			Field field = rafc.getDeclaredField("fd");
			field.setAccessible(true);
			field.set(raf, fd);
            raf.seek(0L);
            return raf;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }
}
