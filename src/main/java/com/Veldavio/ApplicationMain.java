/*
 * Application subclass holding a tracker-name enum and a static general-tracker constant, with no
 * behaviour of its own.
 */
package com.Veldavio;

import android.app.Application;

public class ApplicationMain extends Application {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    public static int GENERAL_TRACKER = 0;
}
