/*
 * A web view client that holds a fixed reference to its FenriMexWebView.
 */
package com.fenrimex.ad.view;

import android.webkit.WebViewClient;

class FenriMexWebViewClient extends WebViewClient {

    final FenriMexWebView webView;

    FenriMexWebViewClient(FenriMexWebView webView) {
        this.webView = webView;
    }
}
