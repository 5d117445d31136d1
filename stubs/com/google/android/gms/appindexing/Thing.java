/*
 * Stand-in for Google's app-indexing Thing (the indexing service is not rebuilt).
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

	/**
	 * Keeps nothing, unlike Google's.
	 */
	public static class Builder {

		public Builder setName(String name) {
			return this;
		}

		public Builder setUrl(Uri url) {
			return this;
		}

		public Thing build() {
			return new Thing();
		}
	}
}
