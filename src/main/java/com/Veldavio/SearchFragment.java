/*
 * Runs a search tab whose text box drives two grids: a keyword grid when the query is empty, and a
 * three-column result grid of items with cover images otherwise. Each query event starts a worker
 * thread that fetches text from the server, or the keyword cache, and posts it to handler. Every
 * request is tagged with a fresh sequence number from loads, and handler drops any reply that is
 * no longer the latest. handler passes keyword text to loadViewKeywords and result text to
 * loadView; these switch which grid is visible and install a KeywordAdapter or Adapter over the
 * split records. Tapping a cell in either grid opens ItemActivity, and scrolling the result grid
 * limits image loading through imgLoader.
 */
package com.Veldavio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

@SuppressLint("NewApi") public class SearchFragment extends Fragment {

	GridView gridView;
	GridView keywordView;
	
	float density;
	int screenWidth;
	int screenHeight;

	View parentView;
	int currentcat;
	int currentpage;
	
	int viewheight;
	int downloading;
	String key="";
	int loads=0;//最近一次载入的序号
	String urli="/i/";

	float touchx;float touchy;
	
	Context context;
	/**
	 * startPosition and stopPosition hold the visible cell range given to imgLoader. They start at
	 * 0 to 11, the first twelve cells, and onScroll replaces them.
	 */
	int startPosition=0;
	int stopPosition=12-1;
	
	SearchView searchView;
	boolean searched=false;
	boolean temp=false;


	ImgLoader imgLoader=new ImgLoader();

