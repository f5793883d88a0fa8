// Stand-in for Firebase Cloud Messaging (the real service lives on Google's servers, which can't
// be reached here). Not the Firebase SDK: subscribing succeeds and does nothing else.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an already successful task; no push messages are ever delivered.
     */
    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }
}
