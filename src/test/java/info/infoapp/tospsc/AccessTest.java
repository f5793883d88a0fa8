/*
 * Runs MainActivity against the local test server for an admin and a follower account and checks
 * what the institute access answer changes. The first test holds the server's replies while the
 * activity starts, then waits for the admin flag, the user-list menu item and the first row's
 * delete icon to follow the reply; the second disables a user through the API and expects the
 * server's message in an alert. api, auth and cards come from InfoCardsTest.
 */
package info.infoapp.tospsc;

import static info.infoapp.tospsc.InfoCardsTest.api;
import static info.infoapp.tospsc.InfoCardsTest.auth;
import static info.infoapp.tospsc.InfoCardsTest.cards;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import info.infoapp.tospsc.data.PrefManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** verify_inst_access.php decides the admin flag, the delete icon and the user list. */
@Config(qualifiers = "h1200dp")
public class AccessTest extends AppTestBase {

    private static boolean userListShown(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_user_list).isVisible();
    }

    /** Alerts still open; the access check and the feed each may show one. */
    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    @Test
    public void memberTypeDecidesAdminFlagDeleteIconAndUserList() throws Exception {
        signIn(ADMIN_MOBILE, ADMIN_KEY, false);
        MainActivity admin;
        // Holding the server keeps its answers back until the menu is built, as on a device.
        synchronized (server) {
            admin = startMain();
            // Before any reply arrives the menu item is hidden, since signIn stored admin as
            // false.
            assertFalse(userListShown(admin));
        }
        waitFor(() -> new PrefManager(app).isAdmin() && userListShown(admin));
        RecyclerView rv = cards(admin, 4);
        waitFor(() -> rv.getChildAt(0).findViewById(R.id.ivDelete).getVisibility() == View.VISIBLE);

        // The follower is stored as admin, so the access answer has to clear the flag and hide
        // both controls for the waits below to pass.
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, true);
        MainActivity follower;
        RecyclerView cached;
        synchronized (server) {
            follower = startMain();
            // These rows are taken while replies are held, before the access answer can reach
            // them.
            cached = cards(follower, 4);
        }
        waitFor(() -> !new PrefManager(app).isAdmin() && !userListShown(follower));
        waitFor(() -> cached.getChildAt(0).findViewById(R.id.ivDelete).getVisibility() == View.GONE);
    }

    @Test
    public void disabledUserGetsTheServerMessage() throws Exception {
        // The change is sent straight through the API as the admin, before the follower's app
        // starts.
        assertFalse(api().updateUserAccess(auth(ADMIN_MOBILE, ADMIN_KEY, "user_id", "2", "disabled", "1")).execute().body().isError());
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        startMain();
        // The alert may not be the latest dialog, so every showing one is searched.
        waitFor(() -> shownMessages().contains("Your access is disabled"));
    }
}
