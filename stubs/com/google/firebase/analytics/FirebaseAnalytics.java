/*
 * Stand-in for Firebase Analytics: an instance that reports nothing (analytics is not rebuilt).
 */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

	public static FirebaseAnalytics getInstance(Context context) {
		return new FirebaseAnalytics();
	}
}
