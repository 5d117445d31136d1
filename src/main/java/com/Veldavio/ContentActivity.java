/*
 * Shows one chapter of a text item as generated HTML in a web view, with ad views laid over
 * placeholder tables in the page. onCreate reads the item and chapter ids from the intent and
 * calls loadNew, which runs wx.gethtml on a worker thread and hands the result to handler as
 * message 1, so initView runs on the UI thread. initView builds the page, loads it into a fresh
 * ScrollWebview inside the Scroll container, and wires the touch, scroll and link callbacks. The
 * page's getadpos script reports placeholder offsets into adPos through jsobject, and resetADS
 * uses them to move ad views as the reader scrolls. A Timer drives auto-scroll through handler
 * message 2, and the menu's colour, size and speed choices go to wx.saveSetting under keys that
 * initView reads back through wx.getSetting on the next load.
 */
package com.Veldavio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.fenrimex.ad.Fenrimex;
import com.fenrimex.ad.view.FenriMexWebView;
import com.fenrimex.ad.view.FenriMexWebView.MODEL;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity state below is shared by the UI-thread callbacks, the handler and the JavaScript
 * bridge; NewApi lint checks are suppressed for the whole class.
 */
@SuppressLint("NewApi")
public class ContentActivity extends AppCompatActivity {
	Context context = this;
	/**
	 * Base of every chapter URL; loadNew appends "/texts/catid/itemid/chapterid.html".
	 */
	final String appUrl = "http://app.reader.example:88";
	ScrollWebview webView;
	/**
	 * Gesture states kept in mode: PRESS after the first finger goes down, DRAG once it moves,
	 * ZOOM after a second finger lands more than 10 px from the first.
	 */
	static final int NONE = 0;
	static final int PRESS = 1;
	static final int DRAG = 2;
	static final int ZOOM = 3;
	static final int ANIM = 4;
	/**
	 * Counts the in-text placeholder tables AD1..AD10 that initView inserts; capped at 10.
	 */
	int adCount = 0;
	int mode = NONE;
	int progress = 0;
	/**
	 * Remaining pixels for ScrollPage; each step consumes a tenth of what is left.
	 */
	int pageheight;
	/**
	 * Pixels per auto-scroll tick, where 0 means off; with timerdelay (ms between ticks) and sbPos
	 * (seek bar position) it is stored as "autoScroll timerdelay sbPos" under the AutoScroll
	 * setting.
	 */
	int autoScroll = 0;
	int sbPos = 0;
	int timerdelay = 20;
	int screenWidth, screenHeight;
	/**
	 * Index of the placeholder that last received the roaming ad in resetADS.
	 */
	int adAtPos = 0;
	/**
	 * Set from the text size as (size - 18) * 4, so 24 gives 24, 32 gives 56 and 18 gives 0.
	 */
	int adPosAdjust = 0;
	/**
	 * Height in CSS px of each AD1..AD10 placeholder table.
	 */
	int adheight = 125;
	/**
	 * Last computed left edge used to centre an ad view horizontally.
	 */
	int adx = 0;
	int[] filesize, loadsize;
	float density;
	PointF start = new PointF();
	PointF stop = new PointF();
	PointF mid = new PointF();
	/**
	 * oldDist is the two-finger spacing at the start of a pinch; the zoom scale is the new spacing
	 * divided by it.
	 */
	float touchx, touchy, oldDist = 1f;
	Scroll scroll;
	boolean firstload = true;
	Button btnext, btprev, bt_page;
	String adfirst = "", adbottom = "", adtop = "", adfulls = "",adminute="60", next, prev,
			nextid, previd, fenrimex="", facebook="", nativead="";
	/**
	 * Space-separated CSS-px offsets of AD0..AD11, with -1 for any missing element; written
	 * asynchronously by JsObject.returnValue.
	 */
	String adPos;
	String itemid, catid, chapterid, itemname, chaptername, url, filename;
	Date starttime, stoptime;

