/*
 * WebChromeClient attached to a FenriMexWebView; it keeps a reference to the view and passes
 * console messages to the default handling unchanged.
 */
package com.fenrimex.ad.view;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class FenriMexChromeClient extends WebChromeClient{

    final FenriMexWebView webView;

    FenriMexChromeClient(FenriMexWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        return super.onConsoleMessage(consoleMessage);
    }
}
