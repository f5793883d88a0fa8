/*
 * Shared Robolectric setup for the app tests. startServer runs before each test: it starts the
 * local server on a free port, sets the infoapp.server property to its URL, grants permissions and
 * clears two singletons; stopServer shuts it and any held server down afterwards. Subclasses then
 * sign in through PrefManager, start MainActivity and use waitFor to let network callbacks reach
 * the main looper. holdReplies swaps in a server that delays each answer until the test releases
 * it.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import info.infoapp.tospsc.data.CacheData;
import info.infoapp.tospsc.data.PrefManager;
import info.infoapp.tospsc.data.SqliteHelper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Starts a fresh stand-in server for each test and points the app at it; Robolectric creates
 * InfoApp. Singletons that hold the previous test's database are cleared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static final String ADMIN_MOBILE = "9876543210";
    protected static final String ADMIN_KEY = "admin-key-1";
    protected static final String FOLLOWER_MOBILE = "9123456780";
    protected static final String FOLLOWER_KEY = "follower-key-2";

    protected StandInServer server;
    protected Application app;
    /**
     * Set only by holdReplies, and stopped on its next call or after the test.
     */
    private HttpServer held;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = StandInServer.start(0);
        System.setProperty("infoapp.server", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Granting these up front keeps permission prompts out of the screens under test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        clearStatic(CacheData.class, "INSTANCE");
        clearStatic(SqliteHelper.class, "instance");
    }

    @After
    public void stopServer() {
        server.stop();
        if (held != null) {
            held.stop(0);
        }
    }

    /**
     * Points the app at a server that answers every request with code once the returned latch is
     * counted down; code 0 drops the connection instead.
     */
    protected CountDownLatch holdReplies(int code) throws Exception {
        if (held != null) {
            held.stop(0);
        }
        CountDownLatch release = new CountDownLatch(1);
        held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each blocked request its own thread, so one waiting request does not
        // hold back the others.
        held.setExecutor(Executors.newCachedThreadPool());
        held.createContext("/", ex -> {
            try {
                // The wait ends after 10 s even if the latch is never counted down, and the reply
                // is then sent anyway.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            if (code > 0) {
                // A length of -1 sends the status with no body.
                ex.sendResponseHeaders(code, -1);
            }
            // With code 0 no headers are sent, so closing the exchange drops the connection.
            ex.close();
        });
        held.start();
        // Only requests made after this point go to the held server.
        System.setProperty("infoapp.server", "http://127.0.0.1:" + held.getAddress().getPort() + "/");
        return release;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // The fields are looked up by name, so renaming them makes every test fail with
        // NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void signIn(String mobile, String apiKey, boolean admin) {
        PrefManager pref = new PrefManager(app);
        pref.createLogin("Test User", mobile, "test@mail.example", apiKey);
        pref.setAdmin(admin);
    }

    protected MainActivity startMain() {
        // setup() takes the activity through create, start and resume; idle then runs what those
        // posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline clears the active network, so Utilities.isConnected reports false.
        shadowOf(cm).setActiveNetworkInfo(online ? cm.getActiveNetworkInfo() : null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, or fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the 10 s limit; idling first lets finished network
        // callbacks run on the main looper before each check.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** The message of the dialog shown last, or null. */
    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, even if an earlier alert is still open.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
