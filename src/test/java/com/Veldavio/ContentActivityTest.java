/*
 * Drives the reading page: opening a chapter from a book's chapter list, the percent button,
 * reading settings that carry over to the next chapter, the auto-scroll timer, and previous/next
 * links. The asserts check the HTML last passed to content.webView through Robolectric's shadow,
 * so they test the generated markup, not how it renders. Loads finish later than the click that
 * starts them, so the tests poll with Screen.waitFor before asserting.
 */
package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

	/**
	 * Only the latest loadData call is read, so an assert made after a settings change sees the
	 * regenerated page.
	 */
	static String page(ContentActivity content) {
		return shadowOf(content.webView).getLastLoadData().data;
	}

	/**
	 * Takes the activity that item started and waits until its webView field is set, because the
	 * page assigns it only after it loads.
	 */
	ContentActivity open(ItemActivity item) throws Exception {
		ContentActivity content = Screen.next(item, ContentActivity.class).get();
		assertTrue(Screen.waitFor(() -> content.webView != null));
		return content;
	}

	@Test
	public void readsAChapterAndContinuesWhereLeft() throws Exception {
		Screen.startServer();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class)
				.putExtra("itemid", "1001").putExtra("itemname", "天下第一").putExtra("itemupdate", "2026-12-08");
		ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class, intent).setup();
		ItemActivity item = controller.get();
		LinearLayout lists = (LinearLayout) item.findViewById(R.id.item_chlists);
		// The chapter group buttons appear only after the chapter list has arrived, so the test
		// waits for bt1 before clicking it.
		assertTrue(Screen.waitFor(() -> lists.findViewWithTag("bt1") != null));
		lists.findViewWithTag("bt1").performClick();
		ListView chapters = (ListView) lists.findViewWithTag("listview11");
		// Clicks row position 1 of the first list, which the asserts below expect to be chapter 2.
		chapters.performItemClick(chapters.getAdapter().getView(1, null, chapters), 1, 1);

		ContentActivity content = open(item);
		assertTrue(page(content).contains("<b>第二章 小鎮</b>"));
		assertTrue(page(content).contains("陳平背著木劍走出山門的時候"));
		assertTrue(page(content).contains("go://1/第一章 下山"));
		assertTrue(page(content).contains("go://3/第三章 客棧"));
		// Opening the chapter is expected to record 2 as the book's last visited chapter.
		assertEquals(2, db.getLastVisitCh(content, "1001"));

		// the percent button follows the page's scroll position
		Button percent = (Button) content.findViewById(R.id.content_percent);
		// The label is first set to 50% so that the assert can show the scroll handler rewrote it;
		// a scroll to y=10 on an unrendered page gives the label 選項.
		percent.setText("50%");
		content.webView.scrollTo(0, 10);
		assertEquals("選項", percent.getText());

		// back on the book, "continue reading" opens the last chapter read
		controller.pause().resume();
		Button cont = (Button) item.findViewById(R.id.item_bt1);
		assertTrue(Screen.waitFor(() -> cont.getVisibility() == android.view.View.VISIBLE));
		cont.performClick();
		Screen.waitFor(() -> shadowOf(item).peekNextStartedActivity() != null);
		// The intent it starts carries chapterid 2, the chapter opened above.
		assertEquals("2", shadowOf(item).peekNextStartedActivity().getStringExtra("chapterid"));
	}

	static ContentActivity chapter(String id, String name) throws Exception {
		return Screen.chapter("2", "1001", "天下第一", id, name);
	}

	@Test
	public void readingSettingsAreSavedAndUsed() throws Exception {
		Screen.startServer();
		ContentActivity content = chapter("1", "第一章 下山");
		content.findViewById(R.id.content_big).performClick();
		// The larger-font button is expected to rebuild the page with fontSize 32px; waitFor polls
		// because the reload is not immediate.
		assertTrue(Screen.waitFor(() -> page(content).contains("fontSize='32px'")));
		((LinearLayout) content.findViewById(R.id.content_fg)).getChildAt(2).performClick();
		assertTrue(Screen.waitFor(() -> page(content).contains("color='#996600'")));
		((LinearLayout) content.findViewById(R.id.content_bg)).getChildAt(8).performClick();
		((SeekBar) content.findViewById(R.id.content_seekbar)).setProgress(30);

		// A new chapter page is opened here, so these asserts show that the choices were stored
		// and not only applied to the page that was open.
		ContentActivity next = chapter("2", "第二章 小鎮");
		assertTrue(page(next).contains("fontSize='32px'"));
		assertTrue(page(next).contains("color='#996600'"));
		// Background child 8 gives opaque black (0xff000000), and the seek bar at 30 gives
		// autoScroll 1 with timerdelay 30.
		assertEquals(0xff000000, shadowOf(next.webView).getBackgroundColor());
		assertEquals(1, next.autoScroll);
		assertEquals(30, next.timerdelay);

		// leaving the page stops its auto-scroll timer
		ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class, next.getIntent()).setup();
		assertTrue(Screen.waitFor(() -> controller.get().timer != null));
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		try {
			// Timer.schedule throws IllegalStateException on a cancelled Timer, which is how the
			// test sees the timer was cancelled; fail() runs only if scheduling succeeds.
			controller.get().timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Timer already cancelled.", e.getMessage());
		}
	}

	@Test
	public void prevAndNextCrossVolumesAndStopAtTheEnds() throws Exception {
		Screen.startServer();
		ContentActivity content = chapter("12", "第十二章 劍在人在");
		// Copies the book's chapter index from the server into the cache at text/1001.html, where
		// getPrevNext is expected to read it.
		wx.saveHtml(content.getCacheDir() + "/text/1001.html", wx.geturl(content.appUrl + "/text/1001.html"));
		// Each row holds a chapterid, the expected previd and the expected "nextid next"; chapter
		// 1 has no previous chapter and chapter 15 has no next one.
		String[][] cases = { { "12", "11", "13 第十三章 北上" }, { "1", null, "2 第二章 小鎮" }, { "15", "14", null } };
		for (String[] c : cases) {
			// getPrevNext works from the chapterid field, so one page is reused by resetting that
			// field for each case.
			content.chapterid = c[0];
			content.getPrevNext();
			assertEquals(c[1], content.previd);
			// A null nextid turns the compared value into null instead of "null null".
			assertEquals(c[2], content.nextid == null ? null : content.nextid + " " + content.next);
		}

		// a title with a bare percent sign shows as it is
		assertTrue(page(chapter("3", "第三章 百分之100%")).contains("<b>第三章 百分之100%</b>"));
	}
}
