/*
 * Bridges OkHttp's asynchronous result to the SDK's Callback: the whole body of a successful
 * response becomes the key, which is saved through Fenrimex.init and then reported, while network
 * errors and non-2xx statuses go to fail.
 */
package com.fenrimex.ad;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

class ResponseCallbackAdapter implements com.squareup.okhttp.Callback {

    final Fenrimex fenrimex;
    final com.fenrimex.ad.Callback callback;

    ResponseCallbackAdapter(Fenrimex fenrimex, com.fenrimex.ad.Callback callback) {

        this.fenrimex = fenrimex;
        this.callback = callback;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        if (callback != null) callback.fail(e);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // The body is read before the status check; a 404 reaches fail as an IOException with the
        // message "HTTP 404".
        String key = response.body().string();
        if (!response.isSuccessful()) {
            onFailure(response.request(), new IOException("HTTP " + response.code()));
            return;
        }
        // The key is stored even when no callback was given.
        fenrimex.init(key);
        if (callback != null) callback.success(key);
    }
}
