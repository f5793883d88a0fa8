/*
 * Drives the cards screen of MainActivity against the test server and checks both the RecyclerView
 * and the local post cache read through DaoManager. Posts are fetched on start and on a simulated
 * pull to refresh; posts deleted on the server or expired drop out of the cache, and swiped cards
 * stay hidden after a refetch. An admin's delete asks for confirmation and shows the server's
 * reply, offline and empty feeds raise dialogs, and image cards save a copy in the app's image
 * folder. The h1200dp qualifier gives a screen tall enough for all four cards to be laid out at
 * once, which cards relies on.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import info.infoapp.tospsc.data.model.InfoPost;
import info.infoapp.tospsc.data.retrofit.APIClient;
import info.infoapp.tospsc.data.retrofit.APIInterface;
import info.infoapp.tospsc.downloadmanager.db.DaoManager;
import info.infoapp.tospsc.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cards screen, swiping cards away, the admin's delete, image cards. */
@Config(qualifiers = "h1200dp")
public class InfoCardsTest extends AppTestBase {

    /** The cards list once it holds n cards. */
    static RecyclerView cards(MainActivity activity, int n) throws InterruptedException {
        RecyclerView rv = activity.findViewById(R.id.rv_cards);
        // Both the adapter count and the number of attached child views must equal n, so a card
        // still leaving or not yet laid out keeps the wait going.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n && rv.getChildCount() == n);
        return rv;
    }

