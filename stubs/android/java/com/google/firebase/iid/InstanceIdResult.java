// Stand-in for Firebase's InstanceIdResult (not the Firebase SDK): holds the token made by the
// stand-in FirebaseInstanceId.
package com.google.firebase.iid;

/**
 * Result of FirebaseInstanceId.getInstanceId(); callers only read the token.
 */
public class InstanceIdResult {

    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
