package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {

	MainFragmentActivity activity;

	/**
	 * Each category page has its own grid, tagged gridview_<page>.
	 */
	GridView grid(int page) {
		return (GridView) activity.findViewById(R.id.list_layout).findViewWithTag("gridview_" + page);
	}

	String name(int page, int position) {
		ListAdapter adapter = grid(page).getAdapter();
		View item = adapter.getView(position, null, grid(page));
		return ((TextView) item.findViewById(R.id.name)).getText() + " " + ((TextView) item.findViewById(R.id.ch)).getText()
				+ " " + ((TextView) item.findViewById(R.id.lastupdate)).getText();
	}

	int count(int page) {
		// A grid with no adapter has loaded nothing yet, so its count is 0.
		return grid(page).getAdapter() == null ? 0 : grid(page).getAdapter().getCount();
	}

	/**
	 * A single move straight to dy starting at y 10, near the top, unlike the two-step drag in
	 * ItemActivityTest.
	 */
	void drag(View view, int dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 10 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
	}

	@Test
	public void browsesTheCatalogue() throws Exception {
		Screen.startServer();
		activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();

		// the first category's first page: nine books and the footer, newest first
		assertTrue(Screen.waitFor(() -> count(0) == 10));
		assertEquals("天下第一 15篇更新中 2026-12-08", name(0, 0));

		// the footer appends page 2
		grid(0).getAdapter().getView(9, null, grid(0)).performClick();
		// Page 2 adds three books at positions 9 to 11, and the footer moves to 12: 13 in all.
		assertTrue(Screen.waitFor(() -> count(0) == 13));
		assertEquals("明月刀 3篇完本 2026-11-10", name(0, 11));

		// pulling the grid down reloads page 1
		drag(grid(0), 400);
		// Back to 10: a reload replaces the rows instead of appending them.
		assertTrue(Screen.waitFor(() -> count(0) == 10));

		// another category tab loads its own list
		((LinearLayout) activity.findViewById(R.id.list_tabs)).getChildAt(2).performClick();
		assertTrue(Screen.waitFor(() -> count(2) == 5));
		assertEquals("星河修真記 3篇更新中 2026-12-06", name(2, 0));

		// a reload that ends after the tab changed fills its own grid
		wx.saveHtml(new File(activity.getCacheDir(), "list/wuxia.html").toString(), "1002,青山劍客,5,完本,1002,2026-11-20");
		// The tab changes while tab 2's reload is held, so the reload's rows must land in grid 2
		// and leave grid 3 empty.
		synchronized (server.ContentServer.class) { // the server answers nothing until the block ends
			drag(grid(2), 400);
			((LinearLayout) activity.findViewById(R.id.list_tabs)).getChildAt(3).performClick();
		}
		// Settling after the lock lets the held requests finish before counting.
		Screen.settle(activity);
		assertEquals(0, count(3));
		assertEquals(5, count(2));
	}

	@Test
	public void aChosenCategoryTakesTheLastTabAndShortRowsDoNotFail() throws Exception {
		activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("0");
		TextView category = new TextView(activity);
		category.setTag(7);
		category.setText("言情");
		fragment.showCat(category);
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.list_tabs);
		// The chosen category becomes the last tab and the current page.
		assertEquals("言情", ((TextView) tabs.getChildAt(tabs.getChildCount() - 1)).getText());
		assertEquals(tabs.getChildCount() - 1, fragment.currentpage);

		// The row has five fields, without the date the six-field rows carry; building its view
		// must not throw.
		fragment.new LoaderAdapter(activity, grid(0), new String[] { "1001,天下第一,15,更新中,1001" }).getView(0, null, grid(0));
	}
}
