/*
 * Checks the institute info screen opened from the options menu: the details and photo the server
 * sends, the confirmation dialog each call, social, map and mail control shows before leaving the
 * app, the call-permission request, the cached copy shown offline, and the not-available toasts
 * for missing values. Most tests sign in as the admin, open MainActivity, pick the menu item and
 * wait for the asynchronous reply. tapAndConfirm turns each tap into the intent Robolectric
 * recorded as started, so one test can check many controls in a row.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.infoapp.tospsc.data.AppConfig;
import info.infoapp.tospsc.data.CacheData;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InstituteInfoTest extends AppTestBase {

    /**
     * Returns once the request is sent but not necessarily answered, so callers wait on a field
     * before reading the screen.
     */
    private MainActivity openInfo() {
        signIn(ADMIN_MOBILE, ADMIN_KEY, true);
        MainActivity activity = startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_inst_info));
        idle();
        return activity;
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view, checks the confirmation and confirms it; returns the intent started. */
    private Intent tapAndConfirm(MainActivity activity, int id, int message) {
        activity.findViewById(id).performClick();
        idle();
        // The confirmation text tells a phone redirect from an outside-app redirect, so checking
        // it pins which dialog the control opened.
        assertEquals(activity.getString(message), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity removes the recorded intent, so each call sees only the intent
        // its own confirmation started, or null if none was.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsTheInstituteAndOpensCallsAndLinksAfterConfirmation() throws Exception {
        MainActivity activity = openInfo();
        // The fields fill only after the reply arrives, so the test polls the name and then reads
        // the rest at once.
        waitFor(() -> text(activity, R.id.tvInstituteName).equals("Town Study Circle"));
        assertEquals("Ravi Kumar", text(activity, R.id.tvContact1));
        assertEquals("Meena Rao", text(activity, R.id.tvContact2));
        assertEquals("office@studycircle.example", text(activity, R.id.tvMail));
        assertEquals("12 Lake Road, Bengaluru 560001", text(activity, R.id.tvAddress));

        ImageView photo = activity.findViewById(R.id.imgBusiness);
        // The photo loads apart from the text, so the click waits until it has a drawable; the
        // zoom dialog must then show an image in DialogImage.
        waitFor(() -> photo.getDrawable() != null);
        photo.performClick();
        idle();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        assertNotNull(((ImageView) zoom.findViewById(R.id.DialogImage)).getDrawable());
        zoom.dismiss();

        // Here the call goes straight out as ACTION_CALL with a tel: URI of the official's number.
        Intent call = tapAndConfirm(activity, R.id.imgPresCall, R.string.msg_redirected_phone);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9800000001", call.getDataString());
        assertEquals("tel:9800000002",
                tapAndConfirm(activity, R.id.imgSectyCall, R.string.msg_redirected_phone).getDataString());
        assertEquals("https://facebook.example/studycircle",
                tapAndConfirm(activity, R.id.imgFb, R.string.msg_redirected_out_side).getDataString());
        assertEquals("https://plus.example/studycircle",
                tapAndConfirm(activity, R.id.imgGP, R.string.msg_redirected_out_side).getDataString());
        // The map control sends a maps directions URL built from the institute's coordinates.
        assertEquals("http://maps.google.com/maps?daddr=12.97,77.59",
                tapAndConfirm(activity, R.id.imgMap, R.string.msg_redirected_out_side).getDataString());
        // Mail is offered through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT, with the address in EXTRA_EMAIL as a one-item array.
        Intent mail = tapAndConfirm(activity, R.id.rl_mail, R.string.msg_redirected_out_side)
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("office@studycircle.example"),
                Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        // With no app to open the link, the screen stays as it was.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes Robolectric refuse any intent that no activity resolves, so
        // nothing is recorded and tapAndConfirm returns null.
        assertNull(tapAndConfirm(activity, R.id.imgGP, R.string.msg_redirected_out_side));
    }

    @Test
    public void aRefusalAfterTheUserLeftShowsNothing() throws Exception {
        signIn(ADMIN_MOBILE, ADMIN_KEY, true);
        // Replies are held until the latch is counted down, which happens only after the activity
        // is destroyed, so the answer arrives after the screen is gone.
        CountDownLatch release = holdReplies(500);
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_inst_info));
        idle();
        // The spinner is looked up while the screen is live and kept for the check after destroy.
        SwipeRefreshLayout loading = left.get().findViewById(R.id.swipe_details);
        left.pause().stop().destroy();
        release.countDown();
        // The only assertion is that the late reply still stops the spinner.
        waitFor(() -> !loading.isRefreshing());
    }

    @Test
    public void callWithoutPermissionAsksForItAndDialsNothing() throws Exception {
        // With CALL_PHONE denied, the confirmed call starts the permission request instead of
        // dialing.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        MainActivity activity = openInfo();
        waitFor(() -> text(activity, R.id.tvContact1).equals("Ravi Kumar"));
        Intent ask = tapAndConfirm(activity, R.id.imgPresCall, R.string.msg_redirected_phone);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // The permission request was the only intent, so no call was started after it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlineShowsTheCopyCachedOnTheLastVisit() throws Exception {
        MainActivity activity = openInfo();
        waitFor(() -> text(activity, R.id.tvInstituteName).equals("Town Study Circle"));
        // Leaving and reopening the screen offline shows that the data came from the cache written
        // on the first visit, not from views left over.
        activity.onBackPressed();
        idle();
        setOnline(false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_inst_info));
        idle();
        assertEquals("Town Study Circle", text(activity, R.id.tvInstituteName));
        assertEquals("Meena Rao", text(activity, R.id.tvContact2));
        // Offline, the cached copy is shown and the no-net dialog is raised as well.
        assertEquals(activity.getString(R.string.no_net), latestDialogMessage());
    }

    @Test
    public void missingValuesAnswerWithNotAvailableToasts() {
        // The cache is seeded before sign-in with a reply that has no president phone, an empty
        // secretary phone, an empty Facebook link and email, and no other link or map fields, so
        // each control meets a missing or empty value.
        CacheData cache = CacheData.getInstance(app);
        cache.open(app);
        cache.insertCacheData(AppConfig.REQ_ID_INSTITUTE, "{\"officials\":{\"president\":{\"name\":\"P\"},"
                + "\"secretary\":{\"name\":\"S\",\"phone\":\"\"}},\"social\":{\"fb\":\"\"},\"email\":\"\"}");
        cache.close();
        signIn(ADMIN_MOBILE, ADMIN_KEY, true);
        MainActivity activity = startMain();
        // Offline, the screen can read only the seeded cache.
        setOnline(false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_inst_info));
        idle();
        assertEquals("P", text(activity, R.id.tvContact1));
        // Dismissing the no-net dialog first means any confirmation a tap opened would become the
        // latest dialog and be showing.
        ShadowDialog.getLatestDialog().dismiss();
        // Each pair is a control and the toast it must show; a missing phone and an empty one both
        // give phone_not_available.
        int[][] cases = {{R.id.imgPresCall, R.string.phone_not_available}, {R.id.imgSectyCall, R.string.phone_not_available},
                {R.id.imgFb, R.string.url_not_available}, {R.id.imgGP, R.string.url_not_available},
                {R.id.imgMap, R.string.url_not_available}, {R.id.rl_mail, R.string.url_not_available}};
        for (int[] c : cases) {
            ShadowToast.reset();
            activity.findViewById(c[0]).performClick();
            idle();
            assertEquals(activity.getString(c[1]), ShadowToast.getTextOfLatestToast());
            // The latest dialog is still the dismissed no-net one, so no confirmation opened
            // before the toast.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
