/*
 * Produces the short app hashes that let an SMS be matched to this app: getAppSignatures reads the
 * package's signing certificates and passes each one, with the package name, to hash, keeping
 * every result that is not null.
 */
package info.infoapp.tospsc.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the 11-character app hash that the SMS Retriever API expects at the end of an OTP SMS:
 * SHA-256 over "packageName signature", first 9 bytes, Base64 without padding, first 11 chars.
 */
public class AppSignatureHelper extends ContextWrapper {
    public static final String TAG = AppSignatureHelper.class.getSimpleName();
    private static final String HASH_TYPE = "SHA-256";
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    public AppSignatureHelper(Context context) {
        super(context);
    }

    /**
     * One hash per signing certificate of this package; empty when the package is not found.
     */
    public ArrayList<String> getAppSignatures() {
        // The list is returned even on failure, so callers get an empty list rather than null.
        ArrayList<String> appCodes = new ArrayList<>();
        try {
            String packageName = getPackageName();
            Signature[] signatures = getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    String hash = hash(packageName, signature.toCharsString());
                    if (hash != null) {
                        appCodes.add(hash);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Unable to find package to obtain hash. " + e);
        }
        return appCodes;
    }

    private static String hash(String packageName, String signature) {
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            byte[] digest = messageDigest.digest(appInfo.getBytes(StandardCharsets.UTF_8));
            // SHA-256 yields 32 bytes; keeping 9 gives 72 bits, which Base64 encodes as exactly 12
            // characters with no padding.
            byte[] truncated = Arrays.copyOfRange(digest, 0, NUM_HASHED_BYTES);
            String base64Hash = Base64.encodeToString(truncated, Base64.NO_PADDING | Base64.NO_WRAP);
            // Of those 12 characters the last is dropped, giving the fixed length of 11.
            return base64Hash.substring(0, NUM_BASE64_CHAR);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "hash:NoSuchAlgorithm " + e);
        }
        // Reached only when SHA-256 is unavailable; getAppSignatures then skips this certificate.
        return null;
    }
}
