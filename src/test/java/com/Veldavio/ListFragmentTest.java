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

@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {

	MainFragmentActivity activity;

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
		return grid(page).getAdapter() == null ? 0 : grid(page).getAdapter().getCount();
	}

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
		assertTrue(Screen.waitFor(() -> count(0) == 13));
		assertEquals("明月刀 3篇完本 2026-11-10", name(0, 11));

		// pulling the grid down reloads page 1
		drag(grid(0), 400);
		assertTrue(Screen.waitFor(() -> count(0) == 10));

		// another category tab loads its own list
		((LinearLayout) activity.findViewById(R.id.list_tabs)).getChildAt(2).performClick();
		assertTrue(Screen.waitFor(() -> count(2) == 5));
		assertEquals("星河修真記 3篇更新中 2026-12-06", name(2, 0));
	}
}
