/*
 * Checks where MainActivity opens: on the sign-up form under the app name when signed out, with a
 * device token saved, and on the cards when signed in.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import info.infoapp.tospsc.fragments.InfoCardsFragment;
import info.infoapp.tospsc.fragments.SignupFragment;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void signedOutShowsSignUpUnderTheAppName() {
        MainActivity activity = startMain();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertTrue(activity.getTopFragment() instanceof SignupFragment);
        // The token saved in the mas_firebase preferences starts with the prefix
        // FirebaseInstanceId.getToken gives every token it makes, so the app stored the token it
        // was handed.
        assertTrue(app.getSharedPreferences("mas_firebase", 0).getString("device_token", "").startsWith("standin-"));
    }

    @Test
    public void signedInShowsTheCards() {
        signIn(ADMIN_MOBILE, ADMIN_KEY, false);
        MainActivity activity = startMain();
        assertTrue(activity.getTopFragment() instanceof InfoCardsFragment);
    }
}
