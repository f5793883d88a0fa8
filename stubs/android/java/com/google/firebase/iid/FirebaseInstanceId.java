// Stand-in for Firebase's instance id service (the real one talks to Google's servers, which
// can't be reached here). Not the Firebase SDK: it hands out one random token per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Gives the app a device token. The token is made once per process from a random UUID and then
 * kept, so getInstanceId() and getToken() always agree.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * An already completed task holding the token.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(getToken()));
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "standin-" + UUID.randomUUID().toString();
        }
        return token;
    }
}
