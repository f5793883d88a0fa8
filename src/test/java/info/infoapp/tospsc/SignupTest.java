/*
 * Drives the sign-up form on a signed-out MainActivity against the server. Details are checked on
 * the device, a valid set requests an OTP and swaps the form for the OTP step, and the right code
 * stores the profile and starts the activity again on the cards. Each test sets the activity field
 * and every helper reads it, so it must be reassigned after a rebuild. server.lastOtp reads the
 * code the server sent, which lets tests type the real code or one sure to be wrong.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.material.textfield.TextInputLayout;

import info.infoapp.tospsc.data.PrefManager;
import info.infoapp.tospsc.fragments.InfoCardsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignupTest extends AppTestBase {
    /**
     * The form takes the number with a +91 prefix, while the server's OTP record and the stored
     * profile hold it without one, so submit adds +91 and the checks use this bare form.
     */
    private static final String MOBILE = "9000000001";
    private MainActivity activity;

    /**
     * Returns null, not an empty string, when the layout shows no error, so assertNull can check
     * that an error was cleared.
     */
    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void submit(String name, String email, String phone) {
        ((EditText) activity.findViewById(R.id.input_name)).setText(name);
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_phone)).setText(phone);
        click(R.id.btn_signup);
    }

    /**
     * The OTP request is asynchronous, so this waits until the OTP field is visible.
     */
    private void requestOtp() throws InterruptedException {
        submit("Asha Rao", "asha@mail.example", "+91" + MOBILE);
        waitFor(() -> visibility(R.id.input_layout_otp) == View.VISIBLE);
    }

    /**
     * On the OTP step the same button verifies, with its text switched to verify_otp.
     */
    private void verify(String otp) {
        ((EditText) activity.findViewById(R.id.input_otp)).setText(otp);
        click(R.id.btn_signup);
    }

    @Test
    public void detailsRequestAnOtpAndShowTheOtpStep() throws Exception {
        activity = startMain();
        requestOtp();
        assertNotNull(server.lastOtp(MOBILE));
        assertEquals(View.GONE, visibility(R.id.reg_layout));
        assertEquals(View.VISIBLE, visibility(R.id.tv_resend));
        assertEquals(activity.getString(R.string.verify_otp), ((Button) activity.findViewById(R.id.btn_signup)).getText().toString());
    }

    @Test
    public void resendThenTheOtpSignsInAndOpensTheCards() throws Exception {
        activity = startMain();
        requestOtp();
        // Resend goes back to the details form, still filled in, so tapping the button again
        // requests a fresh code; the test verifies with the latest one.
        click(R.id.tv_resend);
        assertEquals(View.VISIBLE, visibility(R.id.reg_layout));
        assertEquals(View.GONE, visibility(R.id.input_layout_otp));
        click(R.id.btn_signup);
        waitFor(() -> visibility(R.id.input_layout_otp) == View.VISIBLE);
        verify(server.lastOtp(MOBILE));
        // A one-slot array lets the lambda keep the intent it polled, since getNextStartedActivity
        // removes it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        PrefManager pref = new PrefManager(app);
        assertTrue(pref.isLoggedIn());
        assertEquals("Asha Rao", pref.getName());
        assertEquals("asha@mail.example", pref.getEmail());
        assertEquals(MOBILE, pref.getMobileNumber());
        assertFalse(pref.getApiKey().isEmpty());
        // The recorded intent builds the next MainActivity, which must open on the cards now that
        // the profile is stored.
        MainActivity signedIn = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        idle();
        assertTrue(signedIn.getTopFragment() instanceof InfoCardsFragment);
    }

    @Test
    public void theOtpStepSurvivesARebuildAndSignsIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        requestOtp();
        // recreate rebuilds the activity as a configuration change would; the OTP step must come
        // back and still verify.
        activity = controller.recreate().get();
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.input_layout_otp));
        verify(server.lastOtp(MOBILE));
        waitFor(() -> new PrefManager(app).isLoggedIn());
        assertEquals(MOBILE, new PrefManager(app).getMobileNumber());
    }

    @Test
    public void retrievedSmsFillsTheOtpField() throws Exception {
        activity = startMain();
        requestOtp();
        String otp = server.lastOtp(MOBILE);
        // The code arrives inside a longer SMS text, and the field must receive only the code.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your OTP is " + otp + "\nFA+9qCX9VSu"));
        idle();
        assertEquals(otp, ((EditText) activity.findViewById(R.id.input_otp)).getText().toString());
    }

    @Test
    public void badDetailsShowTheirErrorAndSendNothing() throws Exception {
        activity = startMain();
        // Each bad submission uses its own number, so lastOtp returning null for all three shows
        // that none reached the server.
        submit("", "asha@mail.example", "+919000000002");
        assertEquals(activity.getString(R.string.err_msg_name), error(R.id.input_layout_name));
        // With a name given, its earlier error clears while the bad email shows its own.
        submit("Asha", "asha.mail.example", "+919000000003");
        assertNull(error(R.id.input_layout_name));
        assertEquals(activity.getString(R.string.err_msg_email), error(R.id.input_layout_email));
        // A number without the +91 prefix fails the mobile check.
        submit("Asha", "asha@mail.example", "9000000004");
        assertEquals(activity.getString(R.string.err_msg_mobile), error(R.id.input_layout_phone));
        requestOtp();
        assertNull(server.lastOtp("9000000002"));
        assertNull(server.lastOtp("9000000003"));
        assertNull(server.lastOtp("9000000004"));
    }

    @Test
    public void offlineSubmitShowsTheNoInternetAlert() {
        activity = startMain();
        setOnline(false);
        submit("Asha Rao", "asha@mail.example", "+91" + MOBILE);
        assertEquals(activity.getString(R.string.internet_not_available), latestDialogMessage());
        // The form stays on the details step and does not move on to the OTP step.
        assertEquals(View.VISIBLE, visibility(R.id.reg_layout));
    }

    @Test
    public void badOtpsAreRejectedAndAWrongOneLeavesTheUserSignedOut() throws Exception {
        activity = startMain();
        requestOtp();
        // An empty code and a five-digit one both fail on the device, each with its own error.
        verify("");
        assertEquals(activity.getString(R.string.err_msg_otp), error(R.id.input_layout_otp));
        verify("12345");
        assertEquals(activity.getString(R.string.err_msg_otp_invalid), error(R.id.input_layout_otp));
        // Picks a six-digit code sure to differ from the one sent: if the server sent 000000 the
        // test types 111111, otherwise it types 000000.
        verify(server.lastOtp(MOBILE).equals("000000") ? "111111" : "000000");
        waitFor(() -> activity.getString(R.string.something_wrong).equals(latestDialogMessage()));
        // The server's refusal leaves no session and starts no activity.
        assertFalse(new PrefManager(app).isLoggedIn());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
