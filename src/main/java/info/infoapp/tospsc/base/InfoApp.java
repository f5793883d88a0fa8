/*
 * Runs once at process start, before any activity, and prepares shared services. It keeps itself
 * in a static field, starts Stetho and the DownloadManager singleton with this context and 3, and
 * asks Firebase for the instance ID token, which is saved to shared preferences when it arrives.
 * It also holds an SmsReceive in a static slot that other code sets and reads.
 */
package info.infoapp.tospsc.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.facebook.stetho.Stetho;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import info.infoapp.tospsc.data.AppConfig;
import info.infoapp.tospsc.downloadmanager.download.DownloadManager;
import info.infoapp.tospsc.utils.Logger;
import info.infoapp.tospsc.utils.SmsReceive;

public class InfoApp extends Application {
    public static final String TAG = InfoApp.class.getSimpleName();
    /**
     * Null until onCreate runs, then set once for the process.
     */
    private static InfoApp mInstance;
    private static SmsReceive smsReceiver;

    public static synchronized InfoApp getInstance() {
        return mInstance;
    }

    public static SmsReceive getSmsReceiver() {
        return smsReceiver;
    }

    public static void setSmsReceiver(SmsReceive mSmsReceiver) {
        smsReceiver = mSmsReceiver;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Stetho.initializeWithDefaults(this);
        DownloadManager.getInstance().init(this,3);
        // The token request is asynchronous, so onCreate returns before any token is stored.
        getDeviceToken();
    }

    private void getDeviceToken() {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed request is only logged and nothing is written, so any token
                        // saved earlier stays in place.
                        if (!task.isSuccessful()) {
                            Logger.error(TAG, "getInstanceId failed " + task.getException());
                            return;
                        }

                        // Get new Instance ID token

                        if (task.getResult() != null) {
                            String deviceToken = task.getResult().getToken();
                            Logger.debug(TAG, "token received");
                            storeRegIdInPref(deviceToken);
                        }

                    }
                });
    }

    /**
     * Stores the token under "device_token" in the private SHARED_PREF preferences, overwriting
     * any earlier value.
     */
    private void storeRegIdInPref(String token) {
        try {
            SharedPreferences pref = getSharedPreferences(AppConfig.SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("device_token", token);
            // apply updates the in-memory preferences at once and writes to disk in the background
            // without reporting errors.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
