/*
 * WebView that displays an ad page chosen by the session key. Both constructors apply the same
 * setup: JavaScript on, no HTTP cache, a transparent background, and the SDK's chrome and page
 * clients. The setup is skipped in the layout editor. run builds the page URL from the key, adds
 * the app package, ad size, a fixed SDK version and the device model as query parameters, and
 * loads it.
 */
package com.fenrimex.ad.view;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenrimex.ad.Utils.Logger;
import com.fenrimex.ad.session.Session;

public final class FenriMexWebView extends WebView {

    private static final String TAG = FenriMexWebView.class.getSimpleName();

    private static final String KEY_PACKAGE_NAME = "packagename";

    private static final String KEY_MODEL = "model";

    private static final String KEY_VERSION = "version";

    private static final String KEY_DEVICE = "device";

    private static final String URL_FORMAT = "https://ads.example/html/app/%s.html";

    public FenriMexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public FenriMexWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    private void initWebView() {

        // Edit mode is the IDE layout preview, where settings and clients are left unconfigured.
        if (isInEditMode()) return;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        setWebChromeClient(new FenriMexChromeClient(this));
        setBackgroundColor(0);
        setWebViewClient(new FenriMexWebViewClient(this));
    }

    public void run(MODEL model) {

        String key = Session.getInstance().getId();
        // A key from Fenrimex.init must be set before run is called; otherwise run throws before
        // anything is loaded.
        if (Session.getInstance().getId() == null) throw new RuntimeException("Session not set id !!");
        if (model == null) throw new RuntimeException("Model not set id !!");

        Uri.Builder builder = Uri.parse(String.format(URL_FORMAT, key)).buildUpon();

        builder.appendQueryParameter(KEY_PACKAGE_NAME, getContext().getPackageName());
        // Drops the enum's leading M, so M300x250 is sent as model=300x250.
        builder.appendQueryParameter(KEY_MODEL, model.toString().replace("M", ""));
        builder.appendQueryParameter(KEY_VERSION, "v1.0.5-2016051601");
        builder.appendQueryParameter(KEY_DEVICE, Build.MODEL);

        String url = builder.build().toString();
        Logger.d(TAG, "Url: %s", url);
        loadUrl(url);
    }

    public enum MODEL {
        M320x50, M300x50, M300x250;
    }
}
