/*
 * Checks the user list screen opened from the options menu. The admin sees each user's details
 * with type radio buttons and a disable switch, changes go to the server and the list reloads, a
 * follower gets the server's refusal, and offline the last loaded list is shown. Each reload sets
 * a new adapter, so row() waits for an adapter different from the one seen before the change,
 * which is how the tests tell the refreshed list from the stale one.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class UserListTest extends AppTestBase {

    /**
     * Set by openList and looked up again whenever the screen is reopened, since the old view is
     * replaced.
     */
    private RecyclerView list;

    private MainActivity openList(String mobile, String key) {
        signIn(mobile, key, true);
        MainActivity activity = startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_user_list));
        idle();
        list = activity.findViewById(R.id.rv_users);
        return activity;
    }

    /** Waits for a list other than the one shown before, then returns that row. */
    private View row(RecyclerView.Adapter<?> old, int position) throws Exception {
        // Waiting for enough children also means the row is laid out, so the holder lookup below
        // finds it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != old && list.getChildCount() > position);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void adminSeesUsersAndChangesTypeAndDisabledFlagOnTheServer() throws Exception {
        MainActivity activity = openList(ADMIN_MOBILE, ADMIN_KEY);
        // Passing null as the old adapter accepts the first list that loads.
        View asha = row(null, 0);
        assertEquals("Asha Admin", text(asha, R.id.username));
        assertEquals("9876543210", text(asha, R.id.phone));
        assertEquals("asha@studycircle.example", text(asha, R.id.email));
        assertEquals("Joined on 2026-01-05 10:00:00", text(asha, R.id.joined_on));
        assertTrue(((RadioButton) asha.findViewById(R.id.rb_admin)).isChecked());
        View farid = row(null, 1);
        assertEquals("Farid Follower", text(farid, R.id.username));
        assertTrue(((RadioButton) farid.findViewById(R.id.rb_follower)).isChecked());
        assertFalse(((CompoundButton) farid.findViewById(R.id.switch_disable)).isChecked());

        RecyclerView.Adapter<?> shown = list.getAdapter();
        // Picking a new type sends it at once, with no confirmation, and the server's User updated
        // message comes in a dialog.
        farid.findViewById(R.id.rb_member).performClick();
        waitFor(() -> "User updated".equals(latestDialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        // After the reload, the row shows the type read back from the server.
        farid = row(shown, 1);
        assertTrue(((RadioButton) farid.findViewById(R.id.rb_member)).isChecked());

        shown = list.getAdapter();
        CompoundButton disable = farid.findViewById(R.id.switch_disable);
        disable.performClick();
        idle();
        // Disabling asks first and names the user, and the switch label already reads
        // user_disabled while the dialog is open.
        assertEquals("Disable Farid Follower?", latestDialogMessage());
        assertEquals(activity.getString(R.string.user_disabled), disable.getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "User updated".equals(latestDialogMessage()));
        farid = row(shown, 1);
        assertTrue(((CompoundButton) farid.findViewById(R.id.switch_disable)).isChecked());
        assertEquals(activity.getString(R.string.user_disabled), text(farid, R.id.switch_disable));
    }

    @Test
    public void cancelRestoresTheLabelAndSendsNothing() throws Exception {
        MainActivity activity = openList(ADMIN_MOBILE, ADMIN_KEY);
        View farid = row(null, 1);
        CompoundButton disable = farid.findViewById(R.id.switch_disable);
        RecyclerView.Adapter<?> shown = list.getAdapter();
        disable.performClick();
        idle();
        // Cancelling puts the label back to disable_the_user and unchecks the switch.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.disable_the_user), disable.getText().toString());
        assertFalse(disable.isChecked());
        // The next change reloads the list from the server, where the user is still enabled.
        farid.findViewById(R.id.rb_admin).performClick();
        waitFor(() -> "User updated".equals(latestDialogMessage()));
        assertFalse(((CompoundButton) row(shown, 1).findViewById(R.id.switch_disable)).isChecked());
    }

    @Test
    public void nonAdminGetsTheServersRefusal() throws Exception {
        openList(FOLLOWER_MOBILE, FOLLOWER_KEY);
        waitFor(() -> "Access denied".equals(latestDialogMessage()));
        // After a refusal no adapter is set.
        assertNull(list.getAdapter());
    }

    @Test
    public void offlineShowsTheListCachedOnTheLastVisit() throws Exception {
        MainActivity activity = openList(ADMIN_MOBILE, ADMIN_KEY);
        // Loading the list once writes the cache that the offline visit reads.
        row(null, 1);
        activity.onBackPressed();
        idle();
        setOnline(false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_user_list));
        idle();
        // The reopened screen has a new RecyclerView, so the field is looked up again.
        list = activity.findViewById(R.id.rv_users);
        assertEquals("Farid Follower", text(row(null, 1), R.id.username));
        assertEquals(activity.getString(R.string.no_net), latestDialogMessage());
    }
}
