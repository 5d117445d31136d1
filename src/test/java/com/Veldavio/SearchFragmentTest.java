/*
 * Exercises the search tab against the local content server: the keyword grid loaded on opening,
 * the list that typing fills, the results of submitted queries, the toast when nothing matches,
 * and opening a result. names() renders every adapter row afresh and joins one TextView's text per
 * row. That lets waitFor poll the grid's contents while the looper runs the fragment's work.
 */
package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

	static String names(GridView grid, int id) {
		StringBuilder sb = new StringBuilder();
		// A grid with no adapter yet gives "", so waitFor keeps polling rather than throwing.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			sb.append(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(id)).getText()).append(" ");
		}
		return sb.toString().trim();
	}

	@Test
	public void searchesTheCatalogue() throws Exception {
		Screen.startServer();
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		main.findViewById(R.id.tab2).performClick();
		assertTrue(Screen.waitFor(() -> main.findViewById(R.id.keyword_result) != null));
		GridView keywords = (GridView) main.findViewById(R.id.keyword_result);
		GridView results = (GridView) main.findViewById(R.id.search_result);
		SearchView search = (SearchView) main.findViewById(R.id.search_view);

		// the keyword cloud
		assertTrue(Screen.waitFor(() -> keywords.getAdapter() != null));
		// Twelve keywords come from the server's list, with its first two in this order.
		assertEquals(12, keywords.getAdapter().getCount());
		assertTrue(names(keywords, R.id.keywordname).startsWith("天下第一 青山劍客"));

		// typing lists the names that begin with the text, sent and read as GB2312
		search.setQuery("天", false);
		assertTrue(Screen.waitFor(() -> names(results, R.id.name).equals("天下第一 天空之城")));
		assertEquals(View.GONE, keywords.getVisibility());

		// submitting lists the names that hold it
		search.setQuery("山", true);
		assertTrue(Screen.waitFor(() -> names(results, R.id.name).equals("青山劍客 山海異聞錄")));

		// no match
		search.setQuery("火星", true);
		assertTrue(Screen.waitFor(() -> "找不到相關的書".equals(ShadowToast.getTextOfLatestToast())));

		// a result opens the book
		search.setQuery("明月", true);
		assertTrue(Screen.waitFor(() -> names(results, R.id.name).equals("明月刀")));
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		assertEquals("1009", Screen.next(main, ItemActivity.class).get().itemid);

		// a row without its date does not fail the grid
		SearchFragment fragment = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag("1");
		// The row has five fields where the server's rows carry a sixth, the date; the check
		// passes as long as building its view does not throw.
		fragment.new Adapter(main, results, new String[] { "1001,天下第一,15,更新中,1001" }).getView(0, null, results);
	}
}
