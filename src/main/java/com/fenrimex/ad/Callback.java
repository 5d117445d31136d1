/*
 * Receives the outcome of fetching a key: the key text or the failure.
 */
package com.fenrimex.ad;

public interface Callback {

    void success(String key);
    void fail(Throwable ex);
}
