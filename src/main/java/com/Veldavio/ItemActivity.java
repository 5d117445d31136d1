/*
 * Shows one book's detail page. A background thread loads the page text through getHtml, and the
 * handler passes it to initView on the main thread. initView fills the header and calls
 * initChapter, which builds collapsible chapter groups whose rows open ContentActivity. The page
 * text is split by markers into a pipe-separated info block and a chapter list of subtitled
 * sections, with each chapter written as an id, a space and a name. The action bar holds bookmark
 * and download buttons. Downloading runs on its own thread while a Timer posts progress ticks to
 * the handler, and both share the download counters and the volatile pause flag.
 */
package com.Veldavio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrimex.ad.Fenrimex;
import com.fenrimex.ad.view.FenriMexWebView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ItemActivity extends AppCompatActivity implements Refresh.RefreshListener{
	String itemid;
	String catid;
	String itemname;
	String itemtitle;
	String itemupdate;
	String html;
	/**
	 * Tag of the highlighted chapter row, "ch" plus the chapter id, which matches the tag
	 * LoaderAdapter puts on each name view; the jump buttons clear the previous one before
	 * highlighting the new one.
	 */
	String select;
	/**
	 * Chapter id from db.getLastVisitCh; 0 hides and disables the continue button in initButton.
	 */
	int lastvisit;
	/**
	 * Searched for the chapter id wrapped in commas, such as ",102,", to grey rows that are
	 * already read.
	 */
	String history;
	String ads="",ad="";
	Scroll scrollView;
	LinearLayout layout_loading;
	Refresh refreshView;
	int screenWidth,screenHeight;
	float density; // 屏幕密度
	final String appUrl = "http://app.novels.example:88";
	/**
	 * When true, the continue button's delayed step opens the chapter after highlighting it.
	 * onResume clears it before its click so that click only re-highlights, and the step sets it
	 * back to true afterwards.
	 */
	boolean goch = true;
	/**
	 * Collapsed max height of the description view, remembered so the show-more toggle can restore
	 * it.
	 */
	int infoheight=0;
	WindowManager wm;
	WindowManager.LayoutParams wmparams;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * latestch is the id of the last chapter in the last group built. lastgroup is the first group
	 * holding lastvisit, or -1 until one is found. chgroup counts groups across all sections and
	 * numbers their view tags. group is chapters per group, and currentgroup is the group last
	 * expanded by its button.
	 */
	int latestch=0,lastgroup=-1,chgroup=0,group=10,downloadTotal=0,downloadCount=0,mingroup=50,currentgroup=-1;
	/**
	 * Written on the main thread and read by the download thread between chapters, so it is
	 * volatile; 1 means pause.
	 */
	volatile int downloadPause=0;
	Thread downloader=null;
	/**
	 * reloadtry counts page loads that failed to parse in initView, which allows one retry.
	 */
	int reloadtry=0,fan=0;
	Timer timer=null;
	TimerTask task=null;
	private ImageView bttop;
    /**
     * Runs on the main thread and routes worker results by message code: 1 builds the page, 2 only
     * the chapter list, 8 builds the page and ends the pull-to-refresh, and 12 is the timer's
     * download progress tick.
     */
    Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.what==1){
					initView((String)msg.obj);
			    }
				if (msg.what==2){
					initChapter((String)msg.obj);
		    	}
				if (msg.what==8){
					initView((String) msg.obj);
					refreshView.finishRefresh();
				}
				if (msg.what==11){
					Downloaded();
				}
				if (msg.what==12){
					updateDownload();
				}
		    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item);
		Intent intent = getIntent();
		itemid = intent.getStringExtra("itemid");
		itemname = intent.getStringExtra("itemname");
		itemupdate = intent.getStringExtra("itemupdate");
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		ActionBar ab = getSupportActionBar();
		ab.setTitle("");
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
    	ab.setDisplayUseLogoEnabled(false);
    	ab.setIcon(null);
    	ab.setLogo(null);
		layout_loading = (LinearLayout) findViewById(R.id.item_load);
		lastvisit = db.getLastVisitCh(this,itemid);
		history = db.getHistorys(this,itemid);
		refreshView = (Refresh) this.findViewById(R.id.item_refreshview);
		refreshView.setRefreshListener(this);
		// Keeps only the part after the first ">", so "x>123" becomes "123"; a ">" at index 0 is
		// left in place because indexOf must be above 0.
		if (itemid.indexOf(">")>0){
			itemid = itemid.substring(itemid.indexOf(">")+1);
		}
		// getHtml may read disk and the network, so it runs off the main thread and returns its
		// text through message 1.
		new Thread() {
    		public void run() {
    			Message msg = new Message();
    			msg.what = 1;
    			msg.obj = getHtml(itemid,false);
    	        handler.sendMessage(msg);
    	    }
    	}.start();

		// initActionBar must run before checkDownloading, which may call addDownload and look up
		// the download button inside the custom action bar view.
		initActionBar();
		initScroll();
		initAD();
		initTracker();
		checkDownloading();
	}

	protected void onResume() {
    	super.onResume();
    	Log.v("book","group:"+currentgroup);//组
    	// Re-reads history and lastvisit from db, then redraws both lists of the expanded group so
    	// their grey read marking follows the new history.
    	history = db.getHistorys(this,itemid);
		lastvisit = db.getLastVisitCh(this,itemid);
		if (currentgroup>0){
			LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
			for (String tag : new String[]{"listview1","listview2"}){
				ListView lv = (ListView) ll.findViewWithTag(tag+currentgroup);
				if (lv!=null && lv.getAdapter()!=null){
					((LoaderAdapter) lv.getAdapter()).notifyDataSetChanged();
				}
			}
		}

		Button bt1 = (Button) findViewById(R.id.item_bt1);
		bt1.setTextColor(getResources().getColor(R.color.color_item_bt));
		bt1.setText(getResources().getString(R.string.item_bt1));
		bt1.setEnabled(true);
		bt1.setVisibility(View.VISIBLE);
		// With goch false, the click below only highlights and scrolls to the last-read chapter
		// instead of opening it again. Before initButton has attached a listener, the click does
		// nothing.
		goch = false;
		bt1.callOnClick();
		checkDownloading();
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Stops the progress timer so it posts no more message 12 ticks to this activity's
		// handler.
		if (timer!=null){
			timer.cancel();
		}
    	if (wm != null) {
    	    wm.removeView(bttop);
    	}
    }

    /**
     * Returns the book page text. With reload false, a cached copy is used while it is current,
     * and otherwise the page is fetched when the network is up. With reload true it always fetches
     * when possible. If neither source works, the result is "".
     */
    public String getHtml(String itemid,boolean reload) {
    	String result="";
    	boolean fromWeb = reload;
		String url = appUrl+"/text/"+itemid+".html";
		String savepath = getCacheDir()+"/text/"+itemid+".html";
		
		if (!fromWeb) {
    	    // A copy under the external storage directory at the same relative path as the cache
    	    // file takes precedence when it exists.
    	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    	    	File cf = new File(Environment.getExternalStorageDirectory(),savepath);
    	    	if (cf.exists()) {
    	    		savepath = cf.toString();
    	    	}
    	    } 
			File f = new File(savepath);
			if (f.exists()) {
				result = wx.getfile(savepath);
				fromWeb = true;
				// A cached file is refetched unless itemupdate parses as yyyy-MM-dd and the file
				// was modified at or after the start of that day. An unparsable date forces a
				// refetch, and a null or empty itemupdate also leaves fromWeb true.
				if (itemupdate!=null && !itemupdate.isEmpty()){
					SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
					Date date = new Date();
					try {date = ft.parse(itemupdate);
						if (f.lastModified()>=date.getTime()) {
							fromWeb = false;
						}
					} catch (ParseException e) {fromWeb = true;}
				}
			} else {
				fromWeb = true;
			}
		}
		// Without network the cached text or "" is returned. Fetched text is saved only when it
		// holds the info marker, so a reply without that section never replaces the cache.
		if (fromWeb && wx.checkNetwork(this)) {
			result = wx.geturl(url);
			if (result.indexOf("<!----###Info###---->")>=0) {
				wx.saveHtml(savepath,result);
			}
		}
    	return result;
    }

	@Override
	public void onRefresh(Refresh refreshView) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 8;
				msg.obj = getHtml(itemid,true);
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void initTracker(){
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	/**
	 * Splits the ADS setting into keys through wx.getAD. It shows no banner when the test key
	 * matches the app version, and otherwise adds one banner chosen by adfirst.
	 */
	public void initAD(){
		ads = wx.getSetting(this,"ADS").trim();
		ad = wx.getAD(ads, "");
		String adfirst = wx.getAD(ads, "adfirst");
		String fenrimex = wx.getAD(ads, "fenrimex");
		String facebook = wx.getAD(ads, "facebook");
		String adnative = wx.getAD(ads, "native");
		String adfull = wx.getAD(ads, "adfull");
		String adminute = wx.getAD(ads, "adminute");
		String test = wx.getAD(ads, "test");
		Log.i("comic","ver:"+wx.getVersion(this)+" test:"+test);
		// A non-empty test value contained in the version string, or equal to it, turns the banner
		// off for that build.
		if (!test.isEmpty() && wx.getVersion(this).indexOf(test)>=0){
			return;
		}
		if (test.equals(wx.getVersion(this))){
			return;
		}
		if (fenrimex.isEmpty() && wx.is8BookApp(this)){
			fenrimex = "8comic";
		}
		if (facebook.isEmpty() && wx.is8BookApp(this)){
		}
		if (adnative.isEmpty() && wx.is8BookApp(this)){
		}
		// With no adfirst configured, the banner defaults to admob, or to fenrimex when
		// wx.is8BookApp is true.
		if (adfirst.isEmpty()){
			adfirst = "admob";
			if (wx.is8BookApp(this)){
				adfirst = "fenrimex";
			}
		}
		int ms=60;
		if (!adminute.isEmpty()) ms=Integer.parseInt(adminute);
		String adlast = wx.getSetting(this,"lastAdFull");
		if (adlast.isEmpty()) adlast = "0";
		//全螢幕廣告
		if ((System.currentTimeMillis()/60000-Long.parseLong(adlast)>ms)) {
			if (adfull.equals("facebook")) {
			}
		}

		if (adfirst.equals("fenrimex")){
			Fenrimex.getInstance().init(fenrimex);
			FenriMexWebView fenrimexView = (FenriMexWebView)findViewById(R.id.fenrimexView);
			fenrimexView.run(FenriMexWebView.MODEL.M320x50);
		} else if(adfirst.equals("admob")) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.item_ad);
			AdView adView = new AdView(this);
			// The value wx.getAD returns for the empty key serves as the AdMob unit id.
			adView.setAdUnitId(ad);
			adView.setAdSize(AdSize.BANNER);
			ll.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Builds the bookmark and download buttons as the action bar's custom view. addBookmark,
	 * addDownload, delDownloadFile and updateDownload find them later by the tags "btbookmark" and
	 * "btdownload", so those tags must stay in step.
	 */
	private void initActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		LinearLayout ll = new LinearLayout(this);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		Button bt = new Button(this);
		LinearLayout.LayoutParams btlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btlp.setMargins(1, 1, 1, 1);
		bt.setLayoutParams(btlp);
		if (db.checkBookmark(this, itemid)) {
			bt.setText(R.string.bookmarked);
		} else {
			bt.setText(R.string.bookmark);
		}
		bt.setBackgroundResource(R.color.color_addbookmarkbg);
		bt.setTextColor(Color.WHITE);
		bt.setTag("btbookmark");
		ll.addView(bt);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A bookmark is stored together with itemname, so the click does nothing until a
				// name is known.
				if (itemname != null && !itemname.isEmpty()) {
					addBookmark();
				}
			}
		});

		Button bt2 = new Button(this);
		LinearLayout.LayoutParams btlp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btlp2.setMargins(1, 1, 1, 1);
		bt2.setLayoutParams(btlp2);
		bt2.setTag("btdownload");
		// Download status as this screen reads it: 1 means finished, 2 means in progress, and any
		// other value means not started or paused.
		int ds = db.checkDownload(this,itemid);
		if (ds==1){
			bt2.setText(R.string.downloaded);
		}else if (ds==2){
			bt2.setText(R.string.downloading);
		}else{
			bt2.setText(R.string.download);
		}
		bt2.setBackgroundResource(R.color.color_adddownloadbg);
		bt2.setTextColor(Color.WHITE);
		ll.addView(bt2);
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDownload();
			}
		});

		ab.setCustomView(ll, new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.CENTER_VERTICAL));
	}

	/**
	 * Clears the download record, then walks the chapter list the same way startDownload does and
	 * deletes each saved chapter file. catid must already be set by initView or startDownload, or
	 * the paths will not match the saved files.
	 */
	private void delDownloadFile(){
		Button sw = (Button) getSupportActionBar().getCustomView().findViewWithTag("btdownload");
		db.delDownload(this,itemid);
		String html = getHtml(itemid,false);
		String list = "";
		// The +50 skips the list marker plus the first subtitle marker, which together are 50
		// characters long.
		if (html.indexOf("<!----###List###----><br><!----###Subtitle###---->")>=0){
			list = html.substring(html.indexOf("<!----###List###----><br><!----###Subtitle###---->")+50).trim();
		}
		String[] line = list.split("<!----###Subtitle###---->");
		for (int i=0;i<line.length;i++) {
			if (line[i].trim().isEmpty()) continue;
			String[] title = line[i].split("<br>");
			String chs;
			// Each section starts with its title followed by "<br>", and the +4 skips that "<br>".
			// A section with nothing after its title yields " " and is skipped.
			if (line[i].length()-title[0].length()>4){
				chs = line[i].substring(title[0].length()+4);
			}else{
				chs = " ";
			}
			if (chs.trim().isEmpty()) continue;
			String[] chlist = chs.split("<br>");
			for (int j=0;j<chlist.length;j++) {
				String id = chlist[j].split(" ")[0];
				wx.delFile(getCacheDir()+"/texts/"+catid+"/"+itemid+"/"+id+".html");
			}
		}
		sw.setText(R.string.download);
		Toast ts = Toast.makeText(this,R.string.downloaddel, Toast.LENGTH_SHORT);
		ts.setGravity(Gravity.TOP|Gravity.RIGHT,0, (int)(50*density));
		ts.show();
	}

	/**
	 * Toggles the bookmark in db and flips the button label and toast to match the new state.
	 */
	private void addBookmark() {
		Button sw = (Button) getSupportActionBar().getCustomView().findViewWithTag("btbookmark");
		if (db.checkBookmark(this, itemid)) {
			db.delBookmark(this, itemid);
			sw.setText(R.string.bookmark);
			Toast ts = Toast.makeText(this,R.string.bookmarkdel, Toast.LENGTH_SHORT);
			ts.setGravity(Gravity.TOP|Gravity.RIGHT,(int)(50*density), (int)(50*density));
			ts.show();
		} else {
			db.addBookmark(this, itemid,itemname);
			sw.setText(R.string.bookmarked);
			Toast ts = Toast.makeText(this,R.string.bookmarkadd, Toast.LENGTH_SHORT);
			ts.setGravity(Gravity.TOP|Gravity.RIGHT,(int)(50*density), (int)(50*density));
			ts.show();
		}
	}

	/**
	 * A status still at 2 when the screen opens or resumes is first set to 3. That makes
	 * addDownload take its start branch and resume the download instead of taking its pause
	 * branch.
	 */
	private void checkDownloading(){
		if (db.checkDownload(this,itemid)==2){
			db.saveDownload(this,itemid,-1,-1,3);
			addDownload();
		}
	}

	/**
	 * The download button cycles through states: when finished it asks to delete, when in progress
	 * it pauses, and otherwise it starts a download after the quota checks.
	 */
	private void addDownload(){
		Button sw = (Button) getSupportActionBar().getCustomView().findViewWithTag("btdownload");
		int ds = db.checkDownload(this,itemid);
		Log.i("book","download status:"+ds);
		if (ds==1){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.deldwonloadtitle);
			dialog.setMessage(R.string.deldownloadtext);
			dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					delDownloadFile();
				}
			});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
			});
			dialog.create();
			dialog.show();
		}else if (ds==2){
			sw.setText(R.string.pause);
			if (timer!=null){
				timer.cancel();
				timer=null;
				task=null;
			}
			// The worker checks the flag after each chapter and stops; status 3 records the pause.
			downloadPause = 1;
			db.saveDownload(this,itemid,-1,-1,3);
			Toast ts = Toast.makeText(this,R.string.paused, Toast.LENGTH_SHORT);
			ts.setGravity(Gravity.TOP|Gravity.RIGHT,0, (int)(50*density));
			ts.show();
		}else{
			int count = db.getDownloaded(this,itemid);
			// A new download is refused once db.getDownloaded reports 5 or more.
			if (count>=5){
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.overquota);
				dialog.setMessage(R.string.overdownloaded);
				dialog.setPositiveButton(R.string.mydownload, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {}
				});
				dialog.create();
				dialog.show();
				return;
			}
			int count1 = db.getDownloading(this,itemid);
			// It is also refused when db.getDownloading reports more than 4.
			if (count1>4){
				Toast ts = Toast.makeText(this,R.string.overdownloading, Toast.LENGTH_SHORT);
				ts.setGravity(Gravity.TOP|Gravity.RIGHT,0,(int)(50*density));
				ts.show();
				return;
			}
			downloadPause = 0;
			db.addDownload(this,itemid,itemname);
			// A live worker is reused instead of starting a second one. Because downloadPause was
			// just reset to 0, a worker still on its current chapter carries on.
			if (downloader==null || !downloader.isAlive()){
				downloader = new Thread() {
					public void run() {
						startDownload();
					}
				};
				downloader.start();
			}
			// Any old timer is dropped first so only one progress tick runs. The new one first
			// fires after 500 ms and then every second, posting message 12.
			if (timer!=null){
				timer.cancel();
				timer=null;
				task=null;
			}
			if (timer==null) {
				timer = new Timer();
				task = new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(12);
					}
				};
				timer.schedule(task,500, 1000);
			}
			Toast ts = Toast.makeText(this,R.string.queued, Toast.LENGTH_SHORT);
			ts.setGravity(Gravity.TOP|Gravity.RIGHT,0, (int)(50*density));
			ts.show();
		}
	}

	/**
	 * Runs on the downloader thread and fetches every chapter listed in the page, updating
	 * downloadCount and the db progress after each one. It ends with status 1 when the count
	 * reaches the total, or 3 when stopped early.
	 */
	private void startDownload(){
		String html = getHtml(itemid,false);
		String list = "";
		// catid is the first pipe field after the 21-character info marker; the chapter URLs and
		// paths need it.
		if (catid==null && html.indexOf("<!----###Info###---->")>=0){
			catid = html.substring(html.indexOf("<!----###Info###---->")+21).split("\\|")[0];
		}
		if (html.indexOf("<!----###List###----><br><!----###Subtitle###---->")>=0){
			list = html.substring(html.indexOf("<!----###List###----><br><!----###Subtitle###---->")+50).trim();
		}
		String[] line = list.split("<!----###Subtitle###---->");
		downloadCount = 0;
		downloadTotal = 0;
		// Each non-empty section adds its "<br>" pieces minus the title. For example,
		// "Vol|x<br>101 A<br>102 B" splits into 3 pieces and adds 2.
		for (String l : line) if (!l.trim().isEmpty()) downloadTotal += l.split("<br>").length-1;
		for (int i=0;i<line.length;i++) {
			if (line[i].trim().isEmpty()) continue;
			String[] title = line[i].split("<br>");
			String chs;
			if (line[i].length()-title[0].length()>4){
				chs = line[i].substring(title[0].length()+4);
			}else{
				chs = " ";
			}
			if (chs.trim().isEmpty()) continue;
			String[] chlist = chs.split("<br>");
			for (int j=0;j<chlist.length;j++) {
				String id = chlist[j].split(" ")[0];
				String surl = appUrl+"/texts/"+catid+"/"+itemid+"/"+id+".html";
				String savepath = getCacheDir()+"/texts/"+catid+"/"+itemid+"/"+id+".html";
				String text = wx.gethtml(surl,savepath);
				// Text of 100 characters or fewer is not saved, but the chapter still counts
				// toward progress.
				if (text.length()>100) {
					wx.saveHtml(savepath,text);
				}
				downloadCount+=1;
				// The pause check comes after the count, so a paused run is stored as status 3
				// unless the pause lands on the final chapter.
				if (downloadPause == 1) break;
				db.saveDownload(this,itemid,downloadCount,downloadTotal,2);
			}
			if (downloadPause == 1) break;
		}
		int status=1;
		if (downloadCount<downloadTotal) status = 3;
		db.saveDownload(this,itemid,downloadCount,downloadTotal,status);
	}

	private void delDownload() {
		wx.delFile(getCacheDir()+"/texts/"+catid+"/"+itemid);
	}

	private void Downloaded() {
	}

	private void delDownloads() {
		String html = getHtml(itemid,false);
		String list = html.substring(html.indexOf("<!----###List###----><br><!----###Subtitle###---->")+50).trim();
		String[] line = list.split("<!----###Subtitle###---->");
		for (int i=0;i<line.length;i++) {
			String[] title = line[i].split("<br>");
			String[] chlist = line[i].substring(title[0].length()+4).split("<br>");
			for (int j=0;j<chlist.length;j++) {
				String id = chlist[j].split(" ")[0];
				wx.delFile(getCacheDir()+"/texts/"+catid+"/"+itemid+"/"+id+".html");
			}
		}
	}

	/**
	 * Runs on the main thread for each timer tick and shows an integer percent; for example, 7 of
	 * 23 gives 7*100/23 = 30, shown as "30%". Reaching the total stops the timer and shows the
	 * finished label, while a total of 0 shows the plain download label.
	 */
	private void updateDownload() {
		Button sw= (Button)getSupportActionBar().getCustomView().findViewWithTag("btdownload");
		if (downloadTotal>0){
			int pr = downloadCount*100/downloadTotal;
			sw.setText(pr+"%");
			if (downloadCount>=downloadTotal){
				timer.cancel();
				timer=null;
				task=null;
				sw.setText(R.string.downloaded);
			}
		}else{
			sw.setText(R.string.download);
		}
	}

	/**
	 * Forces a network load and delivers it as message 1, so initView runs again; this is the
	 * single retry.
	 */
	private void reloadHtml(){
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = getHtml(itemid,true);
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Fills the header from the info block, sets up the show-more toggle and cover image, records
	 * history and bookmark data in db, then builds the chapter list from the same text.
	 */
	public void initView(final String html) {
		String obj = "";
		// Both markers must appear after index 0. The info fields lie between them, past the
		// 21-character info marker.
		if (html.indexOf("<!----###Info###---->")>0 && html.indexOf("<!----###List###---->")>0){
			obj = html.substring(html.indexOf("<!----###Info###---->")+21,html.indexOf("<!----###List###---->"));
		}else{
			// On a bad page with network, the first failure reloads once and the second closes the
			// screen. Without network, parsing goes on with an empty info string, leaving one
			// empty field.
			if (wx.checkNetwork(this)){
				reloadtry+=1;
				if (reloadtry<2){
					reloadHtml();
					return;
				}
				finish();
			}
		}
		// Field positions used here: 0 is catid, 1 names the cover file, 2 is the category, 4 and
		// 5 go into the title, 6 is the cover path, 7 is the item_author text, 8 is the last
		// update and 9 is the description. Each is read only when the array is long enough.
		String[] fd = obj.split("\\|");
		TextView tname = (TextView)findViewById(R.id.item_name);
		db.addHistory(this,itemid,itemname,"0"," ",0);
		db.updateBookmark(this,itemid,itemname);
		if (fd.length>5) {
			itemtitle = itemname+"["+fd[4]+"篇"+fd[5]+"]";
		}
		catid = fd[0];
    	tname.setText(itemname);
		String cat="";
    	String cb="",info="";
    	if (fd.length>2) cat = fd[2];
    	if (fd.length>7) cb = wx.u2c(fd[7]);
    	if (fd.length>9) info = wx.htmldecode(wx.u2c(fd[9]));
		// When wx.isGB is true, every string shown below passes through wx.f2j.
		if (wx.isGB(this)) {
			itemname = wx.f2j(itemname);
			itemtitle = wx.f2j(itemtitle);
			cb = wx.f2j(cb);
			info = wx.f2j(info);
			cat = wx.f2j(cat);
		}
		// The item_author text is cut to its first 10 characters.
		if (cb.length()>10) cb = cb.substring(0,10);
    	((TextView)findViewById(R.id.item_name)).setText(itemtitle);
    	((TextView)findViewById(R.id.item_lastupdate)).setText(fd.length>8?fd[8]:"");
    	((TextView)findViewById(R.id.item_category)).setText(cat);
    	((TextView)findViewById(R.id.item_author)).setText(cb);
    	((TextView)findViewById(R.id.item_info)).setText(info);
		TextView tv_info = (TextView)findViewById(R.id.item_info);
		// The toggle compares the current max height with this value to tell collapsed (equal)
		// from expanded (99999).
		infoheight = tv_info.getMaxHeight();
		Button bt_info = (Button)findViewById(R.id.item_showinfo);
		// The show-more button appears only for descriptions over 100 characters.
		if (info.length()<=100){
			bt_info.setVisibility(View.GONE);
		}else{
			bt_info.setVisibility(View.VISIBLE);
		}
		bt_info.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Button btn = (Button) v;
				if (tv_info.getMaxHeight()==infoheight){
					btn.setText(R.string.hideinfo);
					tv_info.setMaxHeight(99999);
				}else{
					btn.setText(R.string.showinfo);
					tv_info.setMaxHeight(infoheight);
				}
			}
		});
    	String pic ="";
    	if (fd.length>6) pic = fd[6];
    	if (!pic.isEmpty()){
			String imgurl = appUrl+pic;
			// The cover cache file is named from field 1 with a .ppp extension, and goes under the
			// external storage directory when it is mounted.
			String respath = getCacheDir()+"/pics/"+fd[1]+".ppp";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				respath = Environment.getExternalStorageDirectory().getAbsolutePath()+respath;
			}
			final ImageView iv = (ImageView) findViewById(R.id.item_img);
			ImgLoader imgLoader = new ImgLoader();
			imgLoader.loadDrawable(imgurl,respath,-1,new ImgLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl, String imagePath) {
					if (iv != null && imageDrawable!=null) {
						iv.setImageDrawable(imageDrawable);
					}
				}
			});
		}
    	initChapter(html);
	}

    /**
     * Wires the back-to-top button. It and its label appear once the scroll offset passes half the
     * screen height, and tapping it scrolls to the top.
     */
    public void initScroll() {
		scrollView = (Scroll) findViewById(R.id.item_scrollview);
		bttop = (ImageView) findViewById(R.id.item_top);
		final View toptext = findViewById(R.id.item_toptext);
		bttop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});
		scrollView.setScrollViewListener(new Scroll.ScrollViewListener() {
			@Override
			public void onScrollChanged(Scroll scrollView,int x, int y, int oldx, int oldy) {
				if (bttop!=null){
					if (y>screenHeight/2){
						bttop.setVisibility(View.VISIBLE);
					}else{
						bttop.setVisibility(View.INVISIBLE);
					}
					toptext.setVisibility(bttop.getVisibility());
				}
			}
		});
	}

	/**
	 * Scrolls by the view's current window position so it lands about 50 dp above the bottom edge.
	 * For example, with y 2000, screen 1800, height 100 and density 2, the result is
	 * 2000-1800+100+100 = 400.
	 */
	public void scrollToView(View selectedView) {
		int location[] = new int[] { 0, 0 };
		selectedView.getLocationInWindow(location);
		int y = (int) (location[1] - screenHeight + selectedView.getHeight() + (50*density));
		scrollView.scrollTo(0, y);
	}

	/**
	 * Sets up two buttons: one jumps to and opens the last-read chapter, the other jumps to the
	 * latest chapter. Both open the target group if needed, then highlight its row by tag after a
	 * short delay.
	 */
	public void initButton(){
		goch = true;
		Button bt1=(Button)findViewById(R.id.item_bt1);
		final Button bt2=(Button)findViewById(R.id.item_bt2);
		bt1.setVisibility(View.VISIBLE);
		bt2.setVisibility(View.VISIBLE);
		if (lastvisit==0){
			bt1.setTextColor(Color.GRAY);
			bt1.setEnabled(false);
			bt1.setVisibility(View.INVISIBLE);
		}
		bt1.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Log.i("book","lastgroup:"+lastgroup+" lastvisit:"+lastvisit);
				final String  pselect = select;
				select = "ch"+lastvisit;
				// When the last-read group's list has no adapter, it is opened through its group
				// button. The highlight then waits 200 ms so the rows exist before they are
				// searched by tag.
				if (lastgroup>0){
					LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
					final ListView lv1 = (ListView) ll.findViewWithTag("listview1"+lastgroup);
					final ListView lv2 = (ListView) ll.findViewWithTag("listview2"+lastgroup);
					if(lv1.getAdapter()==null){
						Button bt = (Button) ll.findViewWithTag("bt"+lastgroup);
						if (bt!=null) {
							bt.callOnClick();
						}
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							if (pselect!=null){
								TextView tv_ch = (TextView) lv1.findViewWithTag(pselect);
								if(tv_ch==null) tv_ch = (TextView) lv2.findViewWithTag(pselect);
								if (tv_ch!=null){
									LinearLayout ll2 = (LinearLayout)tv_ch.getParent();
									ll2.setBackgroundColor(Color.WHITE);
								}
							}
							TextView tv_ch = (TextView) lv1.findViewWithTag(select);
							if(tv_ch==null){
								tv_ch = (TextView) lv2.findViewWithTag(select);
							}
							if (tv_ch!=null){
								Log.i("book",tv_ch+"");
								LinearLayout ll1 = (LinearLayout)tv_ch.getParent();
								ll1.setBackgroundResource(R.color.color_select);
								scrollToView(tv_ch);
								// Opens the chapter with golast "1" and cancels the progress timer
								// before leaving.
								if (goch){
									Intent intent = new Intent(ItemActivity.this,ContentActivity.class);
									intent.putExtra("catid", catid);
									intent.putExtra("itemid", itemid);
									intent.putExtra("itemname", itemname);
									intent.putExtra("golast","1");
									intent.putExtra("chapterid", lastvisit+"");
									intent.putExtra("chaptername", tv_ch.getText());
									startActivity(intent);
									if (timer!=null){
										timer.cancel();
										timer=null;
									}
								}
								goch = true;
							}
						}
					}, 200);
				}
			}
		});
		bt2.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				final String  pselect = select;
				select = "ch"+latestch;
				// After initChapter, chgroup is the number of the last group built, which is the
				// group holding latestch.
				if (chgroup>0){
					LinearLayout ll = (LinearLayout) findViewById(R.id.item_chlists);
					final ListView lv1 = (ListView) ll.findViewWithTag("listview1"+chgroup);
					final ListView lv2 = (ListView) ll.findViewWithTag("listview2"+chgroup);
					if(lv1.getAdapter()==null){
						Button bt = (Button) ll.findViewWithTag("bt"+chgroup);
						if (bt!=null) {
							bt.callOnClick();
						}
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							if (pselect!=null){
								TextView tv_ch = (TextView) lv1.findViewWithTag(pselect);
								if(tv_ch==null) tv_ch = (TextView) lv2.findViewWithTag(pselect);
								if (tv_ch!=null){
									LinearLayout ll2 = (LinearLayout)tv_ch.getParent();
									ll2.setBackgroundColor(Color.WHITE);
								}
							}
							TextView tv_ch = (TextView) lv1.findViewWithTag(select);
							if(tv_ch==null) tv_ch = (TextView) lv2.findViewWithTag(select);
							if (tv_ch!=null){
								LinearLayout ll1 = (LinearLayout)tv_ch.getParent();
								ll1.setBackgroundResource(R.color.color_select);
							}
						}

					}, 100);
				}
				// Scrolls to the bottom whether or not a group was opened.
				handler.postDelayed(new Runnable() {
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 200);
			}
		});
    }
	
	/**
	 * Shortens a chapter title to at most 8 characters. For example, with itemname "Book", "Book
	 * Chapter Twelve Begins" loses the name, is cut at its last space to "Chapter Twelve", then
	 * cut to "Chapter ".
	 */
	public String getShortTitle(String title) {
		String rs = title.trim();
		if (rs.indexOf("正文")==0) rs = rs.substring(2).trim();
		if (rs.indexOf(itemname)==0) rs = rs.substring(itemname.length()).trim();
		if (rs.indexOf(" ")>5) {
			if (rs.substring(0,rs.lastIndexOf(" ")).length()>5) {
				rs = rs.substring(0,rs.lastIndexOf(" ")).trim();
			}
		}
		if (rs.length()>8) rs = rs.substring(0,8);
		return rs;
	}
	
	/**
	 * Rebuilds the chapter area from scratch, adding a header per section when there are several
	 * sections. It then adds, per group of chapters, a button, two half lists and an ad row, all
	 * tagged with the group number. Finally it hides the loading view and sets up the jump
	 * buttons.
	 */
	public void initChapter(String html) {
		if (html.indexOf("<!----###List###---->") < 0)
			return;
		// The +50 skips the list marker plus the first subtitle marker, which are 50 characters
		// together.
		String list = html.substring(html.indexOf("<!----###List###----><br><!----###Subtitle###---->") + 50).trim();
		String[] line = list.split("<!----###Subtitle###---->");
		LinearLayout ll = null;
		Button bt = null;
		LinearLayout.LayoutParams lp = null;
		ListView lv = null;
		ListView lv1 = null;
		ListView lv2 = null;
		TextView tv = null;
		String simple = " ";
		boolean single = false;
		chgroup = 0;
		ll = (LinearLayout) findViewById(R.id.item_chlists);
		ll.removeAllViews();
		for (int i = 0; i < line.length; i++) {
			String[] title = line[i].split("<br>");
			String chs;
			if (line[i].length() - title[0].length() > 4) {
				chs = line[i].substring(title[0].length() + 4);
			} else {
				chs = simple;
			}
			String val = title[0].split("\\|")[0];
			if (wx.isGB(this)) {val = wx.f2j(val);}
			val = wx.htmldecode(val);
			if (val.indexOf("&#")>0) val = wx.u2c(val);
			if (line.length > 1) {
					tv = new TextView(this);
					tv.setGravity(Gravity.CENTER);
					tv.setBackgroundResource(R.drawable.chnormal);
					tv.setTextColor(Color.GRAY);
					tv.setText(val);
					lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (40 * density));
					ll.addView(tv, lp);
			}
			if (!chs.trim().isEmpty()) {
				String[] value = chs.split("<br>");
				// A lone section of at most mingroup chapters is shown as one open group with no
				// group button.
				if (line.length <= 1 && value.length <= mingroup) {
					group = mingroup;
					single = true;
				}
				// Groups are ceil(count/group). For example, 23 chapters with group 10 give
				// 22/10+1 = 3 groups, covering indexes 0-9, 10-19 and 20-22, with p1 clamped to
				// 23.
				for (int j = 0; j < (value.length - 1) / group + 1; j++) {
					chgroup+=1;
					final int p = j * group;
					final int p1 = (j + 1) * group > value.length ? value.length : (j + 1) * group;
					try{
						// latestch ends as the id of the last chapter in the last group built; a
						// first token that is not a number leaves it unchanged.
						latestch = Integer.parseInt(value[p1-1].split(" ")[0]);
					}catch (Exception e){}
					// lastgroup is set once, to the first group with a chapter starting with
					// lastvisit plus a space. After that the loop condition skips the search.
					for(int g=p;g<=p1-1 && lastgroup<0;g++){
						if (value[g].startsWith(lastvisit+" ")){
							lastgroup=chgroup;
						}
					}
					// The group button shows the name of its first chapter, without the id.
					String val1 = value[p];
					if (val1.indexOf(" ") > 0) {
						val1 = val1.substring(val1.indexOf(" ")).trim();
					}
					if (val1.indexOf("&#")>0) val1 = wx.u2c(val1);
					val1 = wx.htmldecode(val1);
					if (wx.isGB(this)) {val1 = wx.f2j(val1);}
					bt = new Button(this);
					lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * density));
					lp.setMargins(0, 2, 0, 2);
					bt.setMaxLines(1);
					bt.setTextColor(getResources().getColor(R.color.color_chtitle));
					bt.setBackgroundResource(R.drawable.chgroup);
					bt.setGravity(Gravity.CENTER_VERTICAL);
					bt.setText(val1);
					bt.setLayoutParams(lp);
					bt.setTag("bt"+chgroup);
					final String vol = chs;
					bt.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							v.clearFocus();
							View vg = (View)v.getParent();
							// Dropping the 2-character "bt" prefix from the tag gives the group
							// number used to find that group's views.
							String t = ((String) v.getTag()).substring(2);
							currentgroup = Integer.parseInt(t);
							ListView l = (ListView) vg.findViewWithTag("listview"+t);
							ListView l1 = (ListView) vg.findViewWithTag("listview1"+t);
							ListView l2 = (ListView) vg.findViewWithTag("listview2"+t);
							if (l != null) {
								// The visibility to apply is the opposite of the first list's, so
								// a second click collapses the group. Every group is emptied and
								// hidden first, so at most one group is expanded.
								int vis = l1.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
								for (int gp = 1; gp <= chgroup; gp++) {
									ListView lg = (ListView) vg.findViewWithTag("listview1"+gp);
									if (lg != null) {
										lg.setAdapter(null);
										lg.setVisibility(View.GONE);
									}
									ListView lg1 = (ListView) vg.findViewWithTag("listview2"+gp);
									if (lg1 != null) {
										lg1.setAdapter(null);
										lg1.setVisibility(View.GONE);
									}
									LinearLayout lg2 = (LinearLayout)vg.findViewWithTag("llad"+gp);
									lg2.removeAllViews();
								}
								if (vis == View.VISIBLE) {
									LinearLayout llad = (LinearLayout)vg.findViewWithTag("llad"+t);

									expandChapter(l1,l2,vol, p, p1 - 1,currentgroup);
									l1.setVisibility(vis);
									l2.setVisibility(vis);

									final Button btn = (Button) v;
									// The scroll waits 50 ms so the expanded lists are laid out
									// before the button's top is read.
									handler.postDelayed(new Runnable() {
										public void run() {
											LinearLayout ll1 = (LinearLayout) findViewById(R.id.item_chlists);
											scrollView.scrollTo(0,ll1.getTop() + btn.getTop());
										}
									}, 50);
								}
							}
						}
					});

					lv = new ListView(this);
					lv.setTag("listview"+chgroup);
					lv.setVisibility(View.GONE);
					lv.setDividerHeight(1);
					lv.setVerticalScrollBarEnabled(false);

					lv1 = new ListView(this);
					lv1.setTag("listview1"+chgroup);
					lv1.setVisibility(View.GONE);
					lv1.setDividerHeight(1);
					lv1.setVerticalScrollBarEnabled(false);

					lv2 = new ListView(this);
					lv2.setTag("listview2"+chgroup);
					lv2.setVisibility(View.GONE);
					lv2.setDividerHeight(1);
					lv2.setVerticalScrollBarEnabled(false);

					LinearLayout llad = new LinearLayout(this);
					llad.setGravity(Gravity.CENTER);
					llad.setBackgroundColor(Color.argb(255,240,240,240));
					llad.setTag("llad"+chgroup);
					llad.setPadding(0,3,0,3);
					llad.setVisibility(View.GONE);
					LinearLayout.LayoutParams lpad = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					// In single mode the group button is left out and the whole section is
					// expanded at once, after which the loop stops.
					if (!single) {
						ll.addView(bt);
						ll.addView(lv);
						ll.addView(lv1);
						ll.addView(llad, lpad);
						ll.addView(lv2);
					}else{
						ll.addView(lv);
						ll.addView(lv1);
						ll.addView(llad, lpad);
						ll.addView(lv2);
						expandChapter(lv1,lv2,chs, 0, value.length - 1,chgroup);
						break;
					}
				}
			}
		}
		layout_loading.setVisibility(View.GONE);
		initButton();
	}

	/**
	 * Splits chapters p..p1 between two lists, with the first (count/2) going to lv1 and the rest
	 * to lv2. For example, indexes 10-19 give 5 and 5, and 3 chapters give 1 and 2.
	 */
	public void expandChapter(final ListView lv1,final ListView lv2,String val,int p,int p1,final int group) {
		String[] value = val.split("<br>");
		int height = (p1 - p + 1) / 2;
		String tmp = "", tmp1 = "";
		int cnt = 0, cnt1 = 0;
		// first half of the range goes to lv1, the rest to lv2
		for (int m = p,jj=0; m <= p1; m++,jj++) {
			if (jj < height){
				cnt ++;
				tmp += value[m]+ "|";
			} else {
				cnt1 ++;
				tmp1 += value[m]+ "|";
			}
		}
		if (tmp.endsWith("|")){tmp = tmp.substring(0, tmp.length() - 1);	}
		if (tmp1.endsWith("|")){tmp1 = tmp1.substring(0, tmp1.length() - 1);}
		final String[] ss = tmp.split("\\|");
		final String[] ss1 = tmp1.split("\\|");
		// A row click records this group as lastgroup so the continue button can reopen it. It
		// passes the row's id and name text to ContentActivity.
		OnItemClickListener listClick = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				lastgroup = group;
				Intent intent = new Intent(ItemActivity.this,ContentActivity.class);
				TextView tid = (TextView) view.findViewById(R.id.chid);
				TextView tname = (TextView) view.findViewById(R.id.chname);
				intent.putExtra("catid", catid);
				intent.putExtra("itemid", itemid);
				intent.putExtra("itemname", itemname);
				intent.putExtra("chapterid", tid.getText());
				intent.putExtra("chaptername", tname.getText());
				if (timer!=null){
					timer.cancel();
				}
				startActivity(intent);
			}
		};
		if (!tmp.isEmpty()) {
			lv1.setAdapter(new LoaderAdapter(this,ss));
			lv1.setOnItemClickListener(listClick);
			ViewGroup.LayoutParams layoutParams = lv1.getLayoutParams();
			// Each list is sized at 50 dp per row so it shows every row inside the outer
			// ScrollView.
			layoutParams.height = cnt * (int) (50 * getResources().getDisplayMetrics().density);
			lv1.setLayoutParams(layoutParams);
			lv1.setVisibility(View.VISIBLE);
		} else {
			lv1.setVisibility(View.GONE);
		}
		if (!tmp1.isEmpty()) {
			lv2.setAdapter(new LoaderAdapter(this,ss1));
			lv2.setOnItemClickListener(listClick);
			ViewGroup.LayoutParams layoutParams = lv2.getLayoutParams();
			layoutParams.height = cnt1 * (int) (50 * getResources().getDisplayMetrics().density);
			lv2.setLayoutParams(layoutParams);
			lv2.setVisibility(View.VISIBLE);
		} else {
			lv2.setVisibility(View.GONE);
		}
	}

    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home:
			// Leaving by the home button cancels the progress timer before finishing.
			if (timer!=null){
				timer.cancel();
			}
    		finish();
    		break;
    	default:
    	}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adapter over "id name" strings; getItem and getItemId both return the position itself.
	 */
	public class LoaderAdapter extends BaseAdapter {

		private Context mContext;
		private int mCount;
		private String[] itemarray;
		
		public LoaderAdapter(Context context, String[] value) {
			mContext = context;
			itemarray = value;
			mCount = value.length;
		}

		public int getCount() {
			return mCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_ch, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.chname);
				holder.id = (TextView) convertView.findViewById(R.id.chid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String val = itemarray[position % itemarray.length];
			if (!val.isEmpty()) {
				String chid = val.split(" ")[0];
				String chname = "";
				// The name is everything after the first space with &nbsp; turned into spaces; a
				// value with no space gets an empty name.
				if (val.indexOf(" ")>0){
					chname = val.substring(val.indexOf(" ")).trim().replace("&nbsp;"," ").trim();
				}
				if (chname.indexOf("&#")>0) chname = wx.u2c(chname);
				if (wx.isGB(parent.getContext())) {chname = wx.f2j(chname); }
				holder.id.setText(chid);
				holder.name.setText(chname);
				// The continue and latest buttons find rows by this tag through select.
				holder.name.setTag("ch"+chid);
				// Chapters whose id appears in history, wrapped in commas, are drawn in light
				// grey.
				if (history.indexOf(","+chid+",")>=0) {
					holder.name.setTextColor(Color.LTGRAY);
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's two text views so a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		public TextView id;
		public TextView name;
	}

}
