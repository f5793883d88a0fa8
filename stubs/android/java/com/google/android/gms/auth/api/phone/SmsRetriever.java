// Stand-in for the Play services SMS Retriever API (a device service not present here). Not the
// Play services SDK: it only provides the action/extra names and the client.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {

    /**
     * Broadcast action carrying a retrieved SMS.
     */
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";

    /**
     * Intent extra holding the full SMS text.
     */
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
