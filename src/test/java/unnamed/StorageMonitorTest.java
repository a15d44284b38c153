/*
 * Tests which StorageMonitor callbacks fire, and in what order, for start and restart, a USB
 * camera with a granted card tree, detaching, and picking a tree through StorageAccessActivity.
 * setUp installs a provider over a card folder holding DCIM/100HDDVR and an "other" folder holding
 * only Music. The monitor's callback appends one string per event to events, which each test
 * compares as a whole list. tearDown stops the monitor after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import cz.sollaria.mobiusactioncam.R;
import cz.sollaria.mobiusactioncam.utils.CardDocumentsProvider;
import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;
import cz.sollaria.mobiusactioncam.utils.TestCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Names each callback the monitor makes, with the model or folder name where there is one.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;
    /**
     * Tree URI for the card root from the installed provider; tests grant it or pick it.
     */
    private Uri cardTree;
    private StorageMonitor monitor;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.setupActivity(Activity.class);
        File card = tmp.newFolder("card");
        new File(card, "DCIM/100HDDVR").mkdirs();
        File other = tmp.newFolder("other");
        new File(other, "Music").mkdir();
        cardTree = CardDocumentsProvider.install(card, other);
        monitor = new StorageMonitor(host, new StorageMonitor.Callback() {
            public void onDeviceAttached(UsbDevice device, CameraModel model) { events.add("attached " + model); }
            public void onDeviceDetached() { events.add("detached"); }
            public void onFolderLost() { events.add("lost"); }
            public void onFolderReady(AbstractFile folder) { events.add("ready " + folder.getName()); }
            public void onScanFinished() { events.add("finished"); }
            public void onScanTimeout() { events.add("timeout"); }
            public void onAccessDenied() { events.add("denied"); }
        });
    }

    @After
    public void tearDown() {
        monitor.stop();
    }

    @Test
    public void startWithoutCardReportsScanFinishedOnlyAlsoAfterARestart() {
        monitor.start();
        assertEquals("[finished]", events.toString());
        monitor.stop();
        monitor.start();
        assertEquals("[finished, finished]", events.toString());
    }

    @Test
    public void startWithCameraAndGrantedCardReportsFolderOnceThenDetachLosesIt() {
        UsbDevice camera = TestCamera.attach(TestCamera.MOBIUS);
        host.getContentResolver().takePersistableUriPermission(cardTree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        monitor.start();
        assertEquals("[attached MOBIUS, ready DCIM]", events.toString());

        host.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        // Delivers the detach broadcast, which the monitor handles on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[attached MOBIUS, ready DCIM, lost]", events.toString());
        assertNull(monitor.currentFolder);
    }

    @Test
    public void searchAgainAcceptsOnlyATreeWithCameraFolders() {
        // The internal storage can't be listed: the card is not compared with it.
        Environment.getExternalStorageDirectory().delete();
        pick(cardTree);
        assertEquals("[ready card]", events.toString());
        events.clear();
        // Restores the external storage folder before the other tree is tried.
        Environment.getExternalStorageDirectory().mkdirs();
        pick(CardDocumentsProvider.tree("other"));
        assertEquals("[denied]", events.toString());
        pick(cardTree);
        assertEquals("[denied, ready card]", events.toString());
    }

    /**
     * requestStorageAccess starts StorageAccessActivity; the grant button then starts the system
     * picker for result, and this helper answers with the given tree URI as the result data.
     */
    private void pick(Uri tree) {
        monitor.requestStorageAccess();
        StorageAccessActivity picker = Robolectric.buildActivity(StorageAccessActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        picker.findViewById(R.id.storageGrant).performClick();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(tree));
    }
}
