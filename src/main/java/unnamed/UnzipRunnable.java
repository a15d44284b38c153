package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a file.
 */
public final class UnzipRunnable implements Runnable {

    final File outputDir, zipFile;
    final FileUtils.ExtractListener listener;

    /**
     * Creates an instance of this class.
     * @param outputDir Output directory of the extracted files.
     * @param zipFile ZIP file containing other files.
     * @param listener Extraction progress listener.
     */
    public UnzipRunnable(File outputDir, File zipFile, FileUtils.ExtractListener listener) {
        this.outputDir = outputDir;
        this.zipFile = zipFile;
        this.listener = listener;
    }

    @Override
    public final void run() {
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {
            // create output directory if doesn't exist
            if (!outputDir.exists()) outputDir.mkdir();

            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry zipEntry;
            byte[] buffer = new byte[16384];

            // read entries
            double stepPerByte = 100.d / ((double) zipFile.length());
            int progressTotal = 0;
            int progressInt = -1;
            while ((zipEntry = zis.getNextEntry()) != null) {
                File outputFile = new File(outputDir + File.separator + zipEntry.getName());
                // refuse entries that would be written outside the output directory
                if (!outputFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator))
                    throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    outputFile.mkdirs();
                    continue;
                }
                outputFile.getParentFile().mkdirs();
                fos = new FileOutputStream(outputFile);
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                    progressTotal = (int) (progressTotal + ((double) len) * ((double) zipEntry.getCompressedSize()) / ((double) zipEntry.getSize()));
                    int newProgress = (int) (progressTotal * stepPerByte);
                    if(newProgress != progressInt) {
                        listener.onProgress(progressInt = newProgress);
                    }
                    if(listener.shouldCancel()) {
                        fos.close();
                        zis.close();
                        listener.onCancelled();
                        return;
                    }
                }
                fos.close();
            }
            if(progressInt != 100) listener.onProgress(100);
            zis.close();
            listener.onComplete();

        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
                if (zis != null) zis.close();
            } catch (IOException ignored) { }
            // ExtractListener has no error call; a failure ends like a cancel, and the listener
            // tells the two apart by shouldCancel.
            listener.onCancelled();
        }
    }
}
