/*
 * Robolectric tests drive MediaPlayerActivity with MediaItem lists built from temp files or a card
 * DocumentsProvider tree. They cover the image page, MJPG decoding and playback, the platform
 * prepare error path, the local HTTP server that hands an unreadable card video to an external
 * player, and closing when the camera folder is lost. open starts each activity through setup and
 * records its controller, so tearDown can end every activity a test opened. page waits for the
 * pager to add a fragment before looking one up. connect, read and refused wrap HttpURLConnection
 * for a server whose thread may not be listening yet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.view.TextureView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import cz.sollaria.mobiusactioncam.R;
import cz.sollaria.mobiusactioncam.browser.MediaBrowserActivity;
import cz.sollaria.mobiusactioncam.player.MediaPlayerActivity;
import cz.sollaria.mobiusactioncam.utils.CardDocumentsProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Application context used to build intents and to wrap files through AbstractFile.fromObject.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller a test builds, including the browser in the folder-loss test, so tearDown
     * can reach all of them.
     */
    private final ArrayList<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // Takes each activity from resumed through pause, stop and destroy, in the order the
        // activities were opened.
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
    }

    /**
     * Wraps each plain file as a MediaItem through AbstractFile, then defers to the list overload.
     */
    private MediaPlayerActivity open(boolean listenToClose, File... files) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (File file : files) items.add(new MediaItem(AbstractFile.fromObject(app, file)));
        return open(listenToClose, items);
    }

    /**
     * The intent always starts at item 0, and sets "no_animation" and the caller's listenToClose
     * flag; setup runs the activity up to resumed before it is returned.
     */
    private MediaPlayerActivity open(boolean listenToClose, ArrayList<MediaItem> items) {
        Intent intent = new Intent(app, MediaPlayerActivity.class).putExtra("position", 0)
                .putExtra("listenToClose", listenToClose).putExtra("no_animation", true)
                .putParcelableArrayListExtra("items", items);
        ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Idles the main looper through waitFor (up to 15 s) until the fragment manager holds any
     * fragment, then lets MediaBrowserTest.page pick the one of the requested type.
     */
    private static <T extends Fragment> T page(MediaPlayerActivity player, Class<T> type) {
        MediaFiles.waitFor(() -> !player.getSupportFragmentManager().getFragments().isEmpty());
        return MediaBrowserTest.page(player, type);
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void imagePageShowsTheImageAndTogglesTheInfoPanel() throws Exception {
        File image = MediaFiles.jpeg(tmp.getRoot(), "view.jpg", System.currentTimeMillis());
        View view = page(open(false, image), ImageMediaFragment.class).getView();
        assertTrue(((SubsamplingScaleImageView) view.findViewById(R.id.subsampling_image)).hasImage());
        assertEquals("view", text(view, R.id.info_title_txt));
        assertEquals("64 × 48", text(view, R.id.info_description_txt));

        View panel = view.findViewById(R.id.info_panel);
        // A negative translation means the panel sits above its laid-out place, out of view.
        assertTrue(panel.getTranslationY() < 0);
        view.findViewById(R.id.subsampling_image).performClick();
        // Advances the main looper clock by a second so the show animation can finish before the
        // position is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, panel.getTranslationY(), 0f);
        // With no further tap, the panel must move back up on its own.
        MediaFiles.waitFor(() -> panel.getTranslationY() < 0);
    }

    @Test
    public void mjpegVideoIsDecodedAndPlayedToTheEnd() throws Exception {
        File clip = MediaFiles.avi(tmp.getRoot(), "clip.avi", System.currentTimeMillis());
        View view = page(open(false, clip), VideoMediaFragment.class).getView();
        TextureView texture = view.findViewById(R.id.video_texture);
        // Calls the listener directly with a fresh SurfaceTexture, handing the fragment a 160×40
        // surface to render into.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 160, 40);
        SeekBar seekBar = view.findViewById(R.id.video_seekbar);
        // The duration label stays empty until the decoder has read the header, so the test waits
        // for text before comparing it with the seek bar maximum.
        MediaFiles.waitFor(() -> !text(view, R.id.duration_txt).isEmpty());
        assertEquals(AppUtils.formatShortTime(seekBar.getMax()), text(view, R.id.duration_txt));
        // Three frames about 40 ms apart plus a final wait give a clip of roughly 120 to 160 ms,
        // so the bounds 100 to 999 allow timing slack.
        assertTrue(seekBar.getMax() >= 100 && seekBar.getMax() < 1000);
        // Playback has run to the end once progress reaches the maximum.
        MediaFiles.waitFor(() -> seekBar.getProgress() == seekBar.getMax());

        // Grabs a frame from the same AVI at a requested width of 70, and checks the bitmap is
        // that wide.
        Bitmap thumbnail = AppUtils.getVideoFrame(AbstractFile.fromObject(app, clip).openFileDescriptor(), 70);
        assertEquals(70, thumbnail.getWidth());
    }

    @Test
    public void ijpgHeaderCountsItsFramesAndReleaseEndsTheDecoderThreads() throws Exception {
        byte[] jpeg = MediaFiles.jpegBytes(160, 40);
        // 284 header bytes plus, for each of three frames, a 4-byte chunk id, a 4-byte length, the
        // JPEG and one possible pad byte: 9 + jpeg.length each.
        ByteBuffer avi = ByteBuffer.allocate(284 + 3 * (9 + jpeg.length)).order(ByteOrder.LITTLE_ENDIAN);
        // Fields are put at fixed little-endian offsets: the value at 32, width 160 at 64, height
        // 40 at 68 and the tag at 112; frames follow from 284.
        avi.putInt(32, 40 * 10000).putInt(64, 160).putInt(68, 40).put(112, "IJPG".getBytes());
        avi.position(284);
        for (int i = 0; i < 3; i++) {
            avi.put("00dc".getBytes()).putInt(jpeg.length).put(jpeg);
            // RIFF chunks keep even sizes, so a JPEG of odd length is followed by one zero byte.
            if (jpeg.length % 2 == 1) avi.put((byte) 0);
        }
        // Copies only up to the position reached, dropping the unused pad reserve when the JPEG
        // length is even.
        File file = MediaFiles.write(tmp.getRoot(), "ijpg.avi", Arrays.copyOf(avi.array(), avi.position()), 0);

        MjpegDecoder decoder = new MjpegDecoder();
        decoder.setDataSource(AbstractFile.fromObject(app, file).openFileDescriptor());
        assertTrue(decoder.readHeader());
        assertEquals(3 * 40, decoder.getDuration());
        decoder.release();
        // The joins are capped at 5 s so a thread that never ends fails the isAlive checks instead
        // of hanging the test.
        decoder.playbackThread.join(5000);
        decoder.renderer.join(5000);
        assertFalse(decoder.playbackThread.isAlive());
        assertFalse(decoder.renderer.isAlive());
    }

    @Test
    public void platformPrepareFailureReachesTheErrorListener() throws Exception {
        File clip = MediaFiles.write(tmp.getRoot(), "broken.mp4", new byte[300], 0);
        VideoPlayer player = new VideoPlayer();
        player.descriptor = AbstractFile.fromObject(app, clip).openFileDescriptor();
        // Tells the shadow player to throw this IOException when it prepares this descriptor's
        // data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(player.descriptor), new IOException("Prepare failed."));
        ArrayList<Exception> errors = new ArrayList<>();
        player.errorListener = (failed, e) -> errors.add(e);
        new PrepareRunnable(player).run();
        assertEquals("Prepare failed.", errors.get(0).getMessage());
    }

    @Test
    public void unsupportedCardVideoIsServedToAnExternalPlayer() throws Exception {
        // Writes a 3000-byte card file whose bytes run i mod 256, so a ranged response that starts
        // at the wrong offset would differ.
        File card = tmp.newFolder("card");
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        MediaFiles.write(card, "clip.mp4", data, System.currentTimeMillis());
        DocumentFile document = DocumentFile.fromTreeUri(app, CardDocumentsProvider.install(card, tmp.newFolder("other"))).findFile("clip.mp4");
        // Registers mp4 with the shadow MIME map so the external view intent and the server
        // response can carry "video/mp4".
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        ArrayList<MediaItem> items = new ArrayList<>(Arrays.asList(new MediaItem(AbstractFile.fromObject(app, document))));
        // An UNREADABLE item is what makes the player show VideoUnsupportedFragment below.
        assertEquals(MediaItem.LoadState.UNREADABLE, items.get(0).state);

        MediaPlayerActivity player = open(false, items);
        page(player, VideoUnsupportedFragment.class).getView().findViewById(R.id.open_player_btn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(player).getNextStartedActivityForResult();
        // Compares only the low 16 bits, where the request code sits when a support fragment
        // starts an activity for result.
        assertEquals(10, chooser.requestCode & 0xffff);
        // The chooser wraps the real view intent in EXTRA_INTENT.
        Intent view = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", view.getType());
        assertEquals("http", view.getData().getScheme());
        String local = "http://127.0.0.1:" + view.getData().getPort() + "/";

        HttpURLConnection whole = connect(local, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(data, read(whole));
        // With "bytes=1000-" on a 3000-byte file, the server must answer 206 with the last index
        // 2999 and send the remaining 2000 bytes.
        HttpURLConnection part = connect(local, "bytes=1000-");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-2999/3000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 3000), read(part));

        // Returning from the chooser must shut the server; waitFor polls until connecting fails.
        shadowOf(player).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        MediaFiles.waitFor(() -> refused(local));
    }

    @Test
    public void serverClosesTheFileOfAbortedResponsesAndStopsAfterARestart() throws Exception {
        File file = MediaFiles.write(tmp.getRoot(), "big.mp4", new byte[200000], 0);
        int port;
        // Binds port 0 to have the system pick a free port, then releases it for the server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer server = new HttpServer(port);
        server.setResponder(AbstractFile.fromObject(app, file));
        server.start();
        String local = "http://127.0.0.1:" + port + "/";
        assertEquals(200000, read(connect(local, null)).length);
        // Clients that leave before the body: the whole file, then a range. Requests are served in order.
        for (String range : new String[] {"", "Range: bytes=1000-\r\n"}) {
            try (Socket client = new Socket("127.0.0.1", port)) {
                // Sends only the request head and closes the socket without reading any of the
                // response.
                client.getOutputStream().write(("GET / HTTP/1.1\r\n" + range + "\r\n").getBytes());
            }
        }
        // Succeeds only after both aborted requests have been handled, because requests are served
        // in order.
        assertEquals(200000, read(connect(local, null)).length);
        // Checks /proc/self/fd until no descriptor of this process still points at the file.
        MediaFiles.waitFor(() -> !MediaFiles.isOpen(file));

        // Calls start on a server that is already running; it must keep answering.
        server.start();
        MediaFiles.waitFor(() -> !refused(local));
        server.stop();
        MediaFiles.waitFor(() -> refused(local));
    }

    /**
     * Counts any IOException from connecting or reading the status as a stopped server.
     */
    private static boolean refused(String url) {
        try {
            connect(url, null).getResponseCode();
            return false;
        } catch (IOException stopped) {
            return true;
        }
    }

    /** Connects to the page's server, which listens once its thread is up. */
    private static HttpURLConnection connect(String url, String range) throws IOException {
        // Makes up to 21 attempts, 50 ms apart, each with a 2 s connect and 5 s read timeout. Only
        // ConnectException is retried; any other IOException propagates at once, and the Range
        // header is set only when one is given.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            if (range != null) connection.setRequestProperty("Range", range);
            try {
                connection.connect();
                return connection;
            } catch (ConnectException notYet) {
                if (attempt == 20) throw notYet;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * getInputStream throws for error statuses, so this only returns a body for a successful
     * response; the stream is closed after reading.
     */
    private static byte[] read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void playerFromTheCardPageClosesWhenTheCameraFolderIsLost() throws Exception {
        File image = MediaFiles.jpeg(tmp.getRoot(), "close.jpg", System.currentTimeMillis());
        MediaPlayerActivity fromCard = open(true, image);
        MediaPlayerActivity fromPhone = open(false, image);
        ActivityController<MediaBrowserActivity> browser = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
        controllers.add(browser);
        DeviceFragment device = MediaBrowserTest.page(browser.get(), DeviceFragment.class);

        device.deviceManager.callback.onFolderLost();
        // Runs the posted work from the folder-loss callback before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fromCard.isFinishing());
        assertFalse(fromPhone.isFinishing());
        assertEquals(app.getString(R.string.message_no_permission_title), device.titleView.getText().toString());
    }
}
