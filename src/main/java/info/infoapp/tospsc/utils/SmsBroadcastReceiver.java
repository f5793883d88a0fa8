/*
 * Listens for SMS Retriever broadcasts and passes the six-digit code from the message text to the
 * listener kept on InfoApp.
 */
package info.infoapp.tospsc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import info.infoapp.tospsc.base.InfoApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the first 6-digit code out of a retrieved SMS and hands it to the registered SmsReceive.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Word boundaries keep the code to exactly six digits: "Code 123456 for login" matches
     * "123456", while a run such as "1234567" gives no match.
     */
    private static final Pattern OTP_PATTERN = Pattern.compile("\\b\\d{6}\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        Logger.debug("SmsBroadcastReceiver", message);
        if (message == null) {
            return;
        }
        Matcher matcher = OTP_PATTERN.matcher(message);
        // With no listener registered the code is dropped; only the first match is ever sent.
        if (matcher.find() && InfoApp.getSmsReceiver() != null) {
            InfoApp.getSmsReceiver().onSMSReceive(matcher.group());
        }
    }
}
