/*
 * Process-wide entry point that supplies the key used to build ad URLs, either given directly or
 * downloaded from a URL. One lazily created instance owns an OkHttp client with a 10-second
 * connect timeout and a cookie store that accepts every cookie, so cookies persist across its
 * requests. A download is asynchronous: ResponseCallbackAdapter stores the key through
 * init(String) and then notifies the caller's Callback.
 */
package com.fenrimex.ad;

import com.fenrimex.ad.session.Session;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

public class Fenrimex {

    private static final String TAG = Fenrimex.class.getSimpleName();

    private CookieManager cookieManager;

    private OkHttpClient httpClient = new OkHttpClient();

    private Fenrimex() {

        httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        httpClient.setFollowRedirects(true);
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        httpClient.setCookieHandler(cookieManager);
    }

    private static class FenrimexHolder {
        private static final Fenrimex INSTANCE = new Fenrimex();
    }

    public static Fenrimex getInstance() {
        return FenrimexHolder.INSTANCE;
    }

    public void init(String key) {
        Session.getInstance().setId(key);
    }

    /**
     * Returns at once; the outcome reaches the callback later on an OkHttp worker thread.
     */
    public void init(String keyUrl, Callback callback) {

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("User-Agent", "adkit");
        requestBuilder.url(keyUrl);
        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        call.enqueue(new ResponseCallbackAdapter(this, callback));
    }
}
