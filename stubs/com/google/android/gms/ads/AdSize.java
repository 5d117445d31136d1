/*
 * Stand-in for Google Mobile Ads' AdSize: the three banner sizes the app asks for, by width in dp.
 */
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320);
	public static final AdSize LARGE_BANNER = new AdSize(320);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300);

	private final int width;

	private AdSize(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}
}
