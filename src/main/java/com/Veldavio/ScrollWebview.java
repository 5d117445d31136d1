/*
 * A WebView that passes each change of scroll position to at most one listener, giving it only the
 * new x and y offsets, after the base class has handled the change.
 */
package com.Veldavio;

import android.content.Context;
import android.webkit.WebView;

public class ScrollWebview extends WebView {

    private OnScrollChangedCallback onScrollChangedCallback = null;

    public ScrollWebview(Context context) {
        super(context);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        // This replaces any earlier callback, and passing null stops the notifications.
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(x, y);
        }
    }

    public interface OnScrollChangedCallback {
        void onScroll(int x, int y);
    }
}
