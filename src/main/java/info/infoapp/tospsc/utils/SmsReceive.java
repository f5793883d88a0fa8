package info.infoapp.tospsc.utils;

/**
 * Receives the OTP that SmsBroadcastReceiver extracts from a retrieved SMS.
 */
public interface SmsReceive {

    void onSMSReceive(String otp);
}
