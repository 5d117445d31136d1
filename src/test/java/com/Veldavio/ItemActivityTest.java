/*
 * Drives the book page: its details and chapter groups, the bookmark and download buttons in the
 * custom action bar, the download limits and pausing, downloads that go on across a resume or a
 * reopen, the Refresh pull-down view and initChapter grouping. Before every test, the first book
 * in the main page's grid is opened, so item is book 1001 and controller drives its lifecycle.
 * Downloads finish later than the click that starts them, so tests poll download state with
 * Screen.waitFor. Some tests hold the ContentServer class lock to look at a download while it is
 * still running.
 */
package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {

	ActivityController<ItemActivity> controller;
	ItemActivity item;

	String text(int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	/**
	 * The action buttons live in the action bar's custom view, not in the activity layout, so they
	 * are looked up there by tag.
	 */
	Button actionButton(String tag) {
		return (Button) item.getSupportActionBar().getCustomView().findViewWithTag(tag);
	}

	@Before
	public void openFirstBook() throws Exception {
		Screen.startServer();
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.list_layout).findViewWithTag("gridview_0");
		// The test waits until the grid has more than one child before clicking position 0.
		assertTrue(Screen.waitFor(() -> grid.getChildCount() > 1));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The controller is kept so that tests can pause and resume the book page.
		controller = Screen.next(main, ItemActivity.class);
		item = controller.get();
		// A non-empty item_name shows the book's details have loaded.
		assertTrue(Screen.waitFor(() -> text(R.id.item_name).length() > 0));
	}

	@Test
	public void showsTheBookItsChapterGroupsAndWritesHistory() throws Exception {
		// The name carries the chapter count and status in brackets after the title.
		assertEquals("天下第一[15篇更新中]", text(R.id.item_name));
		assertEquals("武俠", text(R.id.item_category));
		assertEquals("古月", text(R.id.item_author));
		assertEquals("2026-12-08", text(R.id.item_lastupdate));
		assertTrue(text(R.id.item_info).startsWith("少年陳平"));
		assertTrue(Screen.waitFor(() -> ((android.widget.ImageView) item.findViewById(R.id.item_img)).getDrawable()
				instanceof android.graphics.drawable.BitmapDrawable));

		// two volumes: their chapters sit in groups of ten behind buttons
		LinearLayout lists = (LinearLayout) item.findViewById(R.id.item_chlists);
		assertEquals("第一章 下山", ((Button) lists.findViewWithTag("bt1")).getText());
		assertEquals("第十一章 對決", ((Button) lists.findViewWithTag("bt2")).getText());
		assertEquals("第十三章 北上", ((Button) lists.findViewWithTag("bt3")).getText());
		lists.findViewWithTag("bt1").performClick();
		ListView first = (ListView) lists.findViewWithTag("listview11");
		ListView second = (ListView) lists.findViewWithTag("listview21");
		// After bt1 is clicked, its two lists hold ten chapters between them.
		assertEquals(10, first.getAdapter().getCount() + second.getAdapter().getCount());

		// Opening the book is expected to have put a history row for 1001 at the top.
		assertEquals("1001", db.getHistory(item).get(0).get("itemid"));
	}

	@Test
	public void bookmarkButtonTogglesTheBookmark() {
		actionButton("btbookmark").performClick();
		assertTrue(db.checkBookmark(item, "1001"));
		assertEquals("已收藏", actionButton("btbookmark").getText());
		actionButton("btbookmark").performClick();
		assertFalse(db.checkBookmark(item, "1001"));
		assertEquals("收藏", actionButton("btbookmark").getText());
	}

	@Test
	public void downloadFetchesEveryChapterForReadingOffline() throws Exception {
		actionButton("btdownload").performClick();
		// State 1 marks a finished download; one file per chapter is then expected under
		// texts/2/1001 in the cache.
		assertTrue(Screen.waitFor(() -> db.checkDownload(item, "1001") == 1));
		assertTrue(Screen.waitFor(() -> actionButton("btdownload").getText().equals("已下載")));
		for (int ch = 1; ch <= 15; ch++) {
			assertTrue(new File(item.getCacheDir(), "texts/2/1001/" + ch + ".html").exists());
		}
		assertEquals("已下载15/15篇", db.getDownload(item).get(0).get("status"));

		// With the server stopped, chapter 14 can only come from the downloaded file; finally
		// restarts the server so later steps and tests find it up.
		server.ContentServer.stop();
		try {
			ContentActivity content = Screen.chapter("2", "1001", "天下第一", "14", "第十四章 大漠");
			assertTrue(shadowOf((WebView) content.webView).getLastLoadData().data.contains("陳平背著木劍"));
		} finally {
			server.ContentServer.start();
		}

		// a downloaded book's button deletes the download after confirming
		actionButton("btdownload").performClick();
		// Confirming the dialog is expected to remove both the row (-1) and the chapter files.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screen.waitFor(() -> db.checkDownload(item, "1001") == -1));
		assertFalse(new File(item.getCacheDir(), "texts/2/1001/1.html").exists());
		assertEquals("下載", actionButton("btdownload").getText());
	}

	@Test
	public void downloadQuotaAndPause() throws Exception {
		// five finished downloads of other books: no more
		for (int i = 1; i <= 5; i++) {
			// The ids are "901" to "905", from "90" + i; each is saved as finished with 3 of 3.
			db.addDownload(item, "90" + i, "book" + i);
			db.saveDownload(item, "90" + i, 3, 3, 1);
		}
		actionButton("btdownload").performClick();
		assertEquals("超過下載上限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(-1, db.checkDownload(item, "1001"));

		// five queued downloads of other books: not now
		for (int i = 1; i <= 5; i++) {
			// State 0 turns the same five rows into queued downloads, which trips the other limit.
			db.saveDownload(item, "90" + i, 0, 0, 0);
		}
		actionButton("btdownload").performClick();
		assertEquals("同時下載的書太多，請稍後再試", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, db.checkDownload(item, "1001"));

		// a running download pauses
		db.addDownload(item, "1001", "天下第一");
		// A state-2 row with 1 of 15 stands for a running download; a click is expected to set
		// state 3 and the paused label.
		db.saveDownload(item, "1001", 1, 15, 2);
		actionButton("btdownload").performClick();
		assertEquals(3, db.checkDownload(item, "1001"));
		assertEquals("已暫停", actionButton("btdownload").getText());
	}

	/**
	 * Counts the live threads that have a stack frame named startDownload, which shows how many
	 * downloads are running at once.
	 */
	static long downloads() {
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("startDownload"))).count();
	}

	@Test
	public void aRunningDownloadGoesOnAloneWhenTheBookResumes() throws Exception {
		// Chapter 1 is already in the cache before the download starts; while the lock is held the
		// download is expected to stay in state 2.
		wx.saveHtml(new File(item.getCacheDir(), "texts/2/1001/1.html").toString(), "第一章 下山");
		synchronized (server.ContentServer.class) { // the server answers nothing until the block ends
			actionButton("btdownload").performClick();
			assertTrue(Screen.waitFor(() -> db.checkDownload(item, "1001") == 2));
			controller.pause().resume();
			// The sleep gives any second download time to start before the threads are counted.
			Thread.sleep(500);
			assertEquals(1, downloads());
		}
		// Once the lock is released, the single download is expected to finish (state 1).
		assertTrue(Screen.waitFor(() -> db.checkDownload(item, "1001") == 1));
	}

	@Test
	public void aDownloadLeftRunningGoesOnWhenTheBookOpens() throws Exception {
		db.addDownload(item, "1001", "天下第一");
		// A state-2 row for 1001 stands for a download left running by an earlier page.
		db.saveDownload(item, "1001", 1, 15, 2);
		// Deleting the cached book page makes the new page fetch it, so that fetch is held back by
		// the lock.
		assertTrue(new File(item.getCacheDir(), "text/1001.html").delete());
		Intent intent = new Intent(item, ItemActivity.class).putExtra("itemid", "1001").putExtra("itemname", "天下第一");
		synchronized (server.ContentServer.class) { // the book's page comes after the download has started
			item = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
		}
		Thread.sleep(500);
		// The download the new page picks up is expected to finish and write all 15 chapters.
		assertTrue(Screen.waitFor(() -> db.checkDownload(item, "1001") == 1));
		for (int ch = 1; ch <= 15; ch++) {
			assertTrue(new File(item.getCacheDir(), "texts/2/1001/" + ch + ".html").exists());
		}
	}

	/**
	 * Sends a down event at (50, 100), two moves to half and then all of dy, and an up, 50 ms
	 * apart; dy 400 is a pull downward.
	 */
	static void drag(View view, int dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100 + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 100 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 100 + dy, 0));
	}

	@Test
	public void pullingDownAnEmptyListRefreshesOnlyWhenEnabled() {
		int[] refreshes = { 0 };
		Refresh refresh = new Refresh(item);
		refresh.setOrientation(LinearLayout.VERTICAL);
		refresh.addView(new ListView(item), new LinearLayout.LayoutParams(-1, -1));
		refresh.setRefreshListener(view -> refreshes[0]++);
		item.setContentView(refresh);
		// idle() runs pending layout so the drag reaches views that have been laid out.
		shadowOf(Looper.getMainLooper()).idle();
		refresh.setRefreshEnabled(false);
		drag(refresh, 400);
		// While refresh is disabled a pull counts nothing; once it is enabled, one pull calls the
		// listener once.
		assertEquals(0, refreshes[0]);
		refresh.setRefreshEnabled(true);
		drag(refresh, 400);
		assertEquals(1, refreshes[0]);
	}

	static String volume(int chapters) {
		// Builds a chapter page in the marker format initChapter reads: info "2|1001", a 正文
		// subtitle, then one "n 第n章" line per chapter.
		StringBuilder sb = new StringBuilder("<html><!----###Info###---->2|1001<!----###List###----><br><!----###Subtitle###---->正文<br>");
		for (int ch = 1; ch <= chapters; ch++) sb.append(ch).append(" 第").append(ch).append("章<br>");
		return sb.toString();
	}

	@Test
	public void oneVolumeOfUpToFiftyChaptersIsOneListAndLongerOnesGroupsOfTen() {
		LinearLayout lists = (LinearLayout) item.findViewById(R.id.item_chlists);
		// 51 chapters in one volume are split into groups of ten: 1-10 up to 51 makes six buttons,
		// bt6 starts at chapter 51, and there is no bt7.
		item.initChapter(volume(51));
		assertEquals("第51章", ((Button) lists.findViewWithTag("bt6")).getText());
		assertNull(lists.findViewWithTag("bt7"));

		item.initChapter(volume(50));
		// 50 chapters stay one plain list with no buttons, and its two list views hold all 50
		// between them.
		assertNull(lists.findViewWithTag("bt1"));
		ListView first = (ListView) lists.findViewWithTag("listview11");
		ListView second = (ListView) lists.findViewWithTag("listview21");
		assertEquals(50, first.getAdapter().getCount() + second.getAdapter().getCount());
	}
}
