/*
 * Holds the single process-wide key: Fenrimex.init writes it, and FenriMexWebView.run reads it and
 * fails while it is still null.
 */
package com.fenrimex.ad.session;

public class Session {

    private static final String TAG = Session.class.getSimpleName();

    private String id;

    private static class SessionHolder {
        private static final Session INSTANCE = new Session();
    }

    public static Session getInstance() {
        return SessionHolder.INSTANCE;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