	/**
	 * Runs on the thread that created the fragment, so loads and the grids are only touched here
	 * and in the UI callbacks. msg.what chooses the view: 0 for keywords, 1 or 2 for results.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			// Drops stale replies. For example, typing "a" then "ab" raises loads to 1 and then 2,
			// so a late reply tagged 1 is ignored.
			if(msg.arg1!=loads)return;
			if(msg.what==0){
				loadViewKeywords((String) msg.obj);
			}
			if(msg.what==1 || msg.what==2){
				loadView(msg.what,(String) msg.obj);
			}
		};
	};

	public SearchFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		parentView = inflater.inflate(R.layout.fragment_search,
				container, false);
		context=parentView.getContext();
		searchView=(SearchView)parentView.findViewById(R.id.search_view);

		
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		gridView = (GridView) parentView.findViewById(R.id.search_result);
		keywordView = (GridView) parentView.findViewById(R.id.keyword_result);
		// urli changes to "/test/" only when the string derived from the "ADS" setting is
		// non-empty and occurs in the version string; loadKeyUrl builds its address from urli.
		String ads=wx.getAD(wx.getSetting(context, "ADS").trim(),"test");
		if(!ads.isEmpty())if(wx.getVersion(context).indexOf(ads)>=0)urli="/test/";

		initActionBar();
		initSearchView();
		initViews();
		initSearch();
		// searched starts false, so a fresh view loads the keyword list first.
		if (searched){
			loadThread(1);
		} else{
			loadKeyThread();	
		}	

		return parentView;			
	}
	
	@SuppressLint("NewApi") private void initActionBar(){
		ActionBar bar= ((AppCompatActivity)getActivity()).getSupportActionBar();   
		if(bar==null){
			return;
		}
		bar.setDisplayShowCustomEnabled(true);
	    bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setHomeButtonEnabled(false);
		View customBar = bar.getCustomView();
		// Assumes the bar already has a custom view containing actionbar_title and actionbar_bt.
		TextView bartitle = (TextView)customBar.findViewById(R.id.actionbar_title);
		
		bartitle.setText(R.string.tab2);
		customBar.findViewById(R.id.actionbar_bt).setVisibility(View.INVISIBLE);  
	}

	public void initSearch() {

		searchView=(SearchView)parentView.findViewById(R.id.search_view);
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean b)
			{
			}
		});


		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {// 提交搜索

				// Submitting an empty query returns to keywords; otherwise it runs a type 2
				// search, which uses the "key=@" form and shows a not-found toast.
				if(query.isEmpty()){
					key="";
					loadKeyThread();
				} else{
					key= query;
					loadThread(2);}


				// Returning false lets SearchView also perform its default submit action.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {// 输入改变事件，可用于做搜索提示等
				// Every keystroke starts a type 1 request using the "start=" form, and clearing
				// the text brings the keyword grid back.
				if(newText.isEmpty()){
					key="";
					loadKeyThread();
				} else{
					key= newText;
					loadThread(1);
				}
				return false;
			}

		});
	}

	/**
	 * Reaches private SearchView fields by reflection. If a field is missing, the exception skips
	 * every later step, so the hint icon is hidden before the plate background is set.
	 */
	@SuppressLint("NewApi") private void initSearchView(){
		try {
			Class<?> class1 = searchView.getClass();
			Field searchhinticon = class1.getDeclaredField("mSearchHintIcon");
			searchhinticon.setAccessible(true);
			View hinticon = (View) searchhinticon.get(searchView);
			hinticon.setVisibility(View.GONE);
			
			Field searchplate = class1.getDeclaredField("mSearchPlate");
			searchplate.setAccessible(true);
			View plate = (View) searchplate.get(searchView);
			plate.setBackgroundResource(R.drawable.roundwhite);
			
			//EditText查询自动完成输入框 
			Field querytext = class1.getDeclaredField("mQueryTextView");  
			querytext.setAccessible(true);  
			Object queryview = querytext.get(searchView);
			//获得代表光标的字段  
			Class<?> superclass=queryview.getClass().getSuperclass().getSuperclass().getSuperclass();
			Field mCursorDrawableRes = superclass.getDeclaredField("mCursorDrawableRes");  
			mCursorDrawableRes.setAccessible(true);  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void initViews() {
		
		keywordView = (GridView) parentView.findViewById(R.id.keyword_result);
		LinearLayout.LayoutParams lp=new 	LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		 
		keywordView.setNumColumns(3);
		keywordView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		keywordView.setVerticalSpacing(1);
		keywordView.setCacheColorHint(0x0);  
		keywordView.setCacheColorHint(Color.WHITE); 

		
		lp.setMargins(5,5,5,5);
		keywordView.setLayoutParams(lp);

		// The id and name extras come from the cell's keywordid and keywordname TextViews, filled
		// in by KeywordAdapter.
		keywordView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent=new Intent(parentView.getContext(),ItemActivity.class);
				intent.putExtra("itemid",((TextView)view.findViewById(R.id.keywordid)).getText());
				intent.putExtra("itemname",((TextView)view.findViewById(R.id.keywordname)).getText());
				intent.putExtra("fromactivity", "search");
				startActivity(intent);
			}

		});


