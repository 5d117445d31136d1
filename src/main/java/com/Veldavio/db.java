/*
 * Static helpers keep reading history, bookmarks and download records in a private SQLite
 * database, book.db. Each method opens its own connection, waits while the current thread holds
 * the database lock, and mostly creates its table if missing. It then runs one query or change and
 * closes the connection, so calls share no state beyond the file itself. The clear and reset
 * methods drop tables, and later calls that run a CREATE TABLE IF NOT EXISTS statement rebuild
 * them empty. Readers turn rows into comma-joined strings, maps or numbers.
 */
package com.Veldavio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class db {
	/**
	 * addHistory keeps one row per itemid and chapterid pair. A chapterid of 0 is a row not tied
	 * to a chapter, and getHistory and getLastVisitCh treat it that way. adddate is stored as
	 * local "date time" text, and readers split it on the space.
	 */
	private static String createhistory="CREATE TABLE IF NOT EXISTS History "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "itemid INTEGER,"
				+ "itemname VarChar,"
				+ " chapterid INTEGER,"
				+ "chaptername VarChar,"
				+ "progress INTEGER,"
				+ "adddate DATETIME )";
		
	/**
	 * count and total hold download progress, and status holds an integer code. addDownload starts
	 * all three at 0, and saveDownload changes them later.
	 */
	private static String createdownload="CREATE TABLE IF NOT EXISTS Download "
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "itemid INTEGER,"
			+ "itemname VarChar,"
			+ "count INTEGER,"
			+ "total INTEGER,"
			+ "status INTEGER,"
			+ "adddate DATETIME )";
	/**
	 * addBookmark keeps one row per itemid, replacing any earlier row so that id and adddate
	 * reflect the latest add.
	 */
	private static String createbookmark="CREATE TABLE IF NOT EXISTS Bookmark "
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "itemid INTEGER,"
			+ "itemname VarChar,"
			+ "adddate DATETIME )";
	
	/**
	 * Drops all three tables. SQLite table names ignore case, so "history" matches History. Any
	 * later method that creates its table starts from an empty one.
	 */
	public static void resetTable(Context c){
		SQLiteDatabase dba=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,   null);
		  // Polls every 100 ms while this thread already holds the database lock. An interrupted
		  // sleep is printed and the loop goes on.
		  while(dba.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		dba.execSQL("Drop table IF  EXISTS history");
		dba.execSQL("Drop table IF  EXISTS bookmark");
		dba.execSQL("Drop table IF  EXISTS download");
		dba.close();
	}
	
	/**
	 * Drops the table rather than deleting rows. The next method that runs createbookmark
	 * recreates it empty.
	 */
	public static void clearBookmark(Context c){
		SQLiteDatabase dba=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,   null);
		  while(dba.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		dba.execSQL("Drop table IF  EXISTS bookmark");
		dba.close();
	}
	
	public static void clearHistory(Context c){
		SQLiteDatabase dba=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,   null);
		  while(dba.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		dba.execSQL("Drop table IF  EXISTS history");
		dba.close();
	}
	
	public static void clearDownload(Context c){
		SQLiteDatabase dba=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,   null);
		  while(dba.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		// Creating the table first keeps the update and delete from failing on a fresh database.
		dba.execSQL(createdownload);
		// Status 3 rows are first relabelled 8. Then only status-8 rows added before local
		// midnight today are deleted. For example, a status-3 row added yesterday is removed,
		// while one added today stays as status 8.
		dba.execSQL("update download set status=8 where status=3");
		dba.delete("download", "status=8 and adddate<datetime('now', 'localtime', 'start of day')", null);
		dba.close();
	}	
	
	public static void clearQueue(Context c){
		SQLiteDatabase dba=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,   null);
		  while(dba.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		dba.execSQL(createdownload);
		// Keeps only rows whose status is 3 or 8 and deletes every other row.
		dba.delete("download", "status<>3 and status<>8", null);
		dba.close();
	}	
	
	public static boolean checkBookmark(Context c,String itemid){
		// Keeps only the text after the first '>' when '>' is past index 0. For example, "a>123"
		// becomes "123", while ">123" is unchanged because indexOf returns 0. addBookmark and
		// getBookmarks apply the same rule, so stored and looked-up ids match.
		if (itemid.indexOf(">")>0){
			itemid=itemid.substring(itemid.indexOf(">")+1);
		}
		
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		  while(db.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		db.execSQL(createbookmark);
		Cursor cur=db.rawQuery("SELECT id FROM Bookmark where itemid=?",new String[] {itemid});
		// True when at least one Bookmark row has this itemid.
		boolean isfaved= (cur.getCount() <= 0 ? false : true);
		cur.close();
		db.close();
		return isfaved;
	}
	
	/**
	 * Returns up to 50 bookmarked itemids, newest adddate first, joined with commas. It returns an
	 * empty string when there are none.
	 */
	public static String getBookmarks(Context c){
		String rel="";
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		db.execSQL(createbookmark);
		Cursor cur=db.rawQuery("SELECT itemid FROM bookmark order by adddate desc limit 50",new String[] {});
		while (cur.moveToNext()){
			String itemid=cur.getString(cur.getColumnIndex("itemid"));
			if (itemid.indexOf(">")>0){
				itemid=itemid.substring(itemid.indexOf(">")+1);
			}
			// A comma goes only before the second and later ids, giving for example "12,7,3".
			if (rel.isEmpty()){
				
			}else{
				rel+=",";
			}
			rel+=itemid ;
		}
		cur.close();
		db.close();

		return rel;
	}	
	
	public static void updateBookmark(Context c,String itemid,String itemname){
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		  while(db.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		db.execSQL(createbookmark);
		// Changes only an existing row and inserts nothing when the itemid is absent. The new
		// adddate moves the item forward in getBookmarks, which sorts by date, but not in
		// getBookmark, which sorts by id.
		db.execSQL("update Bookmark set itemname=?,adddate=datetime('now', 'localtime') where itemid=?",
				new Object[] { itemname, itemid });
		db.close();
		
	}
	
	/**
	 * Returns the status of the last matching row the cursor yields, or -1 when the item has no
	 * Download row.
	 */
	public static int checkDownload(Context c,String itemid){
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		db.execSQL(createdownload);
		Cursor cur=db.rawQuery("SELECT status FROM Download where itemid=? ",new String[] {itemid});
		int rel=-1;
		while (cur.moveToNext()){
			
			rel=cur.getInt(cur.getColumnIndex("status"));
		}
		
		cur.close();
		db.close();
		return rel;
	}
	
	public static int getDownloading(Context c,String itemid){
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		db.execSQL(createdownload);
		// count(*) always yields exactly one row, so the loop overwrites the initial 0 once. The
		// given itemid is left out of the count.
		Cursor cur=db.rawQuery("SELECT count(*) as count FROM Download where (status=0 or status=2) and itemid<>?",new String[] {itemid});
		int rel=0;
		while (cur.moveToNext()){
			
			rel=cur.getInt(cur.getColumnIndex("count"));
		}
		
		cur.close();
		db.close();
		return rel;
	}
	
	public static int getDownloaded(Context c,String itemid){
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		db.execSQL(createdownload);
		// Counts rows with any positive status, leaving out the given itemid.
		Cursor cur=db.rawQuery("SELECT count(*) as count FROM Download where status>0 and itemid<>?",new String[] {itemid});
		int rel=0;
		while (cur.moveToNext()){
			
			rel=cur.getInt(cur.getColumnIndex("count"));
		}
		
		cur.close();
		db.close();
		return rel;
	}
	
	/**
	 * Applies the same '>' stripping as checkBookmark before storing.
	 */
	public static void addBookmark(Context c,String itemid,String itemname){
		if (itemid.indexOf(">")>0){
			itemid=itemid.substring(itemid.indexOf(">")+1);
		}
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		while(db.isDbLockedByCurrentThread()) {
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
	    }
		db.execSQL(createbookmark);
		// Deleting before inserting keeps one row per itemid. The new row gets the highest id and
		// the current date, which puts it first in both bookmark listings.
		db.delete("Bookmark", "itemid=?", new String[] {itemid});
		// Values follow the column order: id (NULL lets AUTOINCREMENT assign it), itemid,
		// itemname, adddate.
		db.execSQL(
				"INSERT INTO Bookmark VALUES (NULL, ?,?,datetime('now', 'localtime'))",
				new Object[] { itemid, itemname });
		db.close();
		
	}
	
	public static void delBookmark(Context c,String itemid){
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		  while(db.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		db.delete("Bookmark", "itemid=?", new String[] {itemid});
		
		db.close();
	}
	
	public static void addDownload(Context c,String itemid,String itemname){
		
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		while(db.isDbLockedByCurrentThread()) {
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
	    }
		db.execSQL(createdownload);
		// Replaces any earlier record, so a re-added item restarts with count, total and status
		// all 0.
		db.delete("Download", "itemid=?", new String[] {itemid});
		db.execSQL(
				"INSERT INTO Download VALUES (NULL, ?,?,0,0,0,datetime('now', 'localtime'))",
				new Object[] { itemid, itemname });
		
		db.close();
	}
	
	public static void saveDownload(Context c,String itemid,int count,int total,int status){
		
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		while(db.isDbLockedByCurrentThread()) {
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
	    }
		db.execSQL(createdownload);
	    ContentValues cv = new ContentValues(); // 实例化ContentValues

	    // A negative count or total leaves the stored value unchanged, while status is always
	    // written. For example, saveDownload(c, "5", -1, 40, 2) sets total to 40 and status to 2
	    // but keeps count. When no row has the itemid, nothing changes.
	    if (count>=0){
	    	cv.put("count", count);
	    }
	    if (total>=0){
	    	cv.put("total", total);
	    }
	    cv.put("status", status); // 添加要更改的字段及内容

	    db.update("Download", cv, "itemid=?", new String[] {itemid});
		db.close();
	}
	
	public static void delDownload(Context c,String itemid){
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		while(db.isDbLockedByCurrentThread()) {
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
	    }
		db.delete("Download", "itemid=?", new String[] {itemid});
		
		db.close();
	}
	
	public static void addHistory(Context c, String itemid, String itemname,
			String chapterid, String chaptername, int Progress){
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		while(db.isDbLockedByCurrentThread()) {
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
	    }
		db.execSQL(createhistory);
		// Removing the old pair first means a revisited chapter gets a new, higher id. getHistory
		// and getLastVisitCh rely on that id for recency.
		db.delete("history", "itemid=? and chapterid=?", new String[] {itemid,chapterid});
		db.execSQL(
				"INSERT INTO History VALUES (NULL, ?, ?, ?,?,?,datetime('now', 'localtime'))",
				new Object[] { itemid, itemname, chapterid, chaptername, Progress });
		
		db.close();
	}

	/**
	 * Collects every chapterid recorded for the item, each followed by a comma, after a leading
	 * comma. This gives ",3,7," or just "," when there are none. The surrounding commas let a
	 * search for ",7," match whole ids only.
	 */
	public static String getHistorys(Context c,String itemid){
		String rel=",";
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		  while(db.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		db.execSQL(createhistory);
		Cursor cur=db.rawQuery("SELECT * FROM History where itemid=?",new String[] {itemid});
		while (cur.moveToNext()){
			
			rel=rel	+cur.getString(cur.getColumnIndex("chapterid"))+",";
		}
		cur.close();
		db.close();
		return rel;
		
	}
	
	public static List<Map<String, ?>> getHistory(Context c){
		List<Map<String, ?>> rel=new ArrayList<Map<String, ?>>();
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		  while(db.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		db.execSQL(createhistory);
		// For each itemid, the query picks the highest id among rows with chapterid > 0. If the
		// item has no such rows, it picks among its chapter-0 rows. For example, item 9 with rows
		// id 4 (chapter 0), id 6 (chapter 12) and id 8 (chapter 0) yields id 6. The newest 50
		// picks by id are returned.
		Cursor cur=db.rawQuery("SELECT * FROM History where id in (SELECT max(id) FROM History where chapterid>0 or itemid not in (SELECT itemid FROM History where chapterid>0) group by itemid) order by id desc limit 50",null);
		
		while (cur.moveToNext()){
			Map<String, Object> map = new HashMap<String, Object>();
			
			String itemname=cur.getString(cur.getColumnIndex("itemname"));
			String chaptername=cur.getString(cur.getColumnIndex("chaptername"));
			// When wx.isGB(c) is true, both names pass through wx.f2j before trimming.
			if ( wx.isGB(c)==true){
				itemname=wx.f2j(itemname);
				chaptername=wx.f2j(chaptername);
				
			}
			// Display names are cut to their first 12 characters, after any conversion.
			if (itemname.length()>12){
				itemname=itemname.substring(0,12);
			}
			map.put("itemid", cur.getString(cur.getColumnIndex("itemid")));
			map.put("itemname", itemname);
			int ch=cur.getInt(cur.getColumnIndex("chapterid"));
			// A chapterid of 0 becomes an empty string in the map.
			if (ch==0){
				map.put("chapterid","");
			}else{
				map.put("chapterid",ch+"");
			}
			map.put("chaptername", chaptername);
			
			// Keeps the text before the first space, which is the day part of the stored local
			// datetime.
			map.put("date", cur.getString(cur.getColumnIndex("adddate")).split(" ")[0]);
			rel.add(map) ;
		}
		cur.close();
		db.close();
		return rel;
		
	}
	
	public static List<Map<String, ?>> getBookmark(Context c){
		List<Map<String, ?>> rel=new ArrayList<Map<String, ?>>();
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		  while(db.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		db.execSQL(createbookmark);
		// Grouping by itemid collapses any duplicate rows. The newest 50 are listed by id, so
		// updateBookmark's date change does not reorder them.
		Cursor cur=db.rawQuery("SELECT * FROM Bookmark group by itemid order by id desc limit 50",null);
		
		while (cur.moveToNext()){
			Map<String, Object> map = new HashMap<String, Object>();
			
			String itemname=cur.getString(cur.getColumnIndex("itemname"));
			if ( wx.isGB(c)==true){
				itemname=wx.f2j(itemname);
			}
			if (itemname.length()>12){
				itemname=itemname.substring(0,12);
			}
			
			map.put("itemid", cur.getString(cur.getColumnIndex("itemid")));
			map.put("itemname", itemname);
			
			map.put("date", cur.getString(cur.getColumnIndex("adddate")).split(" ")[0]);
			rel.add(map) ;
		}
		cur.close();
		db.close();
		return rel;
		
	}
	
	
	public static List<Map<String, ?>> getDownload(Context c){
		List<Map<String, ?>> rel=new ArrayList<Map<String, ?>>();
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		  while(db.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		db.execSQL(createdownload);
		Cursor cur=db.rawQuery("SELECT * FROM Download order by id desc limit 50",null);
		
		while (cur.moveToNext()){
			Map<String, Object> map = new HashMap<String, Object>();
			
			String itemname=cur.getString(cur.getColumnIndex("itemname"));
			if ( wx.isGB(c)==true){
				itemname=wx.f2j(itemname);
			}
			if (itemname.length()>12){
				itemname=itemname.substring(0,12);
			}
			
			map.put("itemid", cur.getString(cur.getColumnIndex("itemid")));
			map.put("itemname", itemname);
			int count=cur.getInt(cur.getColumnIndex("count"));
			int total=cur.getInt(cur.getColumnIndex("total"));
			int status=cur.getInt(cur.getColumnIndex("status"));
			// The label joins count and total. For example, count 12 and total 40 give
			// "已下载12/40篇".
			map.put("status", "已下载"+count+"/"+total+"篇");
			map.put("date", cur.getString(cur.getColumnIndex("adddate")).split(" ")[0]);
			rel.add(map) ;
		}
		cur.close();
		db.close();
		return rel;
		
	}
	
	public static int  getLastVisitCh(Context c,String itemid){
		String rel="";
		SQLiteDatabase db=c.openOrCreateDatabase("book.db", Context.MODE_PRIVATE,    null);
		  while(db.isDbLockedByCurrentThread()) {
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        }
		    }
		db.execSQL(createhistory);
		
		// Returns the chapter of the most recent history row for the item with chapterid > 0. The
		// empty start value and any non-numeric text fall to the catch, which leaves 0.
		Cursor cur=db.rawQuery("SELECT chapterid FROM History where itemid=? and chapterid>0 order by id desc "+" Limit 1",new String[] {itemid});
		
		while (cur.moveToNext()){
			
			rel=cur.getString(cur.getColumnIndex("chapterid"));
		}
		cur.close();
		db.close();
		int n=0;
		try {
			n=Integer.parseInt(rel);
		}catch(Exception e){
			// no visited chapter: keep 0
		}
		return n;
		
	}
}