	/**
	 * Reads screen metrics and the intent extras, sets up the hidden action bar, then starts the
	 * chapter load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;

		Intent intent = getIntent();
		catid = intent.getStringExtra("catid");
		itemid = intent.getStringExtra("itemid");
		itemname = intent.getStringExtra("itemname");
		chapterid = intent.getStringExtra("chapterid");
		chaptername = intent.getStringExtra("chaptername");

		ActionBar actionBar = getSupportActionBar();
		// Without a support action bar the method returns here, so nothing is loaded.
		if (actionBar == null)
			return;
		actionBar.setTitle(itemname + " " + chaptername);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(null);
		actionBar.setLogo(null);
		// The title is still set so it is ready if the bar is ever shown again.
		actionBar.hide();

		// loadNew runs before client is built, so client exists only once the load has started.
		loadNew();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Shows the spinner, starts the background fetch, then records history and the bookmark and
	 * resolves prev/next. handler belongs to the UI thread and this method runs there, so message
	 * 1 cannot be handled until this method has returned, and prev/next are set before initView
	 * reads them.
	 */
	private void loadNew() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.content_load);
		if (pb != null)
			pb.setVisibility(ProgressBar.VISIBLE);
		TextView tv = (TextView) findViewById(R.id.content_loadtext);
		if (tv != null)
			tv.setVisibility(TextView.VISIBLE);

		// Example: catid "a", itemid "b", chapterid "c" gives appUrl + "/texts/a/b/c.html", and
		// the same relative path under the cache dir for filename.
		url = appUrl + "/texts/" + catid + "/" + itemid + "/" + chapterid + ".html";
		filename = getCacheDir() + "/texts/" + catid + "/" + itemid + "/"
				+ chapterid + ".html";
		// The fetch stays off the UI thread; only the Message carries its result back to handler.
		Thread newthread = new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = wx.gethtml(url, filename);
				handler.sendMessage(msg);
			}
		};
		newthread.start();

		// Decoding happens only when the name holds "%"; a malformed escape throws
		// IllegalArgumentException, which is swallowed and leaves the name unchanged.
		try {
			if (chaptername.indexOf("%") >= 0)
				chaptername = URLDecoder.decode(chaptername, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
		}
		db.addHistory(this, itemid, itemname, chapterid, chaptername, progress);
		db.updateBookmark(this, itemid, itemname);

		getPrevNext();
	}

	/**
	 * Builds the chapter page from data (lines joined by "<br>") and sets up every per-page
	 * listener; called through handler for each load, including reloads from resetWebView.
	 */
	private void initView(String data) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.content_load);
		pb.setVisibility(ProgressBar.INVISIBLE);
		TextView tv = (TextView) findViewById(R.id.content_loadtext);
		tv.setVisibility(ProgressBar.INVISIBLE);

		scroll = (Scroll) findViewById(R.id.scroll);
		// A new ScrollWebview replaces any earlier one so repeated loads do not stack web views.
		scroll.removeAllViews();
		webView = new ScrollWebview(this);
		scroll.addView(webView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// Only results longer than 100 characters are passed to wx.saveHtml.
		if (data.length() > 100)
			wx.saveHtml(filename, data);

		ImageView iv = (ImageView) findViewById(R.id.content_back);

		bt_page = (Button) findViewById(R.id.content_percent);
		bt_page.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveToLeft();
			}
		});

		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (timer != null)
					timer.cancel();
				finish();
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		String first = wx.getSetting(this, "First");

		// When wx.isGB is true, the title, each line and the prev/next names pass through wx.f2j
		// before use.
		if (wx.isGB(this))
			chaptername = wx.f2j(chaptername);

		// Page header: the chapter title, then the AD0 placeholder (90 px high) that ad0 sits
		// beside.
		String html = "<style>A:link,A:visited{text-decoration:none;}</style>"
				+ "<p align=center style='height:40px;margin-top:40px;'><b>"
				+ chaptername + "</b></p>"
				+ "<table border=0  id='AD0' width=100% height=90 ><tr><td></td></tr></table>";

		if (first == null || first.isEmpty()) {
			html += "<br><a href=go://up>"
					+ getResources().getString(R.string.goup) + "</a><br><br>";
			wx.saveSetting(this, "First", "1");
		}

		// getadpos() reports the page offsets of the AD0..AD11 placeholders back to jsobject
		html += "<script>function gety(ele) {var obj=document.getElementById(ele);if(obj==undefined) return ''; "
				+ "var curtop = 0;if (obj.offsetParent){while (obj.offsetParent){curtop += obj.offsetTop;"
				+ "obj = obj.offsetParent;}}else if (obj.y) curtop += obj.y;return curtop;} "
				+ "function getadpos(){var str='';for(var i=0;i<=11;i++){var s=gety('AD'+i);if(s=='') s='-1'; str+=s+' '}; "
				+ "jsobject.returnValue(str);} </script>";

		// addata collects the whole page; an empty TextSize setting falls back to 24, and a
		// non-numeric one makes parseInt throw.
		String addata = html;
		String textsize = wx.getSetting(this, "TextSize");
		if (textsize == null || textsize.isEmpty()) {
			textsize = "24";
			adPosAdjust = (Integer.parseInt(textsize) - 18) * 4;
			addata += "<script>document.body.style.fontSize='" + textsize
					+ "px';</script>";
		} else {
			adPosAdjust = (Integer.parseInt(textsize) - 18) * 4;
			addata += "<script>document.body.style.fontSize='" + textsize
					+ "px';</script>";
		}

		// Splits the text into lines, skips blank ones and inserts a placeholder after roughly
		// every screenful. bw counts characters and bl counts lines since the last placeholder.
		String[] sps = data.split("<br>");
		adCount = 0;
		int bw = 0, bl = 0;
		for (int i = 0; i < sps.length; i++) {
			if (sps[i].trim().isEmpty())
				continue;
			// Lines holding a long run of dashes, hyphens or equals signs become a plain
			// underscore rule.
			if (sps[i].indexOf("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014") >= 0)
				sps[i] = "______________";
			if (sps[i].indexOf("----------") >= 0)
				sps[i] = "______________";
			if (sps[i].indexOf("==========") >= 0)
				sps[i] = "______________";
			if (wx.isGB(this))
				addata += wx.f2j(sps[i].trim()) + "<br>";
			else
				addata += sps[i].trim() + "<br>";
			bw += sps[i].length();
			bl += 1;
			// Example: 13 short lines push bl to 13, above 12, so AD1 is inserted and both
			// counters reset; an 800-character paragraph triggers one on its own. After AD10 the
			// counters still reset, but no more tables are added.
			if (bw > 700 || bl > 12) {
				if (adCount < 10) {
					adCount += 1;
					addata += "<table border=0  id='AD" + adCount + "' width=100% height=" + adheight
							+ " style=\"margin-top:10px\"><tr><td>&nbsp;</td></tr></table>";
				}
				bw = 0;
				bl = 0;
			}
		}
		if (wx.isGB(this)) {
			if (prev != null && !prev.isEmpty())
				prev = wx.f2j(prev);
			if (next != null && !next.isEmpty())
				next = wx.f2j(next);
		}

		addata += "<br><a href=go://up>"
				+ getResources().getString(R.string.goup) + "</a><br>";
		if (prev != null && !prev.isEmpty())
			addata += "<br><a href='go://" + previd + "/" + prev.replace("'", "%27") + "'>"
					+ getResources().getString(R.string.prev) + ":" + prev + "</a>";
		addata += "<table border=0  id='AD11' width=100% height=255 style=\"margin-top:5px\"><tr><td>&nbsp;</td></tr></table>";
		if (next != null && !next.isEmpty())
			addata += "<a href='go://" + nextid + "/" + next.replace("'", "%27") + "'>"
					+ getResources().getString(R.string.next) + ":" + next
					+ "</a><br>";
		else
			addata += "<br>";
		addata += "<br><br><br><br><br><br>";

		// Colour and font size are applied by scripts placed after the body content, and the
		// stored hex string is used as given.
		String textcolor = wx.getSetting(this, "TextColor");
		if (textcolor != null && !textcolor.isEmpty())
			addata += "<script>document.body.style.color='#" + textcolor + "';</script>";

		String bgcolor = wx.getSetting(this, "BgColor");
		if (bgcolor != null && !bgcolor.isEmpty()) {
			// Subtracting 0x1000000 turns six hex digits into an opaque ARGB int, e.g. "123456":
			// 0x123456 - 0x1000000 = 0xFF123456.
			int bg = Integer.parseInt(bgcolor, 16) - 0x1000000;
			webView.setBackgroundColor(bg);
		}
		webView.loadData(addata, "text/html; charset=utf-8", null);
		webView.addJavascriptInterface(new JsObject(), "jsobject");

		// Consuming long clicks stops the web view's own long-press handling.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// Percent is y * 100 / scroll range, clamped to 0..100; e.g. y 450 of range 900 shows
		// "50%", and 0 shows the option label.
		scroll.setScrollViewListener(new Scroll.ScrollViewListener() {
			public void onScrollChanged(Scroll scrollView, int x, int y,
					int oldx, int oldy) {
				int maxy = scrollView.getScrollRange();
				int p = 0;
				if (maxy > 0)
					p = y * 100 / maxy;
				if (p < 0)
					p = 0;
				if (p > 100)
					p = 100;
				Button bt = (Button) findViewById(R.id.content_percent);
				if (p > 0)
					bt.setText(p + "%");
				else
					bt.setText(R.string.option);
				resetADS(y);
			}
		});

		// contentHeight is in CSS px, so it is multiplied by density before subtracting the view
		// height; e.g. 1000 * 2 - 800 gives maxy 1200, and y 600 shows "50%".
		webView.setOnScrollChangedCallback(new ScrollWebview.OnScrollChangedCallback() {
			public void onScroll(int x, int y) {
				int maxy = (int) (webView.getContentHeight() * density) - webView.getHeight();
				int p = 0;
				if (maxy > 0) 
				 p = y * 100 / maxy;
				if (p < 0)
					p = 0;
				if (p > 100)
					p = 100;
				Button bt = (Button) findViewById(R.id.content_percent);
				if (p > 0)
					bt.setText(p + "%");
				else
					bt.setText(R.string.option);
				resetADS(y);
			}
		});

		// Classifies gestures but returns false, so the web view still scrolls and zooms itself.
		// On release, a rightward swipe over 120 dp with under 60 dp of vertical drift closes the
		// page, a leftward one over 60 dp opens the menu, and movement under 4 dp counts as a tap.
		webView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = PRESS;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mode == DRAG || mode == PRESS) {
						stop.set(event.getX(), event.getY());
						if ((stop.x - start.x) > 120 * density
								&& Math.abs(stop.y - start.y) < 60 * density) {
							moveToRight();
						} else if ((start.x - stop.x) > 60 * density
								&& Math.abs(stop.y - start.y) < 60 * density) {
							moveToLeft();
						} else {
							if (distance(start, stop) < 4 * density) {
								press();
							}
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == PRESS)
						mode = DRAG;
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x,
								event.getY() - start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							float scale = newDist / oldDist;
							matrix.set(savedMatrix);
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
						// While pinching, the current scale is saved as a percentage (1.5 becomes
						// "150"), and offsets are requested again because the layout moved.
						int size = (int) (webView.getScale() * 100);
						wx.saveSetting(view.getContext(), "Zoom", "" + size);
						resetAdPos();
					}
					break;
				}
				return false;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("go://")) {
					if (url.startsWith("go://up")) {
						if (timer != null)
							timer.cancel();
						finish();
						return true;
					}
					if (url.startsWith("go://menu")) {
						moveToLeft();
						return true;
					}
					String chapter = url.substring(5);
					chapterid = chapter.split("/")[0];
					chaptername = chapter.substring(chapter.indexOf("/") + 1);
					resetWebView();
					return true;
				} else {
					return false;
				}
			}
		});

		// The stored value must have three space-separated integers, e.g. "1 20 60"; fewer parts
		// make the split indexing throw.
		String autos = wx.getSetting(this, "AutoScroll");
		if (autos != null && !autos.isEmpty()) {
			autoScroll = Integer.parseInt(autos.split(" ")[0]);
			timerdelay = Integer.parseInt(autos.split(" ")[1]);
			sbPos = Integer.parseInt(autos.split(" ")[2]);
			if (autoScroll > 0)
				SetAutoScroll(true);
		}

		// initADS needs the new webView as the parent of its ad views, and initMenu reads the
		// sbPos restored just above.
		initADS();
		initMenu();
		initTracker();
	}

	public void resetADS() {
		resetADS(0);
	}

	/**
	 * Converts scrollY to CSS px, then moves the "ad1" view to the first placeholder from AD1 up
	 * whose offset lies within 100 px of the visible band (the "ad11" view for index 11). It uses
	 * the adPos already held, since the resetAdPos reply arrives later. Example: density 2,
	 * scrollY 2000 gives y 1000, and AD3 at 1200 puts ad1 at params.y 2400.
	 */
	public void resetADS(int scrollY) {
		int y = (int) (scrollY / density);
		int vh = webView.getHeight();
		resetAdPos();
		if (adPos==null||adPos.isEmpty()) return;
		String pos[]=adPos.split(" ");
		for(int i=1;i<pos.length;i++){
			int ypos=Integer.parseInt(pos[i]);
			if (ypos>=0&&ypos>y-100&&ypos<y+vh+100){
				adAtPos=i;
				View ad= webView.findViewWithTag("ad"+(i>10?"11":"1"));
				if (ad!=null){
					AbsoluteLayout.LayoutParams params=(AbsoluteLayout.LayoutParams)ad.getLayoutParams();
					params.y = (int) (ypos*density);
					ad.setLayoutParams(params);
					ad.setVisibility(View.VISIBLE);
					ad.setLongClickable(true);
				}
				break;
			}
		}
		// The bottom ad is pinned to AD11 on every call; getadpos emits twelve values, so pos[11]
		// is present once any reply has arrived.
		View ad= webView.findViewWithTag("ad11");
		if (ad!=null){
			AbsoluteLayout.LayoutParams params=(AbsoluteLayout.LayoutParams)ad.getLayoutParams();
			params.y = (int) (Integer.parseInt(pos[11]) * density);
			ad.setLayoutParams(params);
			ad.setVisibility(View.VISIBLE);
			ad.setLongClickable(true);
		}
	}

	/**
	 * Reads the ad configuration from the ADS setting and creates each of the three ad views (tags
	 * ad1, ad11, ad0) at most once per web view. adbottom and adtop override adfirst for their
	 * slots, and adfirst defaults to "fenrimex".
	 */
	public void initADS() {
		String ads = wx.getSetting(this, "ADS");
		String first = wx.getAD(ads, "");
		adfirst = wx.getAD(ads, "adfirst");
		fenrimex = wx.getAD(ads, "fenrimex");
		facebook = wx.getAD(ads, "facebook");
		adbottom = wx.getAD(ads, "adbottom");
		adtop = wx.getAD(ads, "adtop");
		nativead = wx.getAD(ads, "native");		
		adfulls = wx.getAD(ads, "adfulls");
		adminute = wx.getAD(ads, "adminute");
		if (adfirst.isEmpty())
			adfirst = "fenrimex";
		if (fenrimex.isEmpty()&&wx.is8BookApp(this))
			fenrimex = "YOUR_FENRIMEX_ID";
		if (facebook.isEmpty()&&wx.is8BookApp(this))
			facebook = "YOUR_FACEBOOK_PLACEMENT_ID";
		if (nativead.isEmpty()&&wx.is8BookApp(this))
			nativead = "YOUR_FACEBOOK_PLACEMENT_ID";
		String test = wx.getAD(ads, "test");
		Log.i("comic", "ver:" + wx.getVersion(this) + " test:" + test);
		// When the test value is non-empty and appears in the version string, no ad views are
		// created.
		if (!test.isEmpty() && wx.getVersion(this).indexOf(test) >= 0)
			return;
		if (test.equals(wx.getVersion(this)))
			return;

		int min=60;
		if (!adminute.isEmpty()) min=Integer.parseInt(adminute);
		long minnow=System.currentTimeMillis() / (60 * 1000);
		long minold = 0;
		minold = wx.getSetting(this, "lastAdFull")
				.isEmpty() ?  0: Long.parseLong(wx.getSetting(this, "lastAdFull"));		
		Log.i("comic","minnow:"+minnow+" minold:"+minold+" min:"+min);

		// Children are found by tag, so a slot is created only if the current web view lacks it;
		// resetWebView clears them and the next load builds them again.
		if (webView.findViewWithTag("ad1") == null) {
			if (adfirst.equals("fenrimex")) {
				XmlResourceParser parser = getResources().getXml(R.xml.fenrimex);
				FenriMexWebView fenriMexWebView = new FenriMexWebView(this, Xml.asAttributeSet(parser));
				fenriMexWebView.setTag("ad1");
				// Centres the ad, e.g. width 1080 and density 3: 540 - 480 = 60. It starts
				// off-screen at a negative y until resetADS moves it.
				adx=screenWidth / 2 - (int) (320 * density) / 2;
				int adpy=(int) (-500 * density);
				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						adx, adpy);
				webView.addView(fenriMexWebView, layoutParams);
				Fenrimex.getInstance().init(fenrimex);
				fenriMexWebView.run(MODEL.M320x50);
			} else if (adfirst.equals("admob")) {
				AdView av = new AdView(this);
				av.setAdUnitId(first);
				av.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				av.setAdSize(AdSize.LARGE_BANNER);
				av.setTag("ad1");
				adx=screenWidth / 2 - (int) (AdSize.LARGE_BANNER.getWidth() * density) / 2;
				int adpy=(int) (-200 * density);
				AbsoluteLayout.LayoutParams adParams = new AbsoluteLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
						adx, adpy);
				av.setLayoutParams(adParams);
				AdRequest adRequest = new AdRequest.Builder().build();
				av.loadAd(adRequest);
				webView.addView(av);
			}
		}

		if (webView.findViewWithTag("ad11") == null) {
			String ad11 = adfirst;
			if (!adbottom.isEmpty())
				ad11 = adbottom;
			if (ad11.equals("fenrimex")) {
				XmlResourceParser parser = getResources().getXml(R.xml.fenrimex250);
				FenriMexWebView fenriMexWebView = new FenriMexWebView(this, Xml.asAttributeSet(parser));
				fenriMexWebView.setTag("ad11");
				adx=screenWidth / 2 - (int) (300 * density) / 2;
				int adpy=(int) (-500 * density);
				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						adx, adpy);
				webView.addView(fenriMexWebView, layoutParams);
				Fenrimex.getInstance().init(fenrimex);
				fenriMexWebView.run(MODEL.M300x250);
			} else if (ad11.equals("admob")) {
				AdView av = new AdView(this);
				av.setAdUnitId(first);
				av.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				av.setAdSize(AdSize.MEDIUM_RECTANGLE);
				av.setTag("ad11");
				adx=screenWidth / 2 - (int) (AdSize.MEDIUM_RECTANGLE.getWidth() * density) / 2;
				int adpy=(int) (-500 * density);
				AbsoluteLayout.LayoutParams adParams = new AbsoluteLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
						adx, adpy);
				av.setLayoutParams(adParams);
				AdRequest adRequest = new AdRequest.Builder().build();
				av.loadAd(adRequest);
				webView.addView(av);
			}
		}
		
		// ad0 stays at a fixed 120 dp near the title; resetADS never moves it because its loop
		// starts at index 1.
		if (webView.findViewWithTag("ad0") == null) {
			String ad0=adfirst;
			if (!adtop.isEmpty()) ad0=adtop;
			if (ad0.equals("fenrimex")) {
				XmlResourceParser parser = getResources().getXml(R.xml.fenrimex);
				FenriMexWebView fenriMexWebView = new FenriMexWebView(this, Xml.asAttributeSet(parser));
				fenriMexWebView.setTag("ad0");
				adx=screenWidth / 2 - (int) (320 * density) / 2;
				int adpy=(int) (120 * density);
				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						adx, adpy);
			  fenriMexWebView.setLayoutParams(layoutParams);
				webView.addView(fenriMexWebView, layoutParams);
				Fenrimex.getInstance().init(fenrimex);
				fenriMexWebView.run(MODEL.M320x50);
			} else if (ad0.equals("admob")) {
				AdView av = new AdView(this);
				av.setAdUnitId(first);
				av.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				av.setAdSize(AdSize.BANNER);
				av.setTag("ad0");
				adx=screenWidth / 2 - (int) (AdSize.LARGE_BANNER.getWidth() * density) / 2;
				int adpy=(int) (120 * density);
				AbsoluteLayout.LayoutParams adParams = new AbsoluteLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
						adx, adpy);
				av.setLayoutParams(adParams);
				AdRequest adRequest = new AdRequest.Builder().build();
				av.loadAd(adRequest);
				webView.addView(av);
			}
		}

		resetAdPos();
	}

	/**
	 * Removes the ad views and the web view, then starts a full reload for the current chapterid.
	 */
	public void resetWebView() {
		webView.removeAllViews();
		scroll.removeAllViews();
		loadNew();
	}

	/**
	 * Runs getadpos in the page; the result arrives later through jsobject, not as a return value.
	 */
	public void resetAdPos() {
		webView.loadUrl("javascript:getadpos()");
	}

	@JavascriptInterface
	public void returnValue(String value) {
		adPos = value;
	}

	/**
	 * Registered as "jsobject"; receives strings such as "120 800 -1 ... 2400 ", where the
	 * trailing space gives no extra element when split.
	 */
	class JsObject {
		@JavascriptInterface
		public void returnValue(String value) {
			adPos = value;
		}
	}

	/**
	 * Finds the neighbouring chapters in the item's list file, which holds "id name" entries
	 * separated by "<br>" after the list and subtitle markers. If a file with the same path exists
	 * under external storage, that copy is read instead.
	 */
	public void getPrevNext() {
		 String book = getCacheDir() + "/text/"+ itemid+ ".html";
		String data = "";
		prev = next = previd = nextid = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File SDCardRoot= Environment.getExternalStorageDirectory();
			File file = new File(SDCardRoot, book);
			if (file.exists()) book=file.toString();
		}
		File myFile = new File(book);
		if (myFile.exists()) {
			data = wx.getfile(book);
		}
		// Without the list marker all four fields stay null and the page shows no prev/next links.
		int lx = data.indexOf("<!----###List###---->");
		if (lx < 0)
			return;
		String lists = data.substring(data.indexOf("<!----###List###----><br><!----###Subtitle###---->")
				+ "<!----###List###----><br><!----###Subtitle###---->".length())
				.trim();

		String[] sps = lists.split("<br>");
		for (int i = 0; i < sps.length; i++) {
			// Example: entries "0 Intro", "1 A", "2 B" with chapterid "2" give previd "1" and prev
			// "A"; there is no later entry, so next stays null. The backward scan stops at index
			// 1.
			if (sps[i].startsWith(chapterid + " ")) {
				for (int j = i + 1; j < sps.length; j++) {
					if (sps[j].indexOf(" ") > 0) {
						nextid = sps[j].split(" ")[0];
						// The name is the text after the id with "&nbsp;" removed and trimmed,
						// e.g. "7 &nbsp;Tail" gives "Tail".
						next = sps[j].substring(nextid.length()).replace(
								"&nbsp;", "").trim();
						break;
					}
				}
				for (int j = i - 1; j > 0; j--) {
					if (sps[j].indexOf(" ") > 0) {
						previd = sps[j].split(" ")[0];
						prev = sps[j].substring(previd.length()).replace(
								"&nbsp;", "").trim();
						break;
					}
				}
				break;
			}
		}
		Log.i("book", prev + " " + next);
	}

	/**
	 * Scrolls by a tenth of the remaining pageheight per call, e.g. 1000 gives steps of 100, 90,
	 * 81; a step is skipped when no more than inc remains below the view. The timer stops once
	 * pageheight reaches 0.
	 */
	private void ScrollPage() {
		if (pageheight > 0) {
			int inc = pageheight / 10;
			pageheight -= inc;
			if (webView.getContentHeight() * webView.getScale()
					- (webView.getHeight() + webView.getScrollY()) > inc) {
				webView.scrollBy(0, inc);
			}
		}
		if (pageheight == 0 && timer != null) {
			timer.cancel();
			timer = null;
			task = null;
		}
	}

	/**
	 * Any running timer is cancelled first, so at most one exists. The Timer thread only posts
	 * message 2, and the scrolling happens in AutoScroll on the UI thread. The period is fixed at
	 * schedule time, so a speed change needs a new timer, and Timer.schedule rejects a period of 0
	 * or less.
	 */
	private void SetAutoScroll(boolean start) {
		if (timer != null) {
			timer.cancel();
			timer = null;
			task = null;
		}
		if (start && timer == null) {
			timer = new Timer();
			task = new TimerTask() {
				public void run() {
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			};
			timer.schedule(task, 200, timerdelay);
		}
	}

	/**
	 * Scrolls the Scroll container by autoScroll px each tick, e.g. 1 px every 20 ms is about 50
	 * px/s, and stops the timer at the bottom of the range.
	 */
	private void AutoScroll() {
		if (autoScroll > 0) {
			if (scroll.getScrollY() >= scroll.getScrollRange())
				SetAutoScroll(false);
			else
				scroll.scrollBy(0, autoScroll);
		}
	}

	private void moveToRight() {
		Log.i("book", "move right");
		finish();
	}

	private void moveToLeft() {
		Log.i("book", "move left");
		LinearLayout lv = (LinearLayout) findViewById(R.id.content_menu);
		lv.setVisibility(LinearLayout.VISIBLE);
	}

	/**
	 * With the menu open, a tap outside its top-to-bottom band hides it; otherwise a tap pauses or
	 * resumes auto-scroll when a speed is set.
	 */
	private void press() {
		LinearLayout lv = (LinearLayout) findViewById(R.id.content_menu);
		Log.i("book", " press " + lv.getTop() + " " + lv.getBottom() + " " + stop.y);
		if (lv.getVisibility() == LinearLayout.VISIBLE) {
			if (stop.y < lv.getTop() || stop.y > lv.getBottom())
				lv.setVisibility(LinearLayout.INVISIBLE);
		} else {
			if (autoScroll > 0) {
				if (timer == null)
					SetAutoScroll(true);
				else
					SetAutoScroll(false);
			} else
				Log.i("book", "press " + webView.getScrollY() + " "
						+ (webView.getContentHeight() * density));
		}
	}

	private float distance(PointF p1, PointF p2) {
		float x = p1.x - p2.x;
		float y = p1.y - p2.y;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Distance between the first two pointers; only called for multi-touch events.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Created during activity construction, so it runs on the UI thread. Codes: 1 builds the page
	 * from the fetched text, 2 is an auto-scroll tick, 3 repositions ads, 4 is a page-scroll step.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == 1) {
				initView((String) message.obj);
			}
			if (message.what == 2) {
				AutoScroll();
			}
			if (message.what == 3) {
				resetADS();
			}
			if (message.what == 4) {
				ScrollPage();
			}
			if (message.what == 9) {
				Log.i("comic", "ad finish");
			}
		}
	};

	/**
	 * Non-null only while an auto-scroll or page-scroll timer is running; press() uses this to
	 * tell paused from running.
	 */
	Timer timer = null;

	TimerTask task = null;

	/**
	 * Tracks drag and pinch from the savedMatrix snapshot taken when each gesture starts.
	 */
	private Matrix matrix = new Matrix();

	private Matrix savedMatrix = new Matrix();

	/**
	 * Builds the colour rows once, guarded by the child count because initView calls this on every
	 * load, then binds the speed bar and size buttons.
	 */
	public void initMenu() {
		String[] fgcolors = new String[] { "222222", "996600", "006600",
				"003399", "cc0066", "336666", "666666", "FFFFFF" };
		String[] bgcolors = new String[] { "f4f4f4", "ffffcc", "eeffcc",
				"e0f0ff", "fff0ff", "cccccc", "888888", "000000" };
		LinearLayout ll = (LinearLayout) findViewById(R.id.content_fg);
		if (ll.getChildCount() == 0) {
			TextView tv = new TextView(this);
			tv.setText(R.string.content_fg);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			tv.setMaxWidth((int) (50 * density));
			params.weight = 1;
			ll.addView(tv, params);
			for (int i = 0; i < fgcolors.length; i++) {
				Button bt = new Button(this);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.weight = 1;
				params.setMargins(2, 2, 2, 2);
				int c = Integer.parseInt(fgcolors[i], 16) - 0x1000000;
				bt.setBackgroundColor(c);
				bt.setTag(fgcolors[i]);
				ll.addView(bt, params);
				bt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String color = (String) view.getTag();
						webView.loadUrl("javascript:document.body.style.color='#"
								+ color + "';");
						wx.saveSetting(view.getContext(), "TextColor", color);
						resetAdPos();
						// The page is reloaded so it is rebuilt with the saved colour; background
						// buttons only recolour the view and skip the reload.
						resetWebView();
					}
				});
			}
		}

		ll = (LinearLayout) findViewById(R.id.content_bg);
		if (ll.getChildCount() == 0) {
			TextView tv = new TextView(this);
			tv.setText(R.string.content_bg);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.WHITE);
			tv.setSingleLine();
			tv.setMaxWidth((int) (50 * density));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = 1;
			ll.addView(tv, params);
			for (int i = 0; i < bgcolors.length; i++) {
				Button bt = new Button(this);
				params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.weight = 1;
				params.setMargins(2, 2, 2, 2);
				int c = Integer.parseInt(bgcolors[i], 16) - 0x1000000;
				bt.setBackgroundColor(c);
				bt.setTag(bgcolors[i]);
				ll.addView(bt, params);
				bt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String color = (String) view.getTag();
						int c = Integer.parseInt(color, 16) - 0x1000000;
						webView.setBackgroundColor(c);
						wx.saveSetting(view.getContext(), "BgColor", color);
					}
				});
			}
		}

		// Snaps the bar to bucket tops: 1–20 gives 50 ms, 21–40 gives 30, 41–60 gives 20, 61–80
		// gives 10, 81–90 gives 5, 91–100 gives 1, each with 1 px per tick; 0 turns auto-scroll
		// off. Example: a drag to 33 snaps to 40 with a 30 ms delay.
		SeekBar sb = (SeekBar) findViewById(R.id.content_seekbar);
		if (sbPos > 0)
			sb.setProgress(sbPos);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			if (progress>0&&progress<=20) {seekBar.setProgress(20);autoScroll=1;timerdelay=50;}
			else
			if (progress>20&&progress<=40) {seekBar.setProgress(40);autoScroll=1;timerdelay=30;}
			else
			if (progress>40&&progress<=60) {seekBar.setProgress(60);autoScroll=1;timerdelay=20;}
			else
			if (progress>60&&progress<=80) {seekBar.setProgress(80);autoScroll=1;timerdelay=10;}
			else
			if (progress>80&&progress<=90) {seekBar.setProgress(90);autoScroll=1;timerdelay=5;}
			else
			if (progress>90&&progress<=100) {seekBar.setProgress(100);autoScroll=1;timerdelay=1;}
			else {autoScroll=0;timerdelay=1000;}
			sbPos=progress;
			SetAutoScroll(progress>0?true:false);
			wx.saveSetting(seekBar.getContext(), "AutoScroll", autoScroll+" "+timerdelay+" "+sbPos);	
			}
		});
		
		// Size buttons save 32, 24 or 18 and reload, because placeholder offsets and adPosAdjust
		// depend on the text size.
		Button bt = (Button) findViewById(R.id.content_big);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int size = 32;
				webView.loadUrl("javascript:document.body.style.fontSize='"
						+ size + "';");
				wx.saveSetting(view.getContext(), "TextSize", size + "");
				resetAdPos();
				resetWebView();
			}
		});
		bt = (Button) findViewById(R.id.content_mid);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int size = 24;
				webView.loadUrl("javascript:document.body.style.fontSize='"
						+ size + "';");
				wx.saveSetting(view.getContext(), "TextSize", size + "");
				resetAdPos();
				resetWebView();
			}
		});
		bt = (Button) findViewById(R.id.content_small);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int size = 18;
				webView.loadUrl("javascript:document.body.style.fontSize='"
						+ size + "';");
				wx.saveSetting(view.getContext(), "TextSize", size + "");
				resetAdPos();
				resetWebView();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The timer is cancelled before finishing so no tick reaches a closing activity.
		if (item.getItemId() == android.R.id.home) {
			if (timer != null)
				timer.cancel();			
			finish();
	    }

		return super.onOptionsItemSelected(item);
	}

	public void initTracker() {

	}

	/**
	 * Cancelling here stops Timer posts to handler after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
	}

	private GoogleApiClient client;

	/**
	 * The same view action is passed to start in onStart and to end in onStop, so the two calls
	 * are paired.
	 */
	public Action getIndexApiAction() {
		Thing object = new Thing.Builder().setName("Content Page")
				.setUrl(Uri.parse("http://host/path"))
				.build();
		return new Action.Builder(Action.TYPE_VIEW)
				.setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED)
				.build();
	}

	@Override
	public void onStart() {
		super.onStart();

		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop() {
		super.onStop();

		// The action is ended before disconnecting, while client is still connected.
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}
}
