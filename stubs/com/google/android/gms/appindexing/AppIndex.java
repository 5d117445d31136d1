/*
 * Stand-in for Google's app-indexing AppIndex: start and end report nothing (the indexing
 * service is not rebuilt).
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {

	public static final Object API = new Object();

	public static class AppIndexApi {

		/**
		 * Returns nothing; Google's gives a PendingResult.
		 */
		public static void start(GoogleApiClient client, Action action) {
		}

		public static void end(GoogleApiClient client, Action action) {
		}
	}
}
