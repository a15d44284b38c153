/*
 * Tests the two AbstractFile kinds, one over raw files and one over a card DocumentsProvider tree,
 * through create, copy, rename, list and delete. It also covers FileDescriptorWrapper,
 * TransferTask moving a file and StorageChecker deleting items. setUp gives each test a host
 * activity, an empty card folder named "0" and a 40000-byte source file filled with 3 in a
 * separate phone folder. Recorder captures what a copy reports to its listener.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import cz.sollaria.mobiusactioncam.utils.CardDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Context for every AbstractFile wrapper and for the task dialogs.
     */
    private Activity host;
    private File card, source;
    private final byte[] data = new byte[40000];

    /** Records what a copy reports; cancels after the first chunk when asked to. */
    private static final class Recorder implements AbstractFile.FileCopyListener {
        final boolean cancel;
        /**
         * Stays at -1 until onProgress runs, so a copy that never reported progress shows up.
         */
        long progress = -1;
        /**
         * Empty until one of the error, cancel or copied callbacks sets it.
         */
        String result = "";

        Recorder(boolean cancel) {
            this.cancel = cancel;
        }

        public void onError() { result = "error"; }
        public void onProgress(long copiedSize) { progress = copiedSize; }
        public void onCanceled(AbstractFile source) { result = "canceled"; }
        public void onCopied(AbstractFile source, AbstractFile dest) { result = "copied " + dest.getName(); }
        public boolean isCancelled() { return cancel; }
    }

    @Before
    public void setUp() throws IOException {
        host = Robolectric.setupActivity(Activity.class);
        card = tmp.newFolder("0");
        Arrays.fill(data, (byte) 3);
        source = new File(tmp.newFolder("phone"), "clip.bin");
        Files.write(source.toPath(), data);
    }

    /**
     * Sorts because File.list gives no order; the result holds bare names only.
     */
    private String[] names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void rawFilesCopyWithProgressCancelRenameCreateAndDelete() throws IOException {
        AbstractFile dir = AbstractFile.fromObject(host, card);
        AbstractFile src = AbstractFile.fromObject(host, source);
        Recorder copy = new Recorder(false);
        AbstractFile target = dir.createFile("copy.bin");
        // Hashes the wrapper while the file is still empty, to compare with the hash of an equal
        // wrapper after the copy.
        int emptyHash = target.hashCode();
        assertTrue(src.copyTo(target, copy));
        assertEquals("copied copy.bin", copy.result);
        assertEquals(data.length, copy.progress);
        assertArrayEquals(data, Files.readAllBytes(new File(card, "copy.bin").toPath()));

        Recorder cancelled = new Recorder(true);
        assertFalse(src.copyTo(dir.createFile("part.bin"), cancelled));
        assertEquals("canceled", cancelled.result);
        // Only copy.bin remains, so the cancelled copy's target part.bin was removed.
        assertArrayEquals(new String[] {"copy.bin"}, names(card));

        AbstractFile copied = dir.getChild("copy.bin");
        // Equal wrappers hash alike, though one hashed the file while it was still empty.
        assertEquals(target, copied);
        assertEquals(emptyHash, copied.hashCode());
        assertTrue(copied.renameTo("renamed.bin"));
        assertTrue(dir.createDirectory("folder").isDirectory());
        // The two entries are renamed.bin and folder.
        assertEquals(2, dir.listFiles().length);
        // Deleting through the same wrapper after the rename removes renamed.bin, as the listing
        // below shows.
        assertTrue(copied.delete());
        assertArrayEquals(new String[] {"folder"}, names(card));
        File movie = new File(card, "Movie.MP4");
        movie.createNewFile();
        // "Movie.MP4" still maps to video/mp4, so the extension lookup ignores case.
        assertEquals("video/mp4", AbstractFile.fromObject(host, movie).getMimeType());
    }

    @Test
    public void descriptorWrapperReadsTheFileWhenTheTempFolderHoldsOnlyAFolder() throws IOException {
        String oldTmp = System.getProperty("java.io.tmpdir");
        File tmpDir = tmp.newFolder("tmp");
        new File(tmpDir, "cache").mkdir();
        System.setProperty("java.io.tmpdir", tmpDir.getPath());
        try (FileInputStream in = new FileInputStream(source)) {
            byte[] read = new byte[data.length];
            FileDescriptorWrapper.wrap(in.getFD()).readFully(read);
            assertArrayEquals(data, read);
        } finally {
            System.setProperty("java.io.tmpdir", oldTmp);
        }
    }

    @Test
    public void documentFilesCreateCopyRenameAndDelete() throws IOException {
        Uri tree = CardDocumentsProvider.install(card, tmp.newFolder("other"));
        AbstractFile root = AbstractFile.fromObject(host, tree);
        AbstractFile target = root.createFile("mac_1.tmp");
        assertTrue(AbstractFile.fromObject(host, source).copyTo(target, new Recorder(false)));
        assertTrue(target.renameTo("FW.BIN"));
        assertArrayEquals(data, Files.readAllBytes(new File(card, "FW.BIN").toPath()));
        assertEquals(data.length, root.getChild("FW.BIN").length());

        assertTrue(root.createDirectory("DCIM").isDirectory());
        assertTrue(new File(card, "DCIM").isDirectory());
        assertEquals(2, root.listFiles().length);
        // The wrapper created as mac_1.tmp deletes FW.BIN, so it follows its own rename.
        assertTrue(target.delete());
        assertArrayEquals(new String[] {"DCIM"}, names(card));
    }

    @Test
    public void transferTaskMovesItemsKeepingDatesAndReportsThem() {
        source.setLastModified(1500000000000L);
        final List<String> reported = new ArrayList<>();
        TransferTask task = new TransferTask(host);
        task.listener = new TransferTask.TransferListener() {
            public void onTransferred(ArrayList<Pair<MediaItem, AbstractFile>> target, boolean wasMoving) {
                reported.add(target.size() + " " + wasMoving);
            }
            public void onFinished() { reported.add("finished"); }
        };
        task.items = new ArrayList<>(Arrays.asList(new MediaItem(AbstractFile.fromObject(host, source))));
        task.destination = AbstractFile.fromObject(host, card);
        task.deleteSource = true;
        // The total equals the one file's length, 40000 bytes.
        task.totalBytes = source.length();
        task.showProgressDialog();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Idles the main looper until a different dialog replaces the progress dialog, giving up
        // after 20 s; on timeout the title check below fails.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == progress && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(cz.sollaria.mobiusactioncam.R.string.info),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The listener got exactly one call, with one item and the moving flag set.
        assertEquals("[1 true]", reported.toString());
        assertFalse(source.exists());
        assertEquals(1500000000000L, new File(card, "clip.bin").lastModified());
    }

    @Test
    public void storageCheckerDeletesEveryItemAfterTheAccessCheck() throws IOException {
        File second = new File(card, "b.bin");
        Files.write(second.toPath(), data);
        StorageChecker checker = new StorageChecker(host);
        final List<String> results = new ArrayList<>();
        // Records each item's file name with its Boolean, in the order the checker reports them.
        checker.listener = target -> {
            for (Pair<MediaItem, Boolean> pair : target) results.add(pair.first.fileName + " " + pair.second);
        };
        List<MediaItem> items = Arrays.asList(new MediaItem(AbstractFile.fromObject(host, second)),
                new MediaItem(AbstractFile.fromObject(host, source)));
        // Invoked directly, with no dialog, as if the positive button had been pressed.
        new StorageCheckerClickListener(checker, items).onClick(null, 0);
        assertEquals("[b.bin true, clip.bin true]", results.toString());
        assertFalse(second.exists() || source.exists());
    }
}