    static View card(RecyclerView rv, String heading) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (heading.equals(((TextView) v.findViewById(R.id.tvHeading)).getText().toString())) {
                return v;
            }
        }
        // Unlike a null return, a missing heading fails the test right here with its name.
        throw new AssertionError("no card " + heading);
    }

    static List<Integer> cachedIds() {
        List<Integer> ids = new ArrayList<>();
        // Ids keep queryAll's order; the tests compare them with descending lists such as 4, 3, 2,
        // 1.
        for (InfoPost p : DaoManager.instance().queryAll()) {
            ids.add(p.getPostId());
        }
        return ids;
    }

    /** A form call to the server as the given user, e.g. deletePost or updateUserAccess. */
    static HashMap<String, String> auth(String mobile, String key, String... more) {
        // Every call carries mobile, apikey and inst_id 1; more is read as key, value pairs, so
        // ("post_id", "2", "del_flag", "1") adds post_id=2 and del_flag=1, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        HashMap<String, String> p = new HashMap<>();
        p.put("mobile", mobile);
        p.put("apikey", key);
        p.put("inst_id", "1");
        for (int i = 0; i < more.length; i += 2) {
            p.put(more[i], more[i + 1]);
        }
        return p;
    }

    static APIInterface api() {
        // A fresh APIInterface, used to change server data while the screen is open.
        return APIClient.getClient().create(APIInterface.class);
    }

    /**
     * What the pull gesture ends in: the spinner, then the fragment's listener. SwipeRefreshLayout
     * calls the listener when its spinner animation ends, and Robolectric draws no frames to end it.
     */
    static void pullToRefresh(MainActivity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_cards);
        // mListener is SwipeRefreshLayout's private field holding the listener; reading it by
        // reflection throws NoSuchFieldException if the library names it otherwise.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is switched on first so the listener starts from the state a real pull
        // leaves, and tests can then wait for it to switch off.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static void swipe(RecyclerView rv, View card, float dx) {
        // A down, move and up at the card's middle, 500 ms apart, all dispatched to the list; a dx
        // of the full list width throws the card out, negative to the left.
        long t = SystemClock.uptimeMillis();
        float x = card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y, 0));
        // idle lets the swipe handling and adapter changes run before the caller counts cards.
        idle();
    }

    /**
     * Presses the given button of the most recent dialog, which must be an AlertDialog or the cast
     * fails.
     */
    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void fetchShowsTypedCardsAndDropsExpiredAndServerDeletedPosts() throws Exception {
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        RecyclerView rv = cards(activity, 4);
        assertEquals(Arrays.asList(4, 3, 2, 1), cachedIds()); // 5 expired in 2020
        // The audio card has the player, the image card the picture view, and the text card no
        // picture view.
        assertNotNull(card(rv, "Friday talk").findViewById(R.id.jc_player));
        assertNotNull(card(rv, "Annual day poster").findViewById(R.id.ivPost));
        assertNull(card(rv, "Welcome").findViewById(R.id.ivPost));
        assertEquals("Classes start on Monday at 7 am in the main hall.",
                ((TextView) card(rv, "Welcome").findViewById(R.id.tvMessage)).getText().toString());

        // Post 2 is deleted on the server directly as the admin; the refresh must then drop it
        // from both list and cache and leave the spinner off.
        assertFalse(api().deletePost(auth(ADMIN_MOBILE, ADMIN_KEY, "post_id", "2", "del_flag", "1")).execute().body().isError());
        pullToRefresh(activity);
        cards(activity, 3);
        assertEquals(Arrays.asList(4, 3, 1), cachedIds());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_cards)).isRefreshing());

        for (String id : new String[] {"4", "3", "1"}) {
            api().deletePost(auth(ADMIN_MOBILE, ADMIN_KEY, "post_id", id, "del_flag", "1")).execute();
        }
        pullToRefresh(activity);
        cards(activity, 0);
    }

    @Test
    public void repliesArrivingAfterTheUserLeftShowNothing() throws Exception {
        signIn(ADMIN_MOBILE, ADMIN_KEY, true);
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rv = cards(shown.get(), 4);
        // holdReplies gets 0 here, and its latch is counted down only after the activity is
        // destroyed, so the delete's reply arrives with no screen left.
        CountDownLatch dropped = holdReplies(0);
        card(rv, "Welcome").findViewById(R.id.ivDelete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        SwipeRefreshLayout deleting = shown.get().findViewById(R.id.swipe_cards);
        shown.pause().stop().destroy();
        dropped.countDown();
        // The check is that the spinner of the destroyed screen stops once the reply comes.
        waitFor(() -> !deleting.isRefreshing());

        // The same is repeated for the start-up fetch, once with 500 and once with 0 passed to
        // holdReplies.
        for (int code : new int[] {500, 0}) {
            CountDownLatch release = holdReplies(code);
            ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
            SwipeRefreshLayout fetching = left.get().findViewById(R.id.swipe_cards);
            left.pause().stop().destroy();
            release.countDown();
            waitFor(() -> !fetching.isRefreshing());
        }
    }

    @Test
    public void offlineShowsCachedCardsAtOnceAndTheNoNetAlert() throws Exception {
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        cards(startMain(), 4);
        // The first start filled the cache; the second one starts offline.
        setOnline(false);
        MainActivity offline = startMain();
        // All four cached cards reach the adapter at once, with no fetch to wait for.
        assertEquals(4, ((RecyclerView) offline.findViewById(R.id.rv_cards)).getAdapter().getItemCount());
        assertEquals("No internet connection", latestDialogMessage());
        confirm(DialogInterface.BUTTON_POSITIVE);

        // A pull while offline shows the same dialog and leaves the spinner off right away, with
        // no wait needed.
        pullToRefresh(offline);
        assertEquals("No internet connection", latestDialogMessage());
        assertFalse(((SwipeRefreshLayout) offline.findViewById(R.id.swipe_cards)).isRefreshing());
    }

    @Test
    public void emptyFeedShowsNoPostsAlert() throws Exception {
        // Posts 1 to 5 are deleted before sign-in, so the first fetch returns none.
        for (int id = 1; id <= 5; id++) {
            api().deletePost(auth(ADMIN_MOBILE, ADMIN_KEY, "post_id", "" + id, "del_flag", "1")).execute();
        }
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        startMain();
        waitFor(() -> "No posts available".equals(latestDialogMessage()));
    }

    @Test
    public void swipedCardsStayAwayAfterAFetch() throws Exception {
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        RecyclerView rv = cards(activity, 4);
        // A full-width swipe to the left removes "Friday talk" with a "<heading> removed" toast.
        swipe(rv, card(rv, "Friday talk"), -rv.getWidth());
        assertEquals("Friday talk removed", ShadowToast.getTextOfLatestToast());
        rv = cards(activity, 3);
        swipe(rv, card(rv, "Welcome"), rv.getWidth());
        assertEquals("Welcome removed", ShadowToast.getTextOfLatestToast());
        cards(activity, 2);
        // The row for post 4 stays in the cache, marked removed.
        assertTrue(DaoManager.instance().checkAlreadyExistId("4").getIsRemoved());

        // Without a last fetch time the server sends every post again.
        app.getSharedPreferences("InfoPref", 0).edit().remove("lastFetchDate").commit();
        pullToRefresh(activity);
        waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_cards)).isRefreshing());
        rv = cards(activity, 2);
        // Even after the full refetch the list holds two cards and the cache lists only posts 3
        // and 2.
        assertEquals(Arrays.asList(3, 2), cachedIds());
        swipe(rv, card(rv, "Library hours"), rv.getWidth() / 4f); // a short slow drag keeps the card
        // The short drag leaves the count at two.
        cards(activity, 2);
    }

    @Test
    public void adminDeletesAPostAfterConfirmation() throws Exception {
        signIn(ADMIN_MOBILE, ADMIN_KEY, true);
        MainActivity activity = startMain();
        RecyclerView rv = cards(activity, 4);
        View delete = card(rv, "Library hours").findViewById(R.id.ivDelete);
        delete.performClick();
        assertEquals("Delete this post?", latestDialogMessage());
        // The negative button dismisses the first dialog, so nothing is deleted until the second
        // tap is confirmed.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        delete.performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Post deleted".equals(latestDialogMessage()));
        // After the server confirms, the list drops to three and row 2 leaves the cache.
        cards(activity, 3);
        assertEquals(Arrays.asList(4, 3, 1), cachedIds());
        assertNull(DaoManager.instance().checkAlreadyExistId("2"));
    }

    @Test
    public void refusedDeleteShowsTheServerMessageAndKeepsThePost() throws Exception {
        signIn(ADMIN_MOBILE, ADMIN_KEY, true);
        MainActivity activity = startMain();
        RecyclerView rv = cards(activity, 4);
        // The admin is made a follower on the server while the screen is open.
        api().updateUserAccess(auth(ADMIN_MOBILE, ADMIN_KEY, "user_id", "1", "mem_type", "2")).execute();
        card(rv, "Welcome").findViewById(R.id.ivDelete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The server's refusal text is shown, and neither the list nor the cache changes.
        waitFor(() -> "Access denied".equals(latestDialogMessage()));
        cards(activity, 4);
        assertEquals(Arrays.asList(4, 3, 2, 1), cachedIds());
    }

    @Test
    public void imageCardLoadsCachesAndOpensFullScreen() throws Exception {
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        ImageView image = card(cards(activity, 4), "Annual day poster").findViewById(R.id.ivPost);
        // The card saves its picture as 3.JPEG in the app's image folder; the wait holds until
        // that file exists.
        File cached = new File(Utilities.getAppFolderImage(), "3.JPEG");
        waitFor(cached::exists);
        // Both the saved file and the shown bitmap are 400 wide; the full-screen dialog's bitmap
        // is 300 high.
        assertEquals(400, BitmapFactory.decodeFile(cached.getPath()).getWidth());
        assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        image.performClick();
        ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.DialogImage);
        assertEquals(300, ((BitmapDrawable) full.getDrawable()).getBitmap().getHeight());
        // A tap on the full-screen image closes its dialog.
        full.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Later binds take the cached file, not the URL.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The cached file is overwritten with a 40 by 30 solid red JPEG, so a red card proves the
        // next bind read this file.
        try (FileOutputStream out = new FileOutputStream(cached)) {
            red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Glide.get(app).clearMemory(); // Glide's own caches may hold the file as first read
        // Glide's clearDiskCache must not run on the main thread, so it runs on its own thread and
        // join waits for it to finish.
        Thread clearDisk = new Thread(() -> Glide.get(app).clearDiskCache());
        clearDisk.start();
        clearDisk.join();
        ImageView again = card(cards(startMain(), 4), "Annual day poster").findViewById(R.id.ivPost);
        waitFor(() -> again.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) again.getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // JPEG is lossy, so the middle pixel is checked against red with margins rather than exact
        // equality.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }
}
