package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks that the cache and the screens make without a Context at hand; init gives it one.
 */
public final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    /**
     * Keeps the application context; AndromoActivity.onCreate and AudioCacheService.onCreate call it.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        if (appContext == null) return null;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** The connected network is Wi-Fi. */
    @SuppressWarnings("deprecation")
    public static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Some network is connected, so downloads may run (the cache sync resumes queued ones only then). */
    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** External storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
