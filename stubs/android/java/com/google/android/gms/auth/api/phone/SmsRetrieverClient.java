// Stand-in for the Play services SmsRetrieverClient (a device service not present here). Not the
// Play services SDK: this "device" has no SMS hardware, so starting always succeeds and a code
// arrives only when someone sends the SMS_RETRIEVED_ACTION broadcast.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    /**
     * An already successful task.
     */
    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