		gridView = (GridView) parentView.findViewById(R.id.search_result);
		LinearLayout.LayoutParams lp2=new 	LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		 
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalSpacing(1);
		gridView.setCacheColorHint(0x0);  
		gridView.setCacheColorHint(Color.WHITE); 

		
		lp2.setMargins(5,5,5,5);
		gridView.setLayoutParams(lp2);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent=new Intent(parentView.getContext(),ItemActivity.class);
				// Uses the itemid and name TextViews that Adapter fills for each result cell.
				intent.putExtra("itemid",((TextView)view.findViewById(R.id.itemid)).getText());
				intent.putExtra("itemname",((TextView)view.findViewById(R.id.name)).getText());
				intent.putExtra("fromactivity", "search");
				startActivity(intent);
			}

		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// pause image loading while the list moves
				switch (scrollState) {
				case SCROLL_STATE_FLING:
					imgLoader.lock();
					break;
				case SCROLL_STATE_IDLE://静止
					imgLoader.unlock();
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					imgLoader.lock();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int start, int step, int all) {
				// step is the count of visible cells, so the range is start to start+step. For
				// example, start 6 with 9 visible gives 6 to 15.
				startPosition = start;
				stopPosition = start + step;
				imgLoader.setLimit(startPosition, stopPosition);
			}

		});
	}
	
	public void loadKeyThread(){
	    // The sequence number is taken on the calling thread before the worker starts, so it
	    // matches the loads value that handler later compares.
	    final int load=++loads;
	    Runnable rr=new Runnable(){
	        public void run() {
	            try {
	                Thread.sleep(10);
	        	    Message msg=new Message();
	        	    msg.what=0;
	        	    msg.arg1=load;
					msg.obj=loadKeyUrl();
					handler.sendMessage(msg);
		        } catch (InterruptedException e) {
			        e.printStackTrace();
		        }
	        }
	    };
	    Thread thread = new Thread(rr);
	    thread.start();
	}
	
	/**
	 * type is both the request form used by loadUrl and msg.what, which makes handler route the
	 * reply to loadView.
	 */
	public void loadThread(final int type){
	    final int load=++loads;
	    Runnable rr=new Runnable(){
	        public void run() {
	            try {
	                Thread.sleep(10);
	        	    Message msg=new Message();
	        	    msg.what=type;
	        	    msg.arg1=load;
					msg.obj=loadUrl(type);
					handler.sendMessage(msg);
		        } catch (InterruptedException e) {
			        e.printStackTrace();
		        }
	        }
	    };
	    Thread thread = new Thread(rr);
	    thread.start();
	}
	/**
	 * Builds the keyword address from urli, or from "/temp/" when temp is set, and uses the file
	 * keyword.html in the app cache directory.
	 */
	private String loadKeyUrl(){
		String url=wx.baseUrl+urli+"keyword.html";
		if(temp)url=wx.baseUrl+"/temp/"+"keyword.html";
		String cachegetpath=context.getCacheDir()+"/keyword.html";
		String html="";
		if(wx.checkFileHour(cachegetpath, 2)){
			html=wx.geturl(url).trim();
			// Keeps only the piece between the first and second '>', or up to the end if there is
			// no second one; "<x>a,b" becomes "a,b". A '>' at index 0 does not trigger this.
			if(html.indexOf(">")>0)html=html.split(">",-1)[1];
			// An empty fetch is never written to the cache file.
			if(!html.isEmpty()) wx.saveHtml(cachegetpath, html);
		}
		else{
			html=wx.gethtml(url,cachegetpath);
		}return html;
	}
	  /**
	   * Returns the result text for key, with surrounding blanks and one trailing '|' removed.
	   */
	  private String loadUrl(int type){
		    String url;
			String keyword=key;
			if(type==2)wx.hideKeyboard(context);
			try {
				// If gb2312 encoding is unavailable, the raw key is used in the address.
				keyword = URLEncoder.encode(key,"gb2312");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// Type 1 sends the text as "start=", and any other type sends it as "key=@" followed
			// by the text.
			if(type==1)
				url=wx.baseUrl+"/data/js.aspx?count=90&start="+keyword;
			else
				url=wx.baseUrl+"/data/js.aspx?count=90&key=@"+keyword;
		    if(temp)url+="&temp=1";
			String html=wx.geturl(url,"gb2312").trim();
		    Log.i("comic","tt:"+url+html);
			// Trimming a final '|' makes a bare "|" reply count as empty, so it takes the
			// not-found path in loadView.
			if(html.endsWith("|"))html=html.substring(0, html.length()-1).trim();
		    return html;
	  }


	/**
	 * Keyword records are separated by commas. Empty text still gives one empty record, which
	 * KeywordAdapter leaves blank because it has fewer than two space-separated parts.
	 */
	private void loadViewKeywords(String html){
		gridView.setVisibility(View.GONE);
		keywordView.setVisibility(View.VISIBLE);
		String itemArray[]=html.split(",");		
		// Detaches both adapters before the new keyword adapter is attached.
		gridView.setAdapter(null);
		keywordView.setAdapter(null);
		KeywordAdapter keywordAdapter = new KeywordAdapter(parentView.getContext(), keywordView, itemArray);
		keywordView.setAdapter(keywordAdapter);
	}

	/**
	 * Result records are separated by '|'. Empty text keeps the grid but empties any adapter it
	 * already has.
	 */
	private void loadView(int type,String html){
		gridView.setVisibility(View.VISIBLE);
		keywordView.setVisibility(View.GONE);
		keywordView.setAdapter(null);
		// Only a type 2 search reports "not found" and reopens the search box. The toast sits 80dp
		// below the top, for example 160px at density 2.
		if(html=="" || html.isEmpty() ){
			if(type==2){
				Toast toast=Toast.makeText(parentView.getContext(), R.string.search_notfound, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, (int)(80*density));
				toast.show();
				searchView.setIconified(false);				
			}
			// Setting mCount to 0 before notifying means getView is not asked for rows of the
			// nulled array.
			if(gridView.getAdapter()!=null){
				Adapter tempAdapter=(Adapter)gridView.getAdapter();
				tempAdapter.itemArray=null;
				tempAdapter.mCount=0;
				tempAdapter.notifyDataSetChanged();
			}
			
			return;
		}
		else{
			// '|' is a regex metacharacter, so it is escaped for split.
			String itemArray[]=html.split("\\|");		
			Adapter gridAdapter = new Adapter(parentView.getContext(), gridView, itemArray);
			gridView.setAdapter(gridAdapter);
		}
	}



	/**
	 * Each record is a first token such as "id_x" followed by a space and the keyword name. The id
	 * is the part before '_', and the name is everything after the first token.
	 */
	public class KeywordAdapter extends BaseAdapter {
		private Context mContext;
		private String itemArray[];
		private boolean mBusy = false;	
		private GridView gridview;
		private int mCount;
		
		public KeywordAdapter(Context c, GridView g, String items[]) {
			mContext = c;
			itemArray = items;
			gridview = g;
			mCount=items.length;
		}

		public void setFlagBusy(boolean flagBusy) {
			mBusy = flagBusy;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int item) {
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder vh = null;

			/**
			 * 复用convertView
			 */
			if (convertView != null) {
				vh = (ViewHolder) convertView.getTag();
				view = convertView;
			} else {
				view = LayoutInflater.from(mContext).inflate(R.layout.layout_keyword, null);
				vh = new ViewHolder();
				vh.name = (TextView) view.findViewById(R.id.keywordname);
				vh.itemid = (TextView) view.findViewById(R.id.keywordid);
				view.setTag(vh);
			}
			// The modulo keeps the index inside itemArray, since getCount equals its length.
			position = position % itemArray.length;
			String strArray[] = itemArray[position].split(" ");
			// Records with fewer than two space-separated parts return the cell unchanged.
			if(strArray.length>=2){
				String itemid=strArray[0].split("_")[0];
				String it2=strArray[0];
				if(strArray[0].indexOf("_")>0)it2=strArray[0].split("_")[1];
				// The name is cut off at the first token's length rather than split on spaces, so
				// names that contain spaces stay whole.
				String name=itemArray[position].substring(strArray[0].length()).trim();
				if(name.indexOf("&#")>=0)name=wx.u2c(name);
				if(name.length()>16)name=name.substring(0, 16);

				// shorter keywords get a larger font, never below 10dp
	            int ix=name.length()/2;
	            // Names of up to 16 characters give sizes from 20dp down to 12dp; for example, 6
	            // characters give 20-3=17dp.
	            ix=20-ix;
	            if(ix<10)ix=10;
				vh.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,ix);

				
				// The colour depends only on name length: 6 characters pick acolors[6], and 16
				// characters pick acolors[6] too.
				int colorix=name.length()%10;
				String acolors[]={"#ffcc00","#0066ff","#ff6600","#ff3366","#339900","#3366ee","#999900","#009999","#009933","#aaaaaa"};
				vh.name.setTextColor(Color.parseColor(acolors[colorix]));
				vh.itemid.setText(itemid);
				vh.name.setText(name);

				return view;
			}
			return view;
		}
	}
	/**
	 * Each record has comma-separated fields: id, name, two parts of the count text, image name,
	 * and last update. Records with fewer than six fields return the cell unchanged.
	 */
	public class Adapter extends BaseAdapter {
		private Context mContext;
		private String itemArray[];
		private boolean mBusy = false;	
		private GridView gridview;
		private int mCount;
		
		public Adapter(Context c, GridView g, String items[]) {
			mContext = c;
			itemArray = items;
			gridview = g;
			mCount=items.length;
		}

		public void setFlagBusy(boolean flagBusy) {
			mBusy = flagBusy;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int item) {
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder vh = null;

			/**
			 * 复用convertView
			 */
			if (convertView != null && convertView.getClass() != FooterView.class) {
				vh = (ViewHolder) convertView.getTag();
				view = convertView;
			} else {
				// Recycled cells keep their ViewHolder unless they are FooterView instances;
				// those, and a null convertView, get a freshly inflated layout_item.
				view = LayoutInflater.from(mContext).inflate(R.layout.layout_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) view.findViewById(R.id.name);
				vh.ch = (TextView) view.findViewById(R.id.ch);
				vh.lastupdate = (TextView) view.findViewById(R.id.lastupdate);
				vh.img = (ImageView) view.findViewById(R.id.img);
				vh.itemid = (TextView) view.findViewById(R.id.itemid);
				view.setTag(vh);
			}
			position = position % itemArray.length;
			
			String strArray[] = itemArray[position].split(",");
			String itemid=strArray[0];
			if(strArray.length>=6){
				String name=strArray[1];
				if(name.indexOf("&#")>=0)name=wx.u2c(name);
				if(name.length()>20)name=name.substring(0, 20);
				if(wx.isGB(parent.getContext()))name=wx.f2j(name);
				vh.itemid.setText(strArray[0]);
				vh.name.setText(name);
				// The count text joins field 2 and field 3 with "篇" between them.
				vh.ch.setText(strArray[2]+"篇"+strArray[3]);
				vh.lastupdate.setText(strArray[5]);
				
				String url=wx.baseUrl+"/pics/"+(strArray[4])+".jpe";
				// The image address uses field 4, while the cache file is named after the item id,
				// with extension ".ppp".
				String cachegetpath=SearchFragment.this.context.getCacheDir()+"/pics/"+itemid+".ppp";
			    // Tagging the ImageView with its URL lets the async callback find the cell that
			    // still wants this image.
			    vh.img.setTag(url);
				   
				Drawable drawable=wx.loadImageFile(cachegetpath);//load from file
				
				if (drawable != null){
					vh.img.setImageDrawable(drawable);
				}else{
					imgLoader.loadDrawable(url,cachegetpath,position,new ImgLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl,
								String url1) {
							// If the cell was recycled for another URL, findViewWithTag returns
							// null and the loaded image is not applied.
							ImageView imgView = (ImageView)gridview.findViewWithTag(imageUrl);
							if (imgView != null) {
								imgView.setImageDrawable(imageDrawable);
							}
						}
					});
				}
				return view;
			}
			return view;
		}
	}

	/**
	 * A holder is shared by both adapters: KeywordAdapter fills only name and itemid, and Adapter
	 * fills all five fields.
	 */
	public static class ViewHolder {
		public TextView name;
		public TextView ch;
		public TextView lastupdate;
		public ImageView img;
		public TextView itemid;
	}

	
}
