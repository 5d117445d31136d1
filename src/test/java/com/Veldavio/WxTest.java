/*
 * Unit checks for the wx helpers under Robolectric, with the application context holding settings
 * and cache files. They cover cache staleness by file age, image downloads, fetching and decoding
 * server answers, script conversion, version numbers, ad key lookup and the User record's fields.
 * Only the tests that fetch start the local content server.
 */
package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class WxTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void cachedFilesAreStaleWhenMissingOrOlderThanTheHours() throws Exception {
		File file = new File(context.getCacheDir(), "list/new.html");
		assertTrue(wx.checkFileHour(file.toString(), 1));
		wx.saveHtml(file.toString(), "1001,天下第一");
		assertFalse(wx.checkFileHour(file.toString(), 1));
		// Backdated 3 hours, the file is stale for a 2-hour limit and fresh for a 4-hour one;
		// backdated 2 days, it is stale even for 1 hour.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 3 * 3600000L));
		assertTrue(wx.checkFileHour(file.toString(), 2));
		assertFalse(wx.checkFileHour(file.toString(), 4));
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600000L));
		assertTrue(wx.checkFileHour(file.toString(), 1));
	}

	@Test
	public void imagesAreCachedInNewFoldersAndFailedOnesLeaveNoFile() throws Exception {
		Screen.startServer();
		File cover = new File(context.getCacheDir(), "covers/1001.ppp");
		assertTrue(wx.loadImageUrl(wx.baseUrl + "/pics/1001.jpe", cover.toString()) != null);
		assertTrue(cover.length() > 0);
		File missing = new File(context.getCacheDir(), "covers/9999.ppp");
		wx.downloadImage(wx.baseUrl + "/pics/9999.jpe", missing.toString());
		assertFalse(missing.exists());
	}

	@Test
	public void answersDecodeFromBig5AndGb2312AndEntitiesComeBack() throws Exception {
		Screen.startServer();
		assertTrue(wx.geturl(wx.baseUrl + "/i24/city-1.html").startsWith("1006,都市神醫,3,更新中,1006,2026-12-07|"));
		// The query is GB2312-encoded for the server, and the second argument names the charset
		// the answer is read with.
		String gb = wx.geturl(wx.baseUrl + "/data/js.aspx?count=90&start=" + URLEncoder.encode("青山", "gb2312"), "gb2312");
		// A character the answer's charset lacks comes back as a numeric entity, which u2c turns
		// back into text.
		assertEquals("1002,青山&#21133;客,5,完本,1002,2026-11-20", gb);
		assertEquals("1002,青山劍客,5,完本,1002,2026-11-20", wx.u2c(gb));
		assertEquals("a·b c", wx.u2c("a&#8231;b&nbsp;c"));
		// An unreachable host gives "" rather than an exception.
		assertEquals("", wx.geturl("http://app.readerhub.example:1/none.html"));
	}

	@Test
	public void traditionalAndSimplifiedConvertBothWays() {
		assertEquals("天下归来，剑在人在", wx.f2j("天下歸來，劍在人在"));
		assertEquals("天下歸來，劍在人在", wx.j2f("天下归来，剑在人在"));
		assertEquals(4, wx.getCount("aaaa", "a"));
	}

	@Test
	public void versionsAdsAndUserRecordFields() {
		// As these asserts show, each dotted part becomes one digit and missing parts count as 0:
		// 1.1 gives 110, and 2 gives 200.
		assertEquals(123, wx.versionInt("1.2.3"));
		assertEquals(110, wx.versionInt("1.1"));
		assertEquals(200, wx.versionInt("2"));

		// Entries are ';'-separated key=value pairs, and an empty key reads the ad entry. A string
		// without '=' is that entry whole and gives "" for any other key.
		String ads = "ad=ca-app-pub-1/2;fenrimex=key1;test=1.0";
		assertEquals("ca-app-pub-1/2", wx.getAD(ads, ""));
		assertEquals("key1", wx.getAD(ads, "fenrimex"));
		assertEquals("", wx.getAD(ads, "adfirst"));
		assertEquals("ca-app-pub-3/4", wx.getAD("ca-app-pub-3/4", ""));
		assertEquals("", wx.getAD("ca-app-pub-3/4", "fenrimex"));

		assertFalse(wx.checkLogin(context));
		assertEquals("", wx.getUserID(context));
		// Fields split on '|': after ok and 1 come the id, the name and the hash, while the sixth
		// and seventh fields feed isVip.
		wx.saveSetting(context, "User", "ok|1|reader1|讀者|hash|0||||||");
		assertTrue(wx.checkLogin(context));
		assertEquals("reader1", wx.getUserID(context));
		assertEquals("讀者", wx.getUsername(context));
		assertEquals(0, (int) wx.isVip(context));

		// a paid level counts only until its expiry
		wx.saveSetting(context, "User", "ok|1|reader1|讀者|hash|duDqM20f|2099-01-01");
		// That level gives 2 while the seventh field is a future date; once the date has passed,
		// isVip gives 0.
		assertEquals(2, (int) wx.isVip(context));
		wx.saveSetting(context, "User", "ok|1|reader1|讀者|hash|duDqM20f|2020-01-01");
		assertEquals(0, (int) wx.isVip(context));
	}
}
