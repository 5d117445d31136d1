/*
 * Shows a paged screen of four lists (history at index 0, bookmarks at 1, downloads at 2, and a
 * fourth page cleared through db.clearQueue) inside the horizontal scroller hs, with a tab strip
 * and one action-bar button. The shared field currentpage ties them together: tab clicks, swipe
 * snapping and the scroll listener all set it, and refreshView, clearClick and setBt act on it.
 * Work that blocks or runs on timers (server requests, the one-second tick, the delayed page
 * check) posts numbered messages to handler, which runs the list and view updates on the thread
 * that owns it. Bookmark rows are reordered and coloured using the server update string kept in
 * newupdate.
 */
package com.Veldavio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MyFragment extends Fragment {
	/**
	 * Tab labels; each entry is split on a space and its second token is shown, so every entry
	 * needs at least one space.
	 */
	String[] menus = new String[0];
	/**
	 * False while a snap or page move is pending; the scroll listener only recomputes the page
	 * while it is false, and tab clicks only smooth-scroll while it is true.
	 */
	boolean smoothscroll = true;
	boolean refresh = false;
	/**
	 * Set once a sync is started; makes setBt hide the button on the bookmark page and
	 * reloadBookmark show a toast.
	 */
	boolean synced = false;
	Context context;
	/**
	 * Ticker that drives refreshes through message 2; null means stopped, and startTimer only
	 * creates one when it is null.
	 */
	Timer timer;
	List<Map<String, ?>> list;
	ServiceConnection serviceconn;
	ImgLoader imgLoader = new ImgLoader();
	String history;
	HScroll hs;
	/**
	 * scrollWidth and screenWidth both come from widthPixels, so they hold the same value; page n
	 * starts at scroll offset n times that width.
	 */
	int screenWidth, screenHeight, scrollWidth;
	/**
	 * Index of the shown page, which is also the index of the matching tab child and scroller
	 * page.
	 */
	int currentpage = 0;
	View parentView;
	GestureDetector gestureDetector = null;
	/**
	 * Position of the last ACTION_DOWN on the scroller or any list; fling and release snapping
	 * compare against it to pick a direction.
	 */
	float touchx,touchy;
	float density;
	int fan = 0;
	/**
	 * Last non-empty server update string, parsed by getNewDate as "itemid=date" entries separated
	 * by "|".
	 */
	String newupdate = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		parentView = inflater.inflate(R.layout.fragment_my, container, false);
		// The display metrics, menus and hs must be set before the init calls below, which read
		// them.
		context = parentView.getContext();
		menus = getResources().getStringArray(R.array.mymenu);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		hs = (HScroll) parentView.findViewById(R.id.my_scroll);

		// initActionBar calls setBt, initScroll sizes the pages that initTabs later scrolls
		// between, and initView fills the lists.
		initActionBar();
		initScroll();
		initTabs();
		initView();

		return parentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the tick so no refresh messages arrive while paused; nulling it lets startTimer in
		// onResume create a new one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The lists are reloaded because items may have been added or removed while another screen
		// was shown; scrollToSelectTab then restores the page from the selected tab.
		initHistory();
		initDownload();
		initBookmark();
		startTimer();
		scrollToSelectTab();
	}

	/**
	 * Sets up the custom action-bar view; its single button syncs bookmarks on page 1 and clears
	 * the current list on the other pages.
	 */
	private void initActionBar() {
		AppCompatActivity mAct = (AppCompatActivity) getActivity();
		ActionBar actionBar = mAct.getSupportActionBar();
		// Without a support action bar nothing here is configured.
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		final View customNav = actionBar.getCustomView();

		TextView title = (TextView) customNav
				.findViewById(R.id.actionbar_title);
		title.setText(R.string.tab3);

		final Button bt = (Button) customNav.findViewById(R.id.actionbar_bt);
		bt.setVisibility(View.VISIBLE);
		String text = getResources().getString(R.string.clear);
		bt.setText(text);
		bt.setTag("clear");
		// setBt replaces the text set just above with the label for currentpage.
		setBt(currentpage);
		bt.setTextColor(Color.WHITE);

		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// On the bookmark page a user who is not logged in is sent to the login screen;
				// otherwise an update request starts and the button is hidden and disabled until
				// setBt runs again.
				if (currentpage == 1) {					
					if (!wx.checkLogin(context)) {
						Intent intent = new Intent(context, LoginRegActivity.class);
						startActivity(intent);			
					}else{
						updateBookmark();
						synced=true;
						v.setVisibility(View.INVISIBLE);
						v.setEnabled(false);
					}
				} else {
					// Other pages ask for confirmation first, titled with the second token of the
					// page's menu label; only OK runs clearClick.
					AlertDialog alertDialog = new AlertDialog.Builder(v
							.getContext())
							.setTitle(menus[currentpage].split(" ")[1])
							.setMessage(R.string.confirmdel)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											clearClick();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		});

	}

	/**
	 * Asks for confirmation, then removes the download row and the item's cached text files before
	 * reloading the visible list.
	 */
	public void delDownload(final String itemid){
    	Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(R.string.deldwonloadtitle);
    	builder.setMessage(R.string.deldownloadtext);
    	builder.setPositiveButton(R.string.delete,
    	     new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface dialog,int i) {
    	     	 db.delDownload(context,itemid);
    	     	// The files sit under fifteen numbered subfolders, texts/1 through texts/15, each
    	     	// named by the item id.
    	     	for(int m=1;m<=15;m++){  // delete the cached text files of this item
    	     		String file = context.getCacheDir() + "/texts/" +m+"/"+ itemid;
    	        	wx.delFile(file);
    	        }
    	     	refreshView();
    	      }
    	  });
    	builder.setNegativeButton(R.string.cancel,
      	     new DialogInterface.OnClickListener() {
      	      public void onClick(DialogInterface dialog,int i) {
    	      }
    	  });
		builder.create();
    	builder.show();
	}
	
	/**
	 * Reloads the list for currentpage; page 3 has no list reloaded here, and page 0 or any other
	 * value reloads history.
	 */
	public void refreshView() {
		if(currentpage==3) return;
		if (currentpage == 2) {
			initDownload();
		} else if (currentpage == 1) {
			initBookmark();
		} else {
			initHistory();
		}
	}

	/**
	 * Page 1 has no case because its button syncs instead of clearing; the refresh still runs.
	 */
	public void clearClick() {
		if (currentpage == 0) {
			db.clearHistory(context);
		} else if (currentpage == 2) {
			db.clearDownload(context);
		} else if (currentpage == 3) {
			db.clearQueue(context);
		}
		refreshView();
	}

	/**
	 * Removes the bookmark locally first, then, only for a logged-in user (non-empty id), tells
	 * the server on a background thread and ignores the reply; the list refreshes without waiting
	 * for it.
	 */
	public void delBookmark(String itemid) {
		db.delBookmark(context, itemid);
		final String userid = wx.getUserID(context);
		final String url = wx.baseUrl + "/user/appbookmark.aspx?id=" + userid
				+ "&dels=" + itemid;
		if (!userid.isEmpty()) {
			new Thread() {
				@Override
				public void run() {
					wx.geturl(url);
				}
			}.start();
		}

		refreshView();
	}
	
	/**
	 * Resets size, enabled state and visibility on each call, which undoes the hiding done by a
	 * sync click, then picks the label for the page given.
	 */
	public void setBt(int current){
		AppCompatActivity mAct = (AppCompatActivity) getActivity();
		ActionBar actionBar = mAct.getSupportActionBar();		
		final View customNav = actionBar.getCustomView();	
		final Button bt = (Button) customNav.findViewById(R.id.actionbar_bt);
		bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		bt.setEnabled(true);
		bt.setVisibility(View.VISIBLE);
		// Bookmark page: logged in and synced hides the button, logged in and not synced offers
		// sync, not logged in shows a login prompt at a smaller 10dip size.
		if(current==1){
			if(wx.checkLogin(context)){
				if(synced){
					bt.setText(R.string.synced);		
					bt.setVisibility(View.INVISIBLE);
				}else bt.setText(R.string.sync);
			}else{
				bt.setText(R.string.loginsync);
				bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
			}
		}else{
			bt.setText(R.string.clear);
		}		
	}

	/**
	 * Tab selection follows currentpage while the button text follows the argument; smoothscroll
	 * is cleared so the scroll listener recomputes the page at the next boundary.
	 */
	public void moveTab(int current) {
		smoothscroll = false;
		LinearLayout tabs = (LinearLayout) parentView
				.findViewById(R.id.my_tabs);
		setBt(current);
		for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			if (currentpage == i) {
				tab.setSelected(true);
			} else
				tab.setSelected(false);
		}
	}

	/**
	 * Takes the last selected tab as the current page, then scrolls there 100 ms later on hs's
	 * queue; e.g. page 2 on a 1080 px screen scrolls to 2160.
	 */
	public void scrollToSelectTab() {
		LinearLayout tabs = (LinearLayout) parentView
				.findViewById(R.id.my_tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			if (tab.isSelected()) {
				currentpage = i;
			}
		}
		hs.postDelayed(new Runnable() {
			public void run() {
				hs.scrollTo(screenWidth * currentpage, 0);
			}
		}, 100);
	}

	/**
	 * With -1 the page is worked out 500 ms later from the scroll offset on a timer thread and
	 * sent back as message 5, which calls this again with a real index on the handler's thread.
	 */
	private void scrollPage(int page) {
		if (page == -1) {
			new Timer().schedule(new TimerTask() {
				public void run() {
					Message msg = new Message();
					msg.what = 5;
					// Integer division floors the offset, e.g. scrollX 1700 with width 1080 gives
					// page 1.
					msg.obj = hs.getScrollX() / scrollWidth;
					handler.sendMessage(msg);
				}
			}, 500);
		} else {
			hs.scrollTo(screenWidth * page, 0);
			moveTab(page);
		}
	}

	/**
	 * Each page child is widened to one screen, so scroll offset divided by the width gives the
	 * page index.
	 */
	private void initScroll() {
		scrollWidth = getResources().getDisplayMetrics().widthPixels;

		gestureDetector = new GestureDetector(context,
				new HsGestureDetector());
		LinearLayout parent = (LinearLayout) hs.getChildAt(0);

		for (int i = 0; i < parent.getChildCount(); i++) {
			LinearLayout v = (LinearLayout) parent.getChildAt(i);
			LayoutParams vp = v.getLayoutParams();
			vp.width = scrollWidth;
			v.setLayoutParams(vp);
		}

		hs.setScrollViewListener(new HScroll.HScrollViewListener() {
			public void onScrollChanged(HScroll view, int left, int top,
					int oldLeft, int oldTop) {
				// A position within 5 px past a page start counts as landed; e.g. left 2162 with
				// width 1080 gives remainder 2 and page 2.
				if (left % scrollWidth < 5 && !smoothscroll) {
					currentpage = left / screenWidth;
					moveTab(currentpage);
					// Must follow moveTab, which clears the flag; in the other order the flag
					// would stay false.
					smoothscroll = true;
				}
			}
		});

		hs.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchx = event.getX();
					touchy = event.getY();
				}

				// A fling consumed by the detector has already snapped the scroller, so the
				// release snapping below is skipped.
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}

				// On release without a fling, a leftward drag moves forward if more than a quarter
				// page past the boundary, else back; e.g. width 1080, scrollX 2400 leaves offset
				// 240, which is at most 270, so it scrolls back 240 to 2160, while offset 300
				// scrolls forward 780 to 3240.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() < touchx) {
						if (hs.getScrollX() % scrollWidth > scrollWidth / 4) {
							smoothscroll = false;
							hs.smoothScrollBy(
									scrollWidth - hs.getScrollX()
											% scrollWidth, 0);
						} else
							hs.smoothScrollBy(-hs.getScrollX() % scrollWidth,
									0);
					} else {
						// A rightward drag goes back to the page start if more than a quarter page
						// remains to the next boundary; e.g. offset 900 leaves 180, so it scrolls
						// forward 180 instead.
						if (scrollWidth - hs.getScrollX() % scrollWidth > scrollWidth / 4) {
							smoothscroll = false;
							hs.smoothScrollBy(
									-hs.getScrollX() % scrollWidth, 0);
						} else
							hs.smoothScrollBy(
									(scrollWidth - hs.getScrollX()
											% scrollWidth), 0);
					}
					return true;
				}
				// Returning false for other events lets the scroller's own touch handling drag the
				// pages.
				return false;
			}
		});
	}

	/**
	 * Chooses the fling direction from the stored down position and the end point rather than the
	 * velocity: a rightward finger returns to the current page start, a leftward one advances to
	 * the next boundary.
	 */
	class HsGestureDetector extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			final float x1 = touchx;
			final float x2 = e2.getX();

			Log.i("comic", "x1:" + x1 + " x2:" + x2);
			if (x1 < x2) {
				smoothscroll = false;
				hs.smoothScrollBy(-hs.getScrollX() % screenWidth, 0);
			} else {
				smoothscroll = false;
				hs.smoothScrollBy(scrollWidth
						- hs.getScrollX() % screenWidth, 0);
			}
			return true;
		}

	}

	/**
	 * Handles the message 4 result; an empty reply leaves the list and newupdate unchanged.
	 */
	private void reloadBookmark(String update) {
		if (!update.isEmpty()) {
			if(synced){
				Toast toast = Toast.makeText(context,getResources().getString(R.string.synced), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.RIGHT | Gravity.TOP,0, (int) (5 * density));
				toast.show();
			}
			// Stored so getNewDate and the adapter's row colouring use it from now on.
			newupdate = update;
			Log.i("book", update);

			ListView lv = (ListView) parentView.findViewById(R.id.my_bookmark);
			List<Map<String, ?>> items = db.getBookmark(context);
			List<Map<String, ?>> temp = new ArrayList<Map<String, ?>>();
			for (int i = 0; i < items.size(); i++) {
				Map<String, ?> item = items.get(i);
				String newdate = getNewDate(item.get("itemid").toString(),
						item.get("date").toString());
				if (!newdate.isEmpty()) {
					// Updated items are moved to the front in reverse order; e.g. A, B, C with A
					// and C updated gives C, A, B.
					temp.add(0, item);
				} else {
					temp.add(item);
				}
			}
			if (lv.getAdapter() != null) {
				LoaderAdapter m = (LoaderAdapter) lv.getAdapter();
				// list and mCount are set together because getCount returns mCount.
				m.list = temp;
				m.mCount = temp.size();
				m.notifyDataSetChanged();
			} else {
				lv.setAdapter(new LoaderAdapter(context, lv, temp,
						R.layout.layout_bookmark));
			}
		}
	}

	/**
	 * Runs on a worker thread and blocks on the request; when the reply contains ">" after its
	 * first character, only the text after the first ">" is kept, while a reply starting with ">"
	 * is returned whole.
	 */
	private String getUpdate() {
		String userid = wx.getUserID(context);
		String url = wx.baseUrl + "/user/bookupdate.aspx?userid=" + userid
				+ "&ids=" + db.getBookmarks(context);
		String bookupdate = wx.geturl(url);
		if (bookupdate.indexOf(">") > 0)
			bookupdate = bookupdate.substring(bookupdate.indexOf(">") + 1);
		return bookupdate;
	}

	/**
	 * Returns the server date for itemid only when it is strictly later than the local date, both
	 * parsed as yyyy-MM-dd; otherwise an empty string.
	 */
	private String getNewDate(String itemid, String date) {
		String newdate = "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		if (!newupdate.isEmpty()) {
			String[] tempp = newupdate.split("\\|");
			for (int p = 0; p < tempp.length; p++) {
				// Matching on itemid plus "=" stops id "12" from matching an entry for "123".
				if (tempp[p].startsWith(itemid + "=")) {
					newdate = tempp[p].split("=")[1];
					try {
						if (!newdate.isEmpty()
								&& formatter.parse(newdate).after(
										formatter.parse(date))) {							
							return newdate;
						}
					} catch (ParseException e) {
					}
				}
			}
		}
		return "";
	}

	/**
	 * Blocking request; initView calls it from a worker thread and passes the reply on as message
	 * 1.
	 */
	private String getBookmark() {
		String userid = wx.getUserID(context);
		String url = wx.baseUrl + "/user/appbookmark.aspx?id=" + userid;
		return wx.geturl(url);
	}

	/**
	 * History and downloads load at once; bookmarks come from the server only for a logged-in user
	 * whose LoadBookmark setting is non-empty, otherwise from local rows.
	 */
	private void initView() {
		initHistory();
		initDownload();

		String userid = wx.getUserID(context);
		String lastbookmark = wx.getSetting(context, "LoadBookmark");

		if (userid.isEmpty() || lastbookmark.isEmpty()) {
			initBookmark();
		} else {
			Log.i("comic", "loading bookmark");
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = getBookmark();
					handler.sendMessage(msg);
				}
			}.start();
		}

		// Page 0 needs no tab update because initTabs already selected it.
		if (currentpage > 0) {
			moveTab(currentpage);
		}
		startDownloadService();
		startTimer();
	}

	/**
	 * First tick after 100 ms, then every 1000 ms; the timer thread only posts message 2, and the
	 * handler refreshes on pages 2 and 3.
	 */
	public void startTimer() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(2);
				}
			}, 100, 1000);
		}
	}

	public void startDownloadService() {
		new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName componentName,
					IBinder iBinder) {
			}
		};
	}

	/**
	 * Reads comma-separated "itemid|date" entries from last to first, adds only ids not already
	 * bookmarked and skips entries with no "|" after their first character.
	 */
	private void saveBookmark(String result) {
		if (!result.isEmpty()) {
			String[] temp = result.split(",");
			for (int i = temp.length - 1; i >= 0; i--) {
				if (temp[i].indexOf("|") > 0) {
					String itemid = temp[i].split("\\|")[0];
					String update = temp[i].split("\\|")[1];
					if (!db.checkBookmark(context, itemid)) {
						db.addBookmark(context, itemid, update);
					}
				}
			}
			// Clearing the setting makes later initView calls use local bookmarks; an empty reply
			// leaves it set, so the next start fetches again.
			wx.saveSetting(context, "LoadBookmark", "");
		}
		initBookmark();
	}

	private void initDownload() {
		ListView lv = (ListView) parentView.findViewById(R.id.my_download);
		List<Map<String, ?>> items = db.getDownload(context);

		// An existing adapter is reused and given the new rows so the list keeps its scroll
		// position.
		if (lv.getAdapter() != null) {
			LoaderAdapter m = (LoaderAdapter) lv.getAdapter();
			m.list = items;
			m.mCount = items.size();
			m.notifyDataSetChanged();
		} else {
			lv.setAdapter(new LoaderAdapter(context, lv, items,
					R.layout.layout_download));
		}

		// Only records the down position and returns false, so list scrolling and item clicks
		// still work.
		lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchx = event.getX();
					touchy = event.getY();
				}
				return false;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				TextView itemidtext = (TextView) v
						.findViewById(R.id.my_downloadid);
				// The id and name are read from the row's views, not from the adapter's list.
				String itemid = (String) itemidtext.getText();
				TextView itemnametext = (TextView) v
						.findViewById(R.id.my_downloadname);
				String itemname = (String) itemnametext.getText();

				// The tick is stopped before leaving for the item screen.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				Intent intent = new Intent(context, ItemActivity.class);
				intent.putExtra("itemid", itemid);
				intent.putExtra("itemname", itemname);
				intent.putExtra("fromactivity", "download");
				startActivity(intent);
			}
		});
	}

	private void initHistory() {
		ListView lv = (ListView) parentView.findViewById(R.id.my_history);

		List<Map<String, ?>> items = db.getHistory(context);

		if (lv.getAdapter() != null) {
			LoaderAdapter m = (LoaderAdapter) lv.getAdapter();
			m.list = items;
			m.mCount = items.size();
			m.notifyDataSetChanged();
		} else {
			lv.setAdapter(new LoaderAdapter(context, lv, items,
					R.layout.layout_history));
		}

		lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchx = event.getX();
					touchy = event.getY();
				}
				return false;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				TextView itemidtext = (TextView) v
						.findViewById(R.id.my_historyid);
				String itemid = (String) itemidtext.getText();
				TextView itemnametext = (TextView) v
						.findViewById(R.id.my_historyname);
				String itemname = (String) itemnametext.getText();

				TextView chapteridtext = (TextView) v
						.findViewById(R.id.my_historych);
				String chapterid = (String) chapteridtext.getText();
				if (chapterid.startsWith("[") && chapterid.endsWith("]")) {
					chapterid = chapterid.substring(1, chapterid.length() - 1);
				}

				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				Intent intent = new Intent(context, ItemActivity.class);
				intent.putExtra("itemid", itemid);
				intent.putExtra("itemname", itemname);
				intent.putExtra("fromactivity", "history");
				startActivity(intent);
			}
		});
	}
	/**
	 * Fetches the update string on a worker thread and hands it to reloadBookmark through message
	 * 4.
	 */
	private void updateBookmark() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 4;
				msg.obj = getUpdate();
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Orders bookmarks as reloadBookmark does; before any update string is stored, getNewDate
	 * returns empty for every row, so the local order stays.
	 */
	private void initBookmark() {
		ListView lv = (ListView) parentView.findViewById(R.id.my_bookmark);
		
		List<Map<String, ?>> items = db.getBookmark(context);
		List<Map<String, ?>> temp = new ArrayList<Map<String, ?>>();
		for (int i = 0; i < items.size(); i++) {
			Map<String, ?> item = items.get(i);
			String newdate = getNewDate(item.get("itemid").toString(),
					item.get("date").toString());
			if (!newdate.isEmpty()) {
				temp.add(0, item);
			} else {
				temp.add(item);
			}
		}

		if (lv.getAdapter() != null) {
			LoaderAdapter m = (LoaderAdapter) lv.getAdapter();
			m.list = temp;
			m.mCount = temp.size();
			m.notifyDataSetChanged();
		} else {
			lv.setAdapter(new LoaderAdapter(context, lv, temp,
					R.layout.layout_bookmark));
		}

		lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchx = event.getX();
					touchy = event.getY();
				}
				return false;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				TextView itemidtext = (TextView) v
						.findViewById(R.id.my_bookmarkid);
				CharSequence itemid = itemidtext.getText();
				TextView itemnametext = (TextView) v
						.findViewById(R.id.my_bookmarkname);
				CharSequence itemname = itemnametext.getText();
				TextView dtext = (TextView) v.findViewById(R.id.my_bookmarkdate);
				// The date text passed on is the displayed line, including the last-visit label.
				CharSequence update = dtext.getText();

				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				Intent intent = new Intent(context, ItemActivity.class);
				intent.putExtra("itemid", itemid);
				intent.putExtra("itemname", itemname);
				intent.putExtra("itemupdate", update);
				intent.putExtra("fromactivity", "bookmark");
				startActivity(intent);
			}
		});
	}

	private void initTabs() {
		AppCompatActivity mAct = (AppCompatActivity) getActivity();
		ActionBar actionbar = mAct.getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		LinearLayout tabs = (LinearLayout) parentView
				.findViewById(R.id.my_tabs);
		// Tab width fills the screen after 4dp margins on each side; e.g. 1080 px, density 3 and
		// four menus give 270 - 24 = 246 px per tab.
		int itemwidth = screenWidth / menus.length - (int) (4 * 2 * density);
		if (menus.length > 5)
			itemwidth = LayoutParams.WRAP_CONTENT;

		float rate = density; // 设置LinearLayout的margin

		for (int i = 0; i < menus.length; i++) {
			LinearLayout.LayoutParams itemlp = new LinearLayout.LayoutParams(
					itemwidth, LayoutParams.WRAP_CONTENT);
			itemlp.leftMargin = (int) (4 * rate);
			itemlp.rightMargin = (int) (4 * rate);
			TextView item = new TextView(context);
			item.setPadding(5, 5, 5, 5);
			item.setTextAppearance(context, R.style.TabStyle);
			item.setGravity(Gravity.CENTER);
			item.setBackgroundResource(R.drawable.tabbg);
			item.setTextColor(getResources().getColorStateList(R.color.tabcolor));
			item.setText(menus[i].split(" ")[1]);
			// The tag carries the page index that the click handler reads back.
			item.setTag(i);
			if (currentpage == i) {
				item.setSelected(true);
			}
			item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int c = (Integer) v.getTag();
					currentpage = c;
					LinearLayout tabs = (LinearLayout) parentView
							.findViewById(R.id.my_tabs);
					for (int i = 0; i < menus.length; i++) {
						TextView item = (TextView) tabs.getChildAt(i);
						if (currentpage == i)
							item.setSelected(true);
						else {
							item.setSelected(false);
						}
					}
					// Skipped when a swipe or snap has cleared the flag, so a tab click does not
					// fight a scroll already in progress.
					if (smoothscroll) {
						hs.smoothScrollTo(scrollWidth * currentpage, 0);
					}
					// The button label is updated through the handler rather than directly.
					handler.sendEmptyMessage(6);
					smoothscroll = true;
					imgLoader.reset();
				}
			});
			tabs.addView(item, itemlp);
		}
	}

	/**
	 * Adapter shared by the three lists; RID picks the row layout and which fields are bound, and
	 * callers swap list and mCount together.
	 */
	public class LoaderAdapter extends BaseAdapter {
		private Context mContext;
		List<Map<String, ?>> list;
		private int RID;
		private boolean mBusy = false;
		private int mCount;
		private ListView listView;

		public LoaderAdapter(Context context, ListView lv,
				List<Map<String, ?>> list, int rid) {
			mContext = context;
			this.list = list;
			RID = rid;
			listView = lv;
			mCount = list.size();
		}

		public void setFlagBusy(boolean busy) {
			this.mBusy = busy;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds one row: inflates by layout and caches the holder in the view's tag, fills the
		 * fields for that layout, then sets the cover from a cached file or starts a download.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View view = convertView;
			if (view == null) {
				if (RID == R.layout.layout_download) {
					view = LayoutInflater.from(mContext).inflate(RID, null);
					viewHolder = new ViewHolder();
					viewHolder.itemid = (TextView) view
							.findViewById(R.id.my_downloadid);
					viewHolder.itemname = (TextView) view
							.findViewById(R.id.my_downloadname);
					viewHolder.status = (TextView) view
							.findViewById(R.id.my_downloadstatus);
					viewHolder.date = (TextView) view
							.findViewById(R.id.my_downloaddate);
					viewHolder.bt = (Button) view
							.findViewById(R.id.my_downloaddel);
					viewHolder.img = (ImageView) view.findViewById(R.id.img);
					view.setTag(viewHolder);
				}
				if (RID == R.layout.layout_bookmark) {
					view = LayoutInflater.from(mContext).inflate(RID, null);
					viewHolder = new ViewHolder();
					viewHolder.itemid = (TextView) view
							.findViewById(R.id.my_bookmarkid);
					viewHolder.itemname = (TextView) view
							.findViewById(R.id.my_bookmarkname);
					viewHolder.date = (TextView) view
							.findViewById(R.id.my_bookmarkdate);
					viewHolder.bt = (Button) view
							.findViewById(R.id.my_bookmarkdel);
					viewHolder.img = (ImageView) view.findViewById(R.id.img);
					view.setTag(viewHolder);
				}
				if (RID == R.layout.layout_history) {
					view = LayoutInflater.from(mContext).inflate(RID, null);
					viewHolder = new ViewHolder();
					viewHolder.itemid = (TextView) view
							.findViewById(R.id.my_historyid);
					viewHolder.itemname = (TextView) view
							.findViewById(R.id.my_historyname);
					viewHolder.date = (TextView) view
							.findViewById(R.id.my_historydate);
					viewHolder.chapterid = (TextView) view
							.findViewById(R.id.my_historych);
					viewHolder.chaptername = (TextView) view
							.findViewById(R.id.my_historychname);
					viewHolder.img = (ImageView) view.findViewById(R.id.img);
					view.setTag(viewHolder);
				}
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// Guards against mCount running ahead of list.
			if (position < list.size()) {
				String imgid = list.get(position).get("itemid").toString();
				String imgurl = wx.baseUrl + "/pics/0/" + imgid + "s.jpg";
				// The cache path is replaced with one rooted at external storage only when that
				// file exists there.
				String imgpath = context.getCacheDir() + "/pics/" + imgid
						+ ".ppp";
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File sdimgFile = new File(
							Environment.getExternalStorageDirectory(), imgpath);
					if (sdimgFile.exists()) {
						imgpath = sdimgFile.getAbsolutePath();
					}
				}

				if (RID == R.layout.layout_bookmark) {
					final String itemid = list.get(position).get("itemid")
							.toString();

					String localimgpath = context.getCacheDir() + "/pics/"
							+ itemid + ".ppp";
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File sdimgFile = new File(
								Environment.getExternalStorageDirectory(),
								localimgpath);
						if (sdimgFile.exists()) {
							localimgpath = sdimgFile.getAbsolutePath();
						}
					}
					File imgf = new File(localimgpath);
					if (imgf.exists()) {
						viewHolder.img.setImageDrawable(Drawable
								.createFromPath(localimgpath));
					}

					String update = list.get(position).get("date").toString();
					viewHolder.itemid.setText(itemid);
					viewHolder.itemname.setText(list.get(position)
							.get("itemname").toString());

					String newdate = getNewDate(itemid, update);
					// Gray shows only the last visit; red adds the newer server date from
					// getNewDate.
					if (newdate.isEmpty()) {
						viewHolder.date.setText(getResources().getString(
								R.string.lastvisit)
								+ ":" + update);
						viewHolder.date.setTextColor(Color.GRAY);
					} else {
						viewHolder.date.setText(getResources().getString(
								R.string.lastvisit)
								+ ":"
								+ update
								+ " "
								+ getResources().getString(
										R.string.lastupdate)
								+ newdate);
						viewHolder.date.setTextColor(Color.RED);
					}

					viewHolder.bt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delBookmark(itemid);
						}
					});
				}

				if (RID == R.layout.layout_history) {
					final String itemid = list.get(position).get("itemid")
							.toString();

					String purl = context.getCacheDir() + "/pics/" + itemid
							+ ".ppp";
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File sdimgFile = new File(
								Environment.getExternalStorageDirectory(),
								purl);
						if (sdimgFile.exists()) {
							purl = sdimgFile.getAbsolutePath();
						}
					}
					File imgf = new File(purl);
					if (imgf.exists()) {
						viewHolder.img.setImageDrawable(Drawable
								.createFromPath(purl));
					}

					viewHolder.itemid.setText(itemid);
					viewHolder.itemname.setText(list.get(position)
							.get("itemname").toString());
					viewHolder.chapterid.setText(list.get(position)
							.get("chapterid").toString());
					viewHolder.chaptername.setText(list.get(position)
							.get("chaptername").toString());
					viewHolder.date.setText(list.get(position).get("date")
							.toString());

				}
				if (RID == R.layout.layout_download) {
					final String itemid = list.get(position).get("itemid")
							.toString();

					String purl = context.getCacheDir() + "/pics/" + itemid
							+ ".ppp";
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File sdimgFile = new File(
								Environment.getExternalStorageDirectory(),
								purl);
						if (sdimgFile.exists()) {
							purl = sdimgFile.getAbsolutePath();
						}
					}
					File imgf = new File(purl);
					if (imgf.exists()) {
						viewHolder.img.setImageDrawable(Drawable
								.createFromPath(purl));
					}

					viewHolder.itemid.setText(itemid);
					viewHolder.itemname.setText(list.get(position)
							.get("itemname").toString());
					viewHolder.status.setText(list.get(position).get("status")
							.toString());
					viewHolder.date.setText(list.get(position).get("date")
							.toString());

					viewHolder.bt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									delDownload(itemid);
								}
							});
				}
				// Placeholder and tag are reset on each bind so a recycled row does not keep the
				// previous item's cover or URL.
				viewHolder.img.setImageResource(R.drawable.cover);
				viewHolder.img.setTag(imgurl);
				Drawable cachedImage = wx.loadImageFile(imgpath);
				if (cachedImage != null) {
					viewHolder.img.setImageDrawable(cachedImage);
				} else {
					imgLoader.loadDrawable(imgurl, imgpath, position, imgCallback);
				}

			}

			return view;
		}

		/**
		 * Finds the row by the URL tag; a row recycled to another item has a new tag, so a late
		 * image is dropped instead of shown on the wrong row.
		 */
		ImgLoader.ImageCallback imgCallback = new ImgLoader.ImageCallback() {
			public void imageLoaded(Drawable cachedImage, String imgpath,
					String purl) {// imgpath指imageview对应的tag
				ImageView ivi = (ImageView) listView.findViewWithTag(imgpath);
				if (ivi != null && cachedImage != null) {
					ivi.setImageDrawable(cachedImage);
				}
			}
		};

	}

	/**
	 * Which fields are filled depends on the layout: status only for downloads, chapter fields
	 * only for history, bt not for history.
	 */
	public static class ViewHolder {
		public TextView itemid, itemname, chapterid, chaptername, page, status;
		public TextView date;
		public Button bt;
		public ImageView img;
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; codes are 1 server
	 * bookmarks, 2 timer tick, 4 update string, 5 page index, 6 button label.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = (String) msg.obj;
				saveBookmark(result);
			}
			if (msg.what == 2
					&& (currentpage == 2 || currentpage == 3)) {
				refreshView();
			}
			if (msg.what == 4) {
				String update = (String) msg.obj;
				reloadBookmark(update);
			}
			if (msg.what == 5) {
				scrollPage((Integer) msg.obj);
			}
			if(msg.what == 6){
				setBt(currentpage);
			}
		}

	};

}
