/*
 * Stand-in for Google Mobile Ads' AdView: a plain empty view. The ad service is not rebuilt,
 * so loadAd shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/**
	 * This accepts a load with no unit id or size set, where the real AdView throws
	 * IllegalStateException.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
