package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/** Media content for the browser and player tests, made on the fly: JPEGs, MJPG AVIs written by the app's AviWriter, junk video. */
public final class MediaFiles {
    /** The phone's external storage for the media tests: a fixed folder named "0", as on a device, so the scan finds its volume root. */
    static final File EXT = createExternal();

    private static File createExternal() {
        try {
            File ext = new File(Files.createTempDirectory("media-test").toFile(), "emulated/0");
            ext.mkdirs();
            ext.getParentFile().getParentFile().deleteOnExit();
            return ext;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] jpegBytes(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static File write(File dir, String name, byte[] data, long modified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        file.setLastModified(modified);
        return file;
    }

    static File jpeg(File dir, String name, long modified) throws IOException {
        return write(dir, name, jpegBytes(64, 48), modified);
    }

    /** An MJPG AVI of three 160x40 frames, about 40 ms apart, recorded by the app's own AviWriter. */
    static File avi(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        AviWriter writer = new AviWriter();
        writer.startRecording(file.getPath(), 160, 40);
        byte[] frame = jpegBytes(160, 40);
        for (int i = 0; i < 3; i++) {
            Thread.sleep(40);
            writer.frameWriter.pendingFrame = frame;
            writer.frameWriter.interrupt();
            while (writer.frameWriter.pendingFrame != null) Thread.sleep(5);
        }
        Thread.sleep(40);
        writer.stop();
        writer.frameWriter.requestStop();
        // The header is complete once the writer's stop thread has closed the file.
        for (long end = System.currentTimeMillis() + 5000; isOpen(file) && System.currentTimeMillis() < end; Thread.sleep(10)) {
        }
        file.setLastModified(modified);
        return file;
    }

    /** Whether this process still holds the file open. */
    public static boolean isOpen(File file) {
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            Path target = file.toPath().toRealPath();
            return descriptors.anyMatch(fd -> target.equals(link(fd)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Path link(Path descriptor) {
        try {
            return Files.readSymbolicLink(descriptor);
        } catch (IOException closed) {
            return null;
        }
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private MediaFiles() {
    }
}
