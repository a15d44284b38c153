package cz.sollaria.mobiusactioncam.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import cz.sollaria.mobiusactioncam.R;
import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity.StorageAccessHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import unnamed.AbstractFile;

@RunWith(RobolectricTestRunner.class)
public class StorageAccessActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity host;
    private File card, other;
    private Uri cardTree;
    private AbstractFile result;
    private boolean granted;
    private int calls;
    private final StorageAccessHelper.ResultCallback callback = (storage, ok) -> {
        result = storage;
        granted = ok;
        calls++;
    };

    @Before
    public void setUp() throws Exception {
        host = Robolectric.setupActivity(Activity.class);
        // A folder named "0" is where AppUtils.getWritableRoot stops, like the phone's own storage root.
        card = tmp.newFolder("0");
        new File(card, "DCIM/100HDDVR").mkdirs();
        other = tmp.newFolder("other");
        cardTree = CardDocumentsProvider.install(card, other);
    }

    private String[] cardNames() {
        String[] names = card.list();
        Arrays.sort(names);
        return names;
    }

    /** Asks with no writable path, so the picker screen opens; it is started for the card root. */
    private StorageAccessActivity openPicker() {
        StorageAccessHelper.requestAccess(host, null, callback);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(StorageAccessActivity.class.getName(), started.getComponent().getClassName());
        started.putExtra("storage_path", card.getPath());
        return Robolectric.buildActivity(StorageAccessActivity.class, started).setup().get();
    }

    @Test
    public void writableRootAnswersAtOnce() {
        File dcim = new File(card, "DCIM");
        StorageAccessHelper.requestAccess(host, dcim.getPath(), callback);
        assertTrue(granted);
        assertEquals(dcim, result.getRawObject());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void pickerRefusesWrongTreeAndPersistsTheCardTree() {
        StorageAccessActivity activity = openPicker();
        activity.findViewById(R.id.storageGrant).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(CardDocumentsProvider.tree("other")));
        assertEquals(0, calls);
        assertFalse(activity.isFinishing());
        assertEquals(0, other.list().length);
        assertTrue(host.getContentResolver().getPersistedUriPermissions().isEmpty());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(cardTree));
        assertTrue(granted);
        assertTrue(result.getRawObject() instanceof DocumentFile);
        assertEquals("0", result.getName());
        assertEquals(cardTree, host.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(activity.isFinishing());
        assertArrayEquals(new String[] {"DCIM"}, cardNames());
    }

    @Test
    public void cancelOrBackAnswersNo() {
        granted = true;
        StorageAccessActivity activity = openPicker();
        activity.findViewById(R.id.storageCancel).performClick();
        assertEquals(1, calls);
        assertFalse(granted);
        assertNull(result);
        assertTrue(activity.isFinishing());

        activity = openPicker();
        activity.onBackPressed();
        assertEquals(2, calls);
        assertFalse(granted);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void persistedGrantFindsAndCreatesDocumentsUnderTheRoot() {
        host.getContentResolver().takePersistableUriPermission(cardTree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals("DCIM", StorageAccessHelper.findDocumentFile(host, new File(card, "DCIM")).getName());
        DocumentFile clip = StorageAccessHelper.findDocumentFile(host, new File(card, "NEW/clip.txt"));
        assertEquals("clip.txt", clip.getName());
        assertTrue(new File(card, "NEW/clip.txt").isFile());
        assertArrayEquals(new String[] {"DCIM", "NEW"}, cardNames());

        StorageAccessHelper.deliverResult(host, AbstractFile.fromObject(host, cardTree), callback);
        assertTrue(granted);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
