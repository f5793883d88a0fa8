package info.infoapp.tospsc.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import info.infoapp.tospsc.base.InfoApp;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared across the app.
 */
public class Utilities {

    private Utilities() {
    }

    /**
     * True when the active network reports itself connected.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) InfoApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Hides the soft keyboard from the focused view, or from the decor view when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            if (view == null) {
                view = activity.getWindow().getDecorView();
            }
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last path segment of the URL, e.g. "http://h/files/a.mp3?x=1" gives "a.mp3".
     */
    public static String getFileNameFromUrl(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    public static File getAppFolderAudio() {
        return getAppFolder("Audio");
    }

    public static File getAppFolderImage() {
        return getAppFolder("Images");
    }

    private static File getAppFolder(String name) {
        File folder = new File(InfoApp.getInstance().getExternalFilesDir(null), name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in local time; 0 when the text is null or does not parse.
     */
    public static long getDateInMillis(String date) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date);
            return parsed == null ? 0 : parsed.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Display width in pixels.
     */
    public static int getWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Human readable size: 512 gives "512 B", 1536 gives "1.5 KB", 1572864 gives "1.5 MB".
     */
    public static String getStringSizeLengthFile(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        float kb = 1024f, mb = kb * 1024, gb = mb * 1024;
        if (size < kb) {
            return size + " B";
        } else if (size < mb) {
            return df.format(size / kb) + " KB";
        } else if (size < gb) {
            return df.format(size / mb) + " MB";
        }
        return df.format(size / gb) + " GB";
    }
}
