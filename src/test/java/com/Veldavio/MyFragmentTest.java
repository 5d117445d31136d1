/*
 * Drives the main activity's third tab under Robolectric against the local content server. Each
 * test seeds history, bookmarks and downloads through db, then checks what the page's lists show
 * and what its buttons do. The helpers share the controller and activity fields that start() sets,
 * so start() must run first, and again whenever a fresh activity is wanted. After each click that
 * changes data, Screen.waitFor idles the main looper so the app's queued work lands before the
 * next assertion.
 */
package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

	ActivityController<MainFragmentActivity> controller;
	MainFragmentActivity main;

	/**
	 * setup() takes the activity through create, start and resume, so its tabs exist when it
	 * returns.
	 */
	void start() {
		controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		main = controller.get();
	}

	/**
	 * Fails the test if the history list is not inflated within the 15 s that waitFor allows.
	 */
	void openMy() throws Exception {
		main.findViewById(R.id.tab3).performClick();
		assertTrue(Screen.waitFor(() -> main.findViewById(R.id.my_history) != null));
	}

	/**
	 * Clicks a child of the my_tabs strip; in these tests 1 shows bookmarks and 2 downloads. An
	 * always-true waitFor idles the looper once so the switch takes effect.
	 */
	void page(int index) throws Exception {
		((LinearLayout) main.findViewById(R.id.my_tabs)).getChildAt(index).performClick();
		Screen.waitFor(() -> true);
	}

	void confirm() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> true);
	}

	Button actionButton() {
		return (Button) main.getActionBar().getCustomView().findViewById(R.id.actionbar_bt);
	}

	/**
	 * Builds a detached row from the adapter instead of reading laid-out children, so it reflects
	 * current data at any position.
	 */
	View row(int list, int position) {
		ListView lv = (ListView) main.findViewById(list);
		return lv.getAdapter().getView(position, null, lv);
	}

	int count(int list) {
		return ((ListView) main.findViewById(list)).getAdapter().getCount();
	}

	/**
	 * itemid goes into the SQL unquoted, so callers pass numeric ids; every row of the table with
	 * that id gets the fixed adddate.
	 */
	static void backdate(Context context, String table, String itemid) {
		android.database.sqlite.SQLiteDatabase book = context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		book.execSQL("update " + table + " set adddate='2026-01-01 08:00:00' where itemid=" + itemid);
		book.close();
	}

	@Test
	public void libraryListsOpensClearsAndDeletes() throws Exception {
		Screen.startServer();
		start();
		Context context = main;
		db.addHistory(context, "1009", "明月刀", "1", "第一章", 0);
		db.addHistory(context, "1001", "天下第一", "2", "第二章 小鎮", 0);
		db.addBookmark(context, "1002", "青山劍客");
		db.addDownload(context, "1003", "星河修真記");
		db.saveDownload(context, "1003", 3, 3, 1);
		db.addDownload(context, "1004", "大道長生");
		db.saveDownload(context, "1004", 1, 3, 3);
		// 1004 now dates from an earlier day, so clearing downloads removes it while 1003 stays.
		backdate(context, "download", "1004");
		openMy();

		// 1001 was added after 1009 yet comes first, so history lists newest first.
		assertEquals("天下第一", ((TextView) row(R.id.my_history, 0).findViewById(R.id.my_historyname)).getText());
		assertEquals("第二章 小鎮", ((TextView) row(R.id.my_history, 0).findViewById(R.id.my_historychname)).getText());
		assertEquals("青山劍客", ((TextView) row(R.id.my_bookmark, 0).findViewById(R.id.my_bookmarkname)).getText());
		assertEquals("已下载3/3篇", ((TextView) row(R.id.my_download, 1).findViewById(R.id.my_downloadstatus)).getText());

		// a cover that is not cached yet shows once it loads
		ListView list = (ListView) main.findViewById(R.id.my_history);
		// getChildCount counts laid-out rows, so this also waits until both history rows are on
		// screen; row 1 is 1009's entry.
		assertTrue(Screen.waitFor(() -> list.getChildCount() == 2
				&& ((ImageView) list.getChildAt(1).findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable));

		// the list's refresh timer stops while the page is away
		MyFragment my = (MyFragment) main.getSupportFragmentManager().findFragmentByTag("2");
		// tab3's fragment has the tag "2", just as tab2's has "1" in the search test; the same
		// instance is read across pause and resume.
		controller.pause();
		assertNull(my.timer);
		controller.resume();
		assertNotNull(my.timer);

		// a row opens its book
		ListView history = (ListView) main.findViewById(R.id.my_history);
		history.performItemClick(row(R.id.my_history, 0), 0, 0);
		assertEquals("1001", Screen.next(main, ItemActivity.class).get().itemid);

		// clear history, after confirming
		actionButton().performClick();
		confirm();
		assertEquals(0, count(R.id.my_history));

		// clear downloads: the paused download of an earlier day goes, the finished one stays
		page(2);
		actionButton().performClick();
		confirm();
		assertEquals(1, count(R.id.my_download));
		assertEquals(1, db.checkDownload(context, "1003"));

		// a download's delete button, after confirming
		row(R.id.my_download, 0).findViewById(R.id.my_downloaddel).performClick();
		confirm();
		assertEquals(0, count(R.id.my_download));

		// a bookmark's delete button
		page(1);
		row(R.id.my_bookmark, 0).findViewById(R.id.my_bookmarkdel).performClick();
		assertEquals(0, count(R.id.my_bookmark));

		// logged out, the bookmarks page's button goes to log in
		assertEquals("登入後同步", actionButton().getText());
		// No User record was saved in this test, hence the login prompt on the button.
		actionButton().performClick();
		Screen.next(main, LoginRegActivity.class);
	}

	@Test
	public void bookmarksSyncWithTheServer() throws Exception {
		Screen.startServer();
		start();
		Context context = main;
		// Saving this record logs in reader8, so the bookmarks page offers sync instead of the
		// login prompt.
		wx.saveSetting(context, "User", "ok|1|reader8|reader8|0|0||||||");
		db.addBookmark(context, "1002", "青山劍客");
		db.addBookmark(context, "1001", "天下第一");
		// 1001's bookmark now predates the server's update of that book, which makes it the
		// updated one after sync.
		backdate(context, "bookmark", "1001");
		openMy();
		page(1);

		// sync: the server learns the ids, and the book updated since it was bookmarked comes first, in red
		assertEquals("同步", actionButton().getText());
		actionButton().performClick();
		// The sync answer arrives asynchronously, so the red date is polled for.
		assertTrue(Screen.waitFor(() -> ((TextView) row(R.id.my_bookmark, 0).findViewById(R.id.my_bookmarkdate)).getCurrentTextColor() == Color.RED));
		assertEquals("1001", ((TextView) row(R.id.my_bookmark, 0).findViewById(R.id.my_bookmarkid)).getText());
		assertEquals("最近閱讀:2026-01-01 最近更新：2026-12-08",
				((TextView) row(R.id.my_bookmark, 0).findViewById(R.id.my_bookmarkdate)).getText());
		assertEquals(Color.GRAY, ((TextView) row(R.id.my_bookmark, 1).findViewById(R.id.my_bookmarkdate)).getCurrentTextColor());
		page(0);
		assertEquals(View.VISIBLE, actionButton().getVisibility());
		page(1);

		// deleting a bookmark deletes it on the server too
		row(R.id.my_bookmark, 1).findViewById(R.id.my_bookmarkdel).performClick();
		// After 1002 (row 1) is deleted, the server's list for reader8 holds only 1001.
		assertTrue(Screen.waitFor(() -> wx.geturl(wx.baseUrl + "/user/appbookmark.aspx?id=reader8").equals("1001|天下第一")));

		// after a login, the server's bookmarks are added here
		db.clearBookmark(context);
		// With local bookmarks cleared and this flag set, a fresh start() makes the page fetch the
		// server's list, and the flag is emptied once that is done.
		wx.saveSetting(context, "LoadBookmark", "1");
		start();
		openMy();
		assertTrue(Screen.waitFor(() -> db.checkBookmark(context, "1001")));
		assertEquals("", wx.getSetting(context, "LoadBookmark"));
		assertEquals(1, count(R.id.my_bookmark));
	}
}
