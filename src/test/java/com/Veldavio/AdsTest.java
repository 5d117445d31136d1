/*
 * Checks that the ADS setting decides which ad view the book page and a chapter page build, and
 * checks how FenriMexWebView and Fenrimex key fetching behave. Each test starts the test server
 * through Screen before it builds any activity. The test builds new pages after every setting
 * change instead of reusing earlier ones. Session and Fenrimex are reached through getInstance, so
 * a session id or key set by one call is still there for later calls in the same test.
 */
package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.LinearLayout;

import com.fenrimex.ad.Callback;
import com.fenrimex.ad.Fenrimex;
import com.fenrimex.ad.session.Session;
import com.fenrimex.ad.view.FenriMexWebView;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Opens book 1002 with the id and name extras; setup() runs create, start and resume before
	 * the activity is returned.
	 */
	ItemActivity item() {
		Intent intent = new Intent(context, ItemActivity.class).putExtra("itemid", "1002").putExtra("itemname", "青山劍客");
		return Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
	}

	static ContentActivity content() throws Exception {
		return Screen.chapter("2", "1002", "青山劍客", "1", "第一章 茅屋");
	}

	@Test
	public void theAdsSettingChoosesAdMobOrFenrimex() throws Exception {
		Screen.startServer();
		wx.saveSetting(context, "ADS", "adfirst=fenrimex;fenrimex=key1");
		ItemActivity item = item();
		// The expected URL carries the key from the setting (key1) in its path, the banner size
		// 320x50 and the running device's Build.MODEL, so it matches on any Robolectric device
		// profile.
		assertEquals("https://ads.example/html/app/key1.html?packagename=com.Veldavio&model=320x50&version=v1.0.5-2016051601&device="
				+ Build.MODEL, shadowOf((FenriMexWebView) item.findViewById(R.id.fenrimexView)).getLastLoadedUrl());
		ContentActivity content = content();
		// On a chapter page the ads sit inside the web view and are found by tag: ad11 is expected
		// to load the larger 300x250 model, and ad0 must also be a FenriMexWebView.
		assertTrue(shadowOf((FenriMexWebView) content.webView.findViewWithTag("ad11")).getLastLoadedUrl().contains("model=300x250"));
		assertTrue(content.webView.findViewWithTag("ad0") instanceof FenriMexWebView);

		// After switching to admob with an ad unit, both pages are built again and each is
		// expected to hold an AdView where the FenriMexWebView was.
		wx.saveSetting(context, "ADS", "adfirst=admob;ad=ca-app-pub-1/2");
		assertTrue(((LinearLayout) item().findViewById(R.id.item_ad)).getChildAt(0) instanceof AdView);
		assertTrue(content().webView.findViewWithTag("ad1") instanceof AdView);

		// a test version shows no ads
		wx.saveSetting(context, "ADS", "adfirst=admob;test=1.0");
		// The check is for zero children in item_ad, not for a hidden view.
		assertEquals(0, ((LinearLayout) item().findViewById(R.id.item_ad)).getChildCount());
	}

	@Test
	public void fenrimexViewNeedsASessionAndAModel() {
		FenriMexWebView view = new FenriMexWebView(context, null);
		// Slot 0 gets the message from running with no session id and slot 1 the message from
		// running with no model; a slot left null means nothing was thrown, and its assert then
		// fails.
		String[] errors = new String[2];
		Session.getInstance().setId(null);
		try {
			view.run(FenriMexWebView.MODEL.M320x50);
		} catch (RuntimeException e) {
			errors[0] = e.getMessage();
		}
		// init with a key runs between the two runs, so the second run is expected to pass the
		// session check and fail only on the null model.
		Fenrimex.getInstance().init("key2");
		try {
			view.run(null);
		} catch (RuntimeException e) {
			errors[1] = e.getMessage();
		}
		assertEquals("Session not set id !!", errors[0]);
		assertEquals("Model not set id !!", errors[1]);
	}

	@Test
	public void fenrimexFetchesTheKeyOrFails() throws Exception {
		Screen.startServer();
		// got[0] holds the key from success, got[1] a connection failure and got[2] an HTTP
		// failure; fail picks the slot by whether the message starts with "HTTP", so the callbacks
		// may arrive in any order.
		String[] got = new String[3];
		// The three init calls should each end in exactly one callback; await returns false if any
		// of them has not answered within 15 seconds.
		CountDownLatch done = new CountDownLatch(3);
		Callback callback = new Callback() {
			public void success(String key) {
				got[0] = key;
				done.countDown();
			}

			public void fail(Throwable ex) {
				got[ex.getMessage().startsWith("HTTP") ? 2 : 1] = ex.getClass().getSimpleName() + " " + ex.getMessage();
				done.countDown();
			}
		};
		Session.getInstance().setId(null);
		// The first source is expected to answer with a key, the port-1 host to refuse the
		// connection, and the third path to give a 404.
		Fenrimex.getInstance().init(wx.baseUrl + "/i/keyword.html", callback);
		Fenrimex.getInstance().init("http://app.readerhub.example:1/key.html", callback);
		Fenrimex.getInstance().init(wx.baseUrl + "/key.html", callback);
		assertTrue(done.await(15, TimeUnit.SECONDS));
		assertTrue(got[0].startsWith("1001 "));
		// A successful fetch is also expected to store the key as the session id.
		assertEquals(got[0], Session.getInstance().getId());
		assertTrue(got[1].startsWith("ConnectException"));
		assertEquals("IOException HTTP 404", got[2]);
	}
}
