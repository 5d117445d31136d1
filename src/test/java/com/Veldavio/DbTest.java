/*
 * Exercises the db helpers for reading history, bookmarks and the offline download queue against
 * the Robolectric application context. Each test writes rows and then checks the values the
 * helpers are expected to return. The traced counts in the comments come only from the rows each
 * test writes itself.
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

@RunWith(RobolectricTestRunner.class)
public class DbTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void historyKeepsOneRowAChapterAndTheLastChapterRead() {
		// Chapter id 0 with a blank name is the row for opening the book itself; in the list its
		// chapterid comes back empty, as the assert for 1002 shows.
		db.addHistory(context, "1001", "天下第一", "0", " ", 0);
		db.addHistory(context, "1001", "天下第一", "3", "第三章", 0);
		db.addHistory(context, "1001", "天下第一", "2", "第二章", 0);
		db.addHistory(context, "1001", "天下第一", "3", "第三章", 0);
		db.addHistory(context, "1002", "青山劍客", "0", " ", 0);
		// The second add of chapter 3 adds no new id: the ids come back once each, in ascending
		// order here and wrapped in commas.
		assertEquals(",0,2,3,", db.getHistorys(context, "1001"));
		// The last chapter is 3 even though 2 was added between the two adds of 3, so the repeated
		// visit counts as the latest; book 1002, with only chapter 0, gives 0.
		assertEquals(3, db.getLastVisitCh(context, "1001"));
		assertEquals(0, db.getLastVisitCh(context, "1002"));
		assertEquals(2, db.getHistory(context).size());
		// a book's row in the list names the chapter read last, also after the book is opened again
		db.addHistory(context, "1001", "天下第一", "0", " ", 0);
		// Opening 1001 again must not lose its last chapter: its row still names 3, and 1002 is
		// now expected first in the list.
		assertEquals("1002", db.getHistory(context).get(0).get("itemid"));
		assertEquals("", db.getHistory(context).get(0).get("chapterid"));
		assertEquals("3", db.getHistory(context).get(1).get("chapterid"));
		db.clearHistory(context);
		assertEquals(0, db.getHistory(context).size());
	}

	@Test
	public void bookmarksAreOneABookAndNamedByTheirLastVisit() {
		// Two adds for 1001 leave one bookmark, so with 1002 the list holds 2.
		db.addBookmark(context, "1001", "天下");
		db.addBookmark(context, "1001", "天下第一");
		db.addBookmark(context, "1002", "青山劍客");
		assertEquals(2, db.getBookmark(context).size());
		// The id with a leading <b> is expected to match book 1001.
		assertTrue(db.checkBookmark(context, "<b>1001"));
		db.updateBookmark(context, "1002", "青山劍客全集");
		assertTrue(db.getBookmark(context).toString().contains("青山劍客全集"));
		db.delBookmark(context, "1001");
		assertFalse(db.checkBookmark(context, "1001"));
		// After the delete, getBookmarks is expected to give just the remaining id.
		assertEquals("1002", db.getBookmarks(context));
		db.addBookmark(context, "<b>1004", "夜雨");
		assertTrue(db.checkBookmark(context, "<b>1004"));
	}

	@Test
	public void downloadsCountOtherBooksAndClearTheQueue() {
		// -1 means the book has no download row.
		assertEquals(-1, db.checkDownload(context, "1001"));
		db.addDownload(context, "1001", "天下第一");
		db.addDownload(context, "1002", "青山劍客");
		db.addDownload(context, "1003", "星河修真記");
		db.saveDownload(context, "1002", 2, 5, 2);
		db.saveDownload(context, "1003", 3, 3, 1);
		// The -1 counts are expected to change only the state: 1003 then reports state 3, and the
		// list still shows a 3/3 status.
		db.saveDownload(context, "1003", -1, -1, 3);
		// 1001 was added but never saved, so it sits in state 0.
		assertEquals(0, db.checkDownload(context, "1001"));
		assertEquals("已下载3/3篇", db.getDownload(context).get(0).get("status"));
		// For 1001 the other books are 1002 (state 2) and 1003 (state 3), giving 1 downloading and
		// 2 downloaded; for 1003 the others are 1001 (state 0) and 1002 (state 2), giving 2
		// downloading.
		assertEquals(1, db.getDownloading(context, "1001"));
		assertEquals(2, db.getDownloading(context, "1003"));
		assertEquals(2, db.getDownloaded(context, "1001"));
		assertEquals(1, db.getDownloaded(context, "1002"));

		// the queue is cleared of all but the paused
		db.clearQueue(context);
		// Only 1003 remains after the clear, and it keeps its state 3.
		assertEquals(1, db.getDownload(context).size());
		assertEquals(3, db.checkDownload(context, "1003"));
		db.delDownload(context, "1003");
		assertEquals(-1, db.checkDownload(context, "1003"));
	}
}
