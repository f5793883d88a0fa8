package info.infoapp.tospsc.data.retrofit;

import android.os.Handler;
import android.os.Looper;

import info.infoapp.tospsc.data.AppConfig;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Shared Retrofit instance for APIInterface.
 */
public class APIClient {

    private static Retrofit retrofit;
    private static String server;

    public static Retrofit getClient() {
        // A setting points the app at another server, e.g. the stand-in on this machine.
        String baseUrl = System.getProperty("infoapp.server", AppConfig.BASE_URL);
        // Built once, and again only when that setting changes (a test server on a new port).
        if (!baseUrl.equals(server)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(new OkHttpClient())
                    // Retrofit posts callbacks to the main thread by itself only on Dalvik.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            server = baseUrl;
        }
        return retrofit;
    }
}
