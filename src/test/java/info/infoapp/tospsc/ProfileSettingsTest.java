/*
 * Opens the profile screen and the settings screen as the signed-in follower and checks that both
 * fill name, mobile and email from the stored profile; on settings, the update button only shows a
 * work-in-progress toast.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ProfileSettingsTest extends AppTestBase {

    /**
     * Both menu items use the same field ids, so the same three checks cover either screen.
     */
    private MainActivity open(int menuItem) {
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(menuItem));
        idle();
        assertEquals("Test User", text(activity, R.id.input_name));
        assertEquals(FOLLOWER_MOBILE, text(activity, R.id.input_mobile));
        assertEquals("test@mail.example", text(activity, R.id.input_email));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheStoredProfile() {
        open(R.id.action_profile);
    }

    @Test
    public void settingsShowTheStoredProfileAndUpdateIsWorkInProgress() {
        MainActivity activity = open(R.id.action_settings);
        // The toast is read with no idle in between, so it is shown within the click itself.
        activity.findViewById(R.id.btn_update).performClick();
        assertEquals("Work in progress", ShadowToast.getTextOfLatestToast());
    }
}
