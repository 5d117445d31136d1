/*
 * Two static network helpers: one builds a TLS socket factory with default key and trust handling,
 * and the other reports whether the device currently has a connected active network.
 */
package com.fenrimex.ad.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    public static SSLSocketFactory getSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // null trust managers select the platform's default certificate validation
        sslContext.init(null, null, new SecureRandom());

        // A new SSLContext is created on each call, so factories are not shared between callers.
        return sslContext.getSocketFactory();
    }

    public static boolean isNetwork(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing connectivity service and a missing active network both count as offline, so
        // the caller gets false rather than an exception.
        if (connectivityManager == null) return false;

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info == null) return false;

        return info.isConnected() ? true : false;
    }
}
