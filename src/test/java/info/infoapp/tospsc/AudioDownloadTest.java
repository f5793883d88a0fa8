/*
 * Exercises the download icon on audio cards end to end: a tap starts a DownloadManager task, and
 * the tests then read the card's progress bar, icon resource, size or length label and inline
 * player, the latest toast, and the row DaoManager keeps under the URL's hash code. A local
 * HttpServer from stallingSource serves a 20000-byte clip. For a request from byte 0 it stops
 * after half until the release latch opens, so a download can be paused or broken at exactly 50
 * percent and then resumed with a Range request. stopSource opens that latch before stopping the
 * server so no handler is left waiting.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import info.infoapp.tospsc.data.model.InfoPost;
import info.infoapp.tospsc.downloadmanager.db.DaoManager;
import info.infoapp.tospsc.downloadmanager.download.DownloadManager;
import info.infoapp.tospsc.downloadmanager.download.DownloadTask;
import info.infoapp.tospsc.downloadmanager.download.DownloadTaskListener;
import info.infoapp.tospsc.downloadmanager.download.TaskStatus;
import info.infoapp.tospsc.views.jcplayer.JcAudioPlayer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class AudioDownloadTest extends AppTestBase {
    /**
     * Filled by stallingSource with i % 251; half of it, 10000 bytes, is what the first response
     * delivers, which is why the tests wait for progress 50.
     */
    private final byte[] clip = new byte[20000];
    /**
     * Holds the from-zero response after its first half; counting it down ends that response short
     * of the 20000 bytes it declared, which the client meets as a dropped connection.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool gives every exchange its own thread, so a resume request can be served while
     * the first handler still sits on the latch.
     */
    private final ExecutorService sourceThreads = Executors.newCachedThreadPool();
    private HttpServer source;
    /**
     * Checked inside the handler on each request, so a test must set it before the resume request
     * arrives.
     */
    private boolean lengthless;

    /** Robolectric's MediaPlayer plays what its "decoder" knows: every source lasts 3 s. */
    @Before
    public void decoder() {
        // MediaInfo(3000, 0) is a 3000 ms duration with no preparation delay, the source of the "0
        // min, 3 sec" label asserted after a finished download.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void stopSource() {
        // Opening the latch first lets a handler still parked mid-response return at once instead
        // of after its 10 s timeout.
        release.countDown();
        if (source != null) {
            source.stop(0);
        }
        // shutdownNow interrupts any handler still running; the empty InterruptedException catch
        // then falls through to ex.close.
        sourceThreads.shutdownNow();
    }

    /**
     * Serves clip with Range support; a request from byte 0 sends half, then waits for release
     * and drops the connection, as a network would. A lengthless reply to a resume has no size.
     */
    private String stallingSource() throws Exception {
        // The 251-step pattern ties byte values to offsets: byte 10000 holds 211, not 0, so a
        // resumed file written at the wrong place fails assertArrayEquals.
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i % 251);
        }
        // Port 0 asks the system for a free port, read back through getAddress when the URL is
        // built.
        source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.setExecutor(sourceThreads);
        source.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Stripping every non-digit from a header such as "bytes=10000-" leaves 10000; no
            // header means a fresh download from 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A fresh request gets 200 with 20000 as length; a resume from 10000 gets 206 with
            // 10000, or length 0 when lengthless, which makes HttpServer send the body chunked
            // with no Content-Length.
            ex.sendResponseHeaders(from == 0 ? 200 : 206, from > 0 && lengthless ? 0 : clip.length - from);
            OutputStream out = ex.getResponseBody();
            // Only the first half is written and flushed so the client sees 10000 bytes, then the
            // thread waits; ex.close afterwards ends the reply short of its declared length.
            if (from == 0) {
                out.write(clip, 0, clip.length / 2);
                out.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            } else {
                // A resume gets the rest of the clip from the requested offset, so the two replies
                // together make the whole array.
                out.write(clip, from, clip.length - from);
            }
            ex.close();
        });
        source.start();
        // The context registered at "/" answers any path, /clip.wav included; this URL's hashCode
        // string is the task id the tests look up.
        return "http://127.0.0.1:" + source.getAddress().getPort() + "/clip.wav";
    }

    /** An audio post already in the cache, listed first (highest id). */
    private static void cacheAudioPost(String heading, String url) {
        InfoPost post = new InfoPost();
        post.setPostId(9);
        post.setPostType(2);
        post.setPostHeading(heading);
        post.setPostBody("Listen");
        post.setPostMan("Tester");
        post.setAudUrl(url);
        DaoManager.instance().insertOrReplace(post);
    }

    /**
     * Looks only at the list's attached children, so a card not yet bound gives null, which
     * shownCard turns into its wait condition.
     */
    private static View card(MainActivity activity, String heading) {
        RecyclerView list = activity.findViewById(R.id.rv_cards);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            if (heading.equals(((TextView) c.findViewById(R.id.tvHeading)).getText().toString())) {
                return c;
            }
        }
        return null;
    }

    private static View shownCard(MainActivity activity, String heading) throws InterruptedException {
        // Re-runs card as the condition until the heading appears, then looks it up once more to
        // return the view.
        waitFor(() -> card(activity, heading) != null);
        return card(activity, heading);
    }

    private static int icon(View card) {
        // getCreatedFromResId on the drawable's shadow gives the resource id it was loaded from,
        // compared with ic_cancel and ic_file_download.
        return shadowOf(((ImageView) card.findViewById(R.id.ivDownload)).getDrawable()).getCreatedFromResId();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tapDownloadsTheTalkWhichPlaysInlineUntilTheScreenIsLeft() throws Exception {
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        View card = shownCard(activity, "Friday talk");
        TextView length = card.findViewById(R.id.audioSizeLength);
        // Before the download the label holds a size; once it finishes the same view shows the
        // played length.
        assertEquals("46.9 KB", length.getText().toString());

        card.findViewById(R.id.ivDownload).performClick();
        // The resource string sits on the left of equals, so a null toast before any appears just
        // reads as not yet finished.
        waitFor(() -> activity.getString(R.string.finished).equals(toast()));
        ProgressBar bar = card.findViewById(R.id.list_item_progress_bar);
        // On completion the bar stays at 100 but is hidden, and the label switches to the 3 s
        // length set in decoder().
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("0 min, 3 sec", length.getText().toString());
        ViewGroup player = card.findViewById(R.id.jc_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The test reads the player's child 1 as its title text and clicks child 0 to start
        // playback.
        assertEquals("talk1.wav", ((TextView) player.getChildAt(1)).getText().toString());

        player.getChildAt(0).performClick();
        assertTrue(JcAudioPlayer.getInstance().isPlaying());
        // Leaving through the profile menu item; after idle runs the pending work the player
        // singleton is gone, so getInstance returns null.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        idle();
        assertNull(JcAudioPlayer.getInstance());

        // The finished download is kept: the card of a new start shows the player at once.
        View again = shownCard(startMain(), "Friday talk");
        assertEquals(View.VISIBLE, again.findViewById(R.id.jc_player).getVisibility());
        // The length again comes from the 3000 ms MediaPlayer duration.
        assertEquals("0 min, 3 sec", ((TextView) again.findViewById(R.id.audioSizeLength)).getText().toString());
    }

    @Test
    public void tapPausesMidDownloadAndAfterARestartATapResumesFromThere() throws Exception {
        String url = stallingSource();
        // The same String.valueOf(url.hashCode()) key is used below for
        // DownloadManager.getFilepath and DaoManager.queryWithId.
        String taskId = String.valueOf(url.hashCode());
        cacheAudioPost("Long talk", url);
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        View card = shownCard(startMain(), "Long talk");
        ProgressBar bar = card.findViewById(R.id.list_item_progress_bar);

        card.findViewById(R.id.ivDownload).performClick();
        // 50 percent means 10000 of 20000 bytes arrived and the server is parked on the latch; the
        // running task shows the cancel icon.
        waitFor(() -> bar.getProgress() == 50);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(R.drawable.ic_cancel, icon(card));

        // A second tap on a running task pauses it; idle lets the pause take effect before release
        // ends the stalled reply.
        card.findViewById(R.id.ivDownload).performClick();
        idle();
        release.countDown();
        assertEquals(R.drawable.ic_file_download, icon(card));
        // A paused task has no finished file, so getFilepath is null.
        assertNull(DownloadManager.getInstance().getFilepath(taskId));

        // A new process: the download manager starts over from the database.
        DownloadManager.getInstance().init(app, 3);
        InfoPost stored = DaoManager.instance().queryWithId(taskId);
        // The reloaded row keeps the pause status and 10000 completed bytes, the offset the resume
        // sends in its Range header.
        assertEquals(TaskStatus.TASK_STATUS_PAUSE, stored.getTaskStatus());
        assertEquals(clip.length / 2, stored.getCompletedSize());
        MainActivity activity = startMain();
        View resumed = shownCard(activity, "Long talk");
        // The rebuilt card takes its progress of 50 from that stored row.
        assertEquals(50, ((ProgressBar) resumed.findViewById(R.id.list_item_progress_bar)).getProgress());

        // This tap resumes: the server sees a Range from 10000 and answers 206 with the remaining
        // 10000 bytes.
        resumed.findViewById(R.id.ivDownload).performClick();
        waitFor(() -> activity.getString(R.string.finished).equals(toast()));
        String path = DownloadManager.getInstance().getFilepath(taskId);
        // Equality with the offset-dependent pattern shows the second half landed at offset 10000.
        assertArrayEquals(clip, Files.readAllBytes(new File(path).toPath()));
        assertEquals(View.VISIBLE, resumed.findViewById(R.id.jc_player).getVisibility());
    }

    @Test
    public void aDroppedConnectionShowsTheErrorAndATapResumesEvenWithoutALength() throws Exception {
        // The resume reply in this test will be chunked with no length.
        lengthless = true;
        String url = stallingSource();
        cacheAudioPost("Long talk", url);
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        View card = shownCard(activity, "Long talk");
        card.findViewById(R.id.ivDownload).performClick();
        waitFor(() -> ((ProgressBar) card.findViewById(R.id.list_item_progress_bar)).getProgress() == 50);
        // Releasing without a pause ends the first reply at 10000 of its declared 20000 bytes,
        // which the app reports with the something_wrong toast and a reset icon.
        release.countDown();
        waitFor(() -> activity.getString(R.string.something_wrong).equals(toast()));
        assertEquals(R.drawable.ic_file_download, icon(card));

        // The retry resumes and completes even though its 206 reply carries no length.
        card.findViewById(R.id.ivDownload).performClick();
        waitFor(() -> activity.getString(R.string.finished).equals(toast()));
        String path = DownloadManager.getInstance().getFilepath(String.valueOf(url.hashCode()));
        assertArrayEquals(clip, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aPausedDownloadWhoseFileIsGoneStartsOver() throws Exception {
        String url = server.baseUrl() + "files/talk1.wav";
        // The row claims a pause at 4000 bytes, but no partial file was ever written for it.
        InfoPost paused = new InfoPost.Builder().url(url).build();
        // Matches the id derived from the talk1.wav URL of "Friday talk", so the tap below finds
        // this row.
        paused.setTaskId(String.valueOf(url.hashCode()));
        paused.setTaskStatus(TaskStatus.TASK_STATUS_PAUSE);
        paused.setCompletedSize(4000);
        DaoManager.instance().insertOrReplace(paused);
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        shownCard(activity, "Friday talk").findViewById(R.id.ivDownload).performClick();
        waitFor(() -> activity.getString(R.string.finished).equals(toast()));
        // The finished file must equal the whole served body, so the download restarted from byte
        // 0 rather than trusting the 4000.
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(
                    new File(DownloadManager.getInstance().getFilepath(paused.getTaskId())).toPath()));
        }
    }

    @Test
    public void aMissingFileShowsTheErrorToastAndResetsTheCard() throws Exception {
        // missing.wav is a path the test server does not serve, so the download fails.
        cacheAudioPost("Lost talk", server.baseUrl() + "files/missing.wav");
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        View card = shownCard(activity, "Lost talk");

        card.findViewById(R.id.ivDownload).performClick();
        waitFor(() -> activity.getString(R.string.something_wrong).equals(toast()));
        // After the failure the card is back to its idle look: bar hidden, download icon, no
        // player.
        assertEquals(View.GONE, card.findViewById(R.id.list_item_progress_bar).getVisibility());
        assertEquals(R.drawable.ic_file_download, icon(card));
        assertEquals(View.GONE, card.findViewById(R.id.jc_player).getVisibility());
    }

    @Test
    public void cancelForgetsAnUnfinishedTaskAndAFinishedOneNeedsItsFile() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        // Unknown ids, null included, report not finished and no path rather than throwing.
        assertFalse(manager.isFinishTask(null));
        assertFalse(manager.isFinishTask("404"));
        assertNull(manager.getFilepath("404"));

        InfoPost paused = new InfoPost.Builder().url(server.baseUrl() + "files/talk1.wav").build();
        paused.setTaskId("5");
        paused.setTaskStatus(TaskStatus.TASK_STATUS_PAUSE);
        DaoManager.instance().insertOrReplace(paused);
        // getTask builds the task from stored row "5".
        DownloadTask task = manager.getTask("5");
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of every listener method invoked, so the list shows
        // exactly which callbacks the cancel fires.
        task.setListener((DownloadTaskListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DownloadTaskListener.class}, (p, method, args) -> calls.add(method.getName())));
        manager.cancelTask(task);
        // idle runs work posted to the main looper before the checks read the calls list.
        idle();
        assertEquals(List.of("onCancel"), calls);
        // Cancelling an unfinished task removes both its row and the manager's entry.
        assertNull(DaoManager.instance().queryWithId("5"));
        assertNull(manager.getTask("5"));

        // The finished row points at cacheDir/done.wav before that file exists.
        File file = new File(app.getCacheDir(), "done.wav");
        InfoPost done = new InfoPost.Builder().url(server.baseUrl() + "files/done.wav").build();
        done.setTaskId("8");
        done.setTaskStatus(TaskStatus.TASK_STATUS_FINISH);
        done.setFilePath(file.getParent());
        done.setFileName(file.getName());
        DaoManager.instance().insertOrReplace(done);
        // A finished row whose file is missing gives no path.
        assertNull(manager.getFilepath("8"));
        // createNewFile returns true only if the file did not exist, so the null above came from a
        // truly absent file.
        assertTrue(file.createNewFile());
        // Cancel on a finished task leaves it finished, and getFilepath joins the stored folder
        // and name back into the file's path.
        manager.cancelTask(manager.getTask("8"));
        assertTrue(manager.isFinishTask("8"));
        assertEquals(file.getPath(), manager.getFilepath("8"));
    }
}
