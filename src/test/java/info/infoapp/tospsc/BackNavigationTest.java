/*
 * Tests back handling in MainActivity under Robolectric. Back on the first screen without a
 * sign-in finishes the activity and starts the home launcher intent. A menu choice made after
 * onSaveInstanceState is on top once the activity restarts, and the toolbar's navigation button
 * closes the soft keyboard and returns from Settings to the cards fragment.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import info.infoapp.tospsc.fragments.InfoCardsFragment;
import info.infoapp.tospsc.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class BackNavigationTest extends AppTestBase {

    @Test
    public void backOnSignUpLeavesTheApp() {
        // No signIn precedes startMain here, unlike the other tests.
        MainActivity activity = startMain();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // getNextStartedActivity returns the intent the activity sent; ACTION_MAIN with
        // CATEGORY_HOME is the launcher's home screen.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aScreenOpenedAsTheAppGoesToTheBackgroundShowsOnReturn() {
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The menu item is chosen after saveInstanceState, when the activity's state is already
        // saved; the test then expects SettingsFragment on top after restart and resume.
        controller.pause().stop().saveInstanceState(new Bundle());
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        controller.restart().resume();
        idle();
        assertTrue(controller.get().getTopFragment() instanceof SettingsFragment);
    }

    @Test
    public void toolbarBackArrowHidesTheKeyboardAndGoesBack() {
        signIn(FOLLOWER_MOBILE, FOLLOWER_KEY, false);
        MainActivity activity = startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        idle();
        assertTrue(activity.getTopFragment() instanceof SettingsFragment);
        EditText name = activity.findViewById(R.id.input_name);
        name.requestFocus();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        imm.showSoftInput(name, 0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation button is the toolbar child that is an ImageButton, so each such child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
        // After going back the keyboard is hidden, the cards fragment is on top, the toolbar has
        // no navigation icon and the activity is still running.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertTrue(activity.getTopFragment() instanceof InfoCardsFragment);
        assertNull(toolbar.getNavigationIcon());
        assertFalse(activity.isFinishing());
    }
}
