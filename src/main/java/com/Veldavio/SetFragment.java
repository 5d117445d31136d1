/*
 * Shows a settings screen made of three lists whose rows come from string arrays, where each entry
 * is a key followed by a label. onCreateView reads the display metrics, sets up the action bar,
 * totals the cache size into CacheSpace and then binds the lists. onResume rebinds the lists so
 * that labels, switches and sizes match the current state. A row's key decides both how the
 * Adapter draws it and what a tap does: toggle rows store a flag, clearcache asks before deleting
 * cached files, version calls checkVersion, Activity keys start that class and http keys open the
 * link.
 */
package com.Veldavio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

public class SetFragment extends Fragment {

    View parentView;
    Context context;
	int	screenWidth ;
    int	screenHeight ;
	/**
	 * Pixels per dp, read in onCreateView; reloadView multiplies the dp row heights by it.
	 */
	float	density;
	/**
	 * Readable cache size such as 1.5MB. getCacheSpace fills it before the lists are first bound,
	 * and the clearcache row displays it.
	 */
	String CacheSpace;

	public SetFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		parentView = inflater.inflate(R.layout.fragment_set, container, false);
        // The context must be set here, because getCacheSpace and the adapters use it.
        context = parentView.getContext();

	    screenWidth = getResources().getDisplayMetrics().widthPixels ;
	    screenHeight = getResources().getDisplayMetrics().heightPixels ;
		density	= getResources().getDisplayMetrics().density;
		initActionBar();

		// Runs before initView so the clearcache row has a size to show on its first bind.
		getCacheSpace();

		initView();

		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds every row each time the fragment returns, so changes made elsewhere (login,
		// settings) appear.
		reloadView();
	}


	/**
	 * Expects the host to be an AppCompatActivity whose custom action bar view contains
	 * actionbar_title and actionbar_bt; without an action bar nothing is changed.
	 */
	private void initActionBar() {
		ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		if (actionBar == null)
			return;
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		View actionbarLayout = actionBar.getCustomView();

		TextView title = (TextView) actionbarLayout
				.findViewById(R.id.actionbar_title);
		title.setText(R.string.tab4);

		Button reload_bt = (Button) actionbarLayout
				.findViewById(R.id.actionbar_bt);
		reload_bt.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Refreshes all three lists and resizes each one to fit its rows exactly. The casts need the
	 * adapters that initView installs, so this must not run before initView.
	 */
	public void reloadView() {
		// 更新adapter并填充listview 
		ListView set1 = (ListView) parentView.findViewById(R.id.set1) ;
		ListView set2 = (ListView) parentView.findViewById(R.id.set2) ;
		ListView set3 = (ListView) parentView.findViewById(R.id.set3) ;
		Adapter adapter ;
		adapter = (Adapter) set1.getAdapter() ;
		adapter.notifyDataSetChanged() ;
		// 调整listview的大小
 		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) set1.getLayoutParams();
       	// Height in pixels is rows × 50 dp × density; for example, 4 rows at density 2.0 gives
       	// 4*50*2.0 = 400 px, so every row is drawn without scrolling.
       	layoutParams.height = (int) (adapter.getCount() *50 * density);
       	set1.setLayoutParams(layoutParams);

		adapter = (Adapter) set2.getAdapter() ;
		adapter.notifyDataSetChanged() ;
		// 调整listview的大小
 		layoutParams = (LinearLayout.LayoutParams) set2.getLayoutParams();
       	// The second and third lists use 47 dp per row instead of 50.
       	layoutParams.height = (int) (adapter.getCount() *47 * density);
       	set2.setLayoutParams(layoutParams);

		adapter = (Adapter) set3.getAdapter() ;
		adapter.notifyDataSetChanged() ;
		// 调整listview的大小
 		layoutParams = (LinearLayout.LayoutParams) set3.getLayoutParams();
       	layoutParams.height = (int) (adapter.getCount() *47 * density);
       	set3.setLayoutParams(layoutParams);
	}

	
	/**
	 * Binds each list to its string array and attaches one shared tap listener and one shared
	 * touch listener to all three lists.
	 */
	public void initView() {

		String	sets1[] = getResources().getStringArray(R.array.set1);
		String	sets2[] = getResources().getStringArray(R.array.set2);
		String	sets3[] = getResources().getStringArray(R.array.set3);

		ListView set1 = (ListView) parentView.findViewById(R.id.set1) ;
		ListView set2 = (ListView) parentView.findViewById(R.id.set2) ;
		ListView set3 = (ListView) parentView.findViewById(R.id.set3) ;
		set1.setAdapter(new Adapter(context,set1,sets1)) ;
		set2.setAdapter(new Adapter(context,set2,sets2)) ;
		set3.setAdapter(new Adapter(context,set3,sets3)) ;

		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Dispatches on the key that the Adapter wrote into the row's setid view rather
				// than on position, so one listener serves all three lists.
				TextView idname = (TextView) view.findViewById(R.id.setid) ;
				String id_name =(String) idname.getText();
				if (id_name.equals("version")) {
					((MainFragmentActivity) getActivity()).checkVersion(true);
				}else if (id_name.equals("clearcache")) {
                    // Deletes only after confirmation; the cancel button has no listener and just
                    // closes the dialog.
                    new AlertDialog.Builder(view.getContext()).setTitle("")
                            .setMessage(R.string.confirmdel)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
										ClearCache() ;
									}
								})
                            .setNegativeButton(R.string.cancel, null).show();
				}else if (id_name.endsWith("Activity")) {
                    try {
                        // The class name is the returned package prefix, a dot, then the key; if
                        // no such class exists, the exception is swallowed and the tap does
                        // nothing.
                        Intent intent = new Intent(context, Class.forName(wx.getPackageName(context)+"."+id_name));
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                    }
                }else if (id_name.endsWith("Fragment")) {
				}else if (id_name.toLowerCase().startsWith("http://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(id_name));
					startActivity(intent);
				}
			}
			
		};

		set1.setOnItemClickListener(onItemClickListener) ;
		set2.setOnItemClickListener(onItemClickListener) ;
		set3.setOnItemClickListener(onItemClickListener) ;
		
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            //处理手势事件
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_MOVE:
	                   // Consuming move events stops the list from scrolling or flinging, while
	                   // down and up still reach it so taps keep working.
	                   return true; //禁止ListView滑动
	            }
	            return false;
	        }
	    };
		set1.setOnTouchListener(onTouchListener) ;
		set2.setOnTouchListener(onTouchListener) ;
		set3.setOnTouchListener(onTouchListener) ;

		
	}
	
	
	public void setSwitch() {
		
	}

	/**
	 * Sums the sizes of the cache files and stores a rounded label in CacheSpace. Files are
	 * counted up to four levels deep; anything deeper is not counted.
	 */
	public void getCacheSpace() {
		File appPath = context.getCacheDir();
		File destDir ;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// When external storage is mounted, the internal cache path is re-rooted under the
			// external storage directory instead of being used as-is.
			destDir = new File(Environment.getExternalStorageDirectory(), appPath.getAbsolutePath()).getAbsoluteFile();
		}		else	{
			destDir = appPath.getAbsoluteFile() ;
		}

		long	CacheLength = 0 ;

		File[]	FileList1 = destDir.listFiles() ;
		// the cache directory may not exist yet
		if (FileList1 == null) {
			FileList1 = new File[0] ;
		}
		for (int i1=0;i1<FileList1.length ;i1++ )	{
	        if (FileList1[i1].isFile() == true) {
				CacheLength = CacheLength + FileList1[i1].length() ; 
	        }
	        if (FileList1[i1].isDirectory() == true) {
				File[]	FileList2 = FileList1[i1].listFiles() ;
				for (int i2=0;i2<FileList2.length ;i2++ )	{
			        if (FileList2[i2].isFile() == true) {
						CacheLength = CacheLength + FileList2[i2].length() ; 
			        }
			        if (FileList2[i2].isDirectory() == true) {
						File[]	FileList3 = FileList2[i2].listFiles() ;
						for (int i3=0;i3<FileList3.length ;i3++ )	{
					        if (FileList3[i3].isFile() == true) {
								CacheLength = CacheLength + FileList3[i3].length() ; 
					        }
					        if (FileList3[i3].isDirectory() == true) {
								File[]	FileList4 = FileList3[i3].listFiles() ;
								for (int i4=0;i4<FileList4.length ;i4++ )	{
							        if (FileList4[i4].isFile() == true) {
										CacheLength = CacheLength + FileList4[i4].length() ; 
							        }
								}
					        }
						}
			        }
				}
	        }
		}
		// One decimal place by truncation: 1,572,864 bytes gives 15,728,640 / 1,048,576 = 15 in
		// long arithmetic, then 15/10f = 1.5MB. Because the tests are strict, exactly 1,048,576
		// bytes falls through to 1024.0KB.
		if (CacheLength > 1024*1024*1024)	{
			CacheSpace =(CacheLength * 10 / (1024*1024*1024) / (float)10 )+"GB" ;
		}	else if (CacheLength > 1024*1024)	{
			CacheSpace =(CacheLength * 10 / (1024*1024) / (float)10 )+"MB" ;
		}	else if (CacheLength > 0 )	{
			CacheSpace =(CacheLength * 10 / (1024) / (float)10 )+"KB" ;
		}	else	{
			// Only reached when the total is zero, which includes a missing directory.
			CacheSpace ="0KB" ;
		}
	}
	
	
	/**
	 * Deletes cached files up to four levels deep, using the same directory choice as
	 * getCacheSpace. It removes the directories at the third and fourth levels once their files
	 * are gone, and keeps top-level directories.
	 */
	public void ClearCache() {
		File appPath = context.getCacheDir();
		File destDir ;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			destDir = new File(Environment.getExternalStorageDirectory(), appPath.getAbsolutePath()).getAbsoluteFile();
		}		else	{
			destDir = appPath.getAbsoluteFile() ;
		}

		File[]	FileList1 = destDir.listFiles() ;
		// the cache directory may not exist yet
		if (FileList1 == null) {
			FileList1 = new File[0] ;
		}
		for (int i1=0;i1<FileList1.length ;i1++ )	{
	        if (FileList1[i1].isFile() == true) {
				FileList1[i1].delete() ;
	        }
	        if (FileList1[i1].isDirectory() == true) {
				File[]	FileList2 = FileList1[i1].listFiles() ;
				for (int i2=0;i2<FileList2.length ;i2++ )	{
			        if (FileList2[i2].isFile() == true) {
						FileList2[i2].delete() ;
			        }
			        if (FileList2[i2].isDirectory() == true) {
						File[]	FileList3 = FileList2[i2].listFiles() ;
						for (int i3=0;i3<FileList3.length ;i3++ )	{
					        if (FileList3[i3].isFile() == true) {
								FileList3[i3].delete() ;
					        }
					        if (FileList3[i3].isDirectory() == true) {
								File[]	FileList4 = FileList3[i3].listFiles() ;
								for (int i4=0;i4<FileList4.length ;i4++ )	{
							        if (FileList4[i4].isFile() == true) {
							        	FileList4[i4].delete() ;
							        }
								}
								// File.delete succeeds on a directory only if it is empty, so a
								// directory holding deeper subdirectories stays.
								FileList3[i3].delete() ;
					        }
						}
			        }
					// Runs for every second-level entry; files are already gone at this point, and
					// directories are removed only if emptied.
					FileList2[i2].delete() ;
				}
	        }
		}

		// The size is reset directly rather than measured again, and reloadView then redraws the
		// clearcache row with it.
		CacheSpace ="0KB" ;
		reloadView() ;
	}

	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById calls.
	 */
	public static class ViewHolder{
		public TextView id ;
		public TextView name ;
        public TextView text ;
		public TextView type ;
		public ImageView img ;
		public ImageView more ;
		public Switch sw ;
	}

	/**
	 * Draws the rows of one list from an array of "key label" strings; the key picks the row's
	 * widgets and is written into setid for onItemClick.
	 */
	public class Adapter extends BaseAdapter {

		private String	itemArray[] ;
		private Context mContext;
		/**
		 * Fixed at construction to the array length, which is the row count reloadView uses for
		 * sizing.
		 */
		private int	mCount ;
		private ListView listView ;

		public Adapter(Context context,ListView listView, String[] itemArray) {
			mContext = context;
			this.itemArray = itemArray;
			this.listView = listView;
			mCount = itemArray.length ;
		}

		@Override
		public int getCount() {
			return mCount ;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Positions past mCount return convertView unchanged.
			if (position < mCount)	{
				ViewHolder viewHolder;
				// Only a newly inflated row looks up its views; a recycled row reads them back
				// from its tag.
				if (convertView==null)	{
					convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_set,null);
					viewHolder = new ViewHolder();
					viewHolder.id = (TextView) convertView.findViewById(R.id.setid);
					viewHolder.name = (TextView) convertView.findViewById(R.id.setname);
					viewHolder.text = (TextView) convertView.findViewById(R.id.settext);
					viewHolder.sw = (Switch) convertView.findViewById(R.id.setswitch);
					viewHolder.img = (ImageView) convertView.findViewById(R.id.setimg);
					viewHolder.more = (ImageView) convertView.findViewById(R.id.setmore);
					viewHolder.type = (TextView) convertView.findViewById(R.id.settext);
					convertView.setTag(viewHolder);
				}	else	{
					viewHolder = (ViewHolder) convertView.getTag();
				}
				String	item = itemArray[position % itemArray.length] ;
				// Splits on the first space: "set_push Push alerts" gives the key "set_push" and
				// the label "Push alerts".
				String	id_name = item.split(" ")[0].trim();
				String	user_name = item.substring(id_name.length()).trim() ;
				// Hides every optional widget first, so a recycled row keeps nothing from the key
				// it showed before.
				viewHolder.sw.setVisibility(View.GONE);
				viewHolder.text.setVisibility(View.GONE);
				viewHolder.more.setVisibility(View.GONE);
				viewHolder.img.setVisibility(View.GONE);
				viewHolder.name.setTextColor(getResources().getColor(R.color.color_gray));
				if (id_name.startsWith("set_")) {
					viewHolder.sw.setVisibility(View.VISIBLE);
					// The part after the underscore is the setting key ("set_push" gives "push");
					// it is stored in the switch's tag for the change listener.
					String setting_key = id_name.split("_")[1] ;
					viewHolder.sw.setTag(setting_key);
					String flag = wx.getSetting(context, setting_key) ;
					// An underscore key defaults to on: an empty or "1" value checks the switch.
					if (flag.isEmpty() || flag.equals("1")) {
						viewHolder.sw.setChecked(true);
					}					else	{
						viewHolder.sw.setChecked(false);
					}
				}
				else if (id_name.startsWith("set-")) {
					viewHolder.sw.setVisibility(View.VISIBLE);
					String setting_key = id_name.split("-")[1] ;
					viewHolder.sw.setTag(setting_key);
					String flag = wx.getSetting(context, setting_key) ;
					// A hyphen key defaults to off: only a value that is neither empty nor "0"
					// checks the switch.
					if (flag.isEmpty() || flag.equals("0")) {
						viewHolder.sw.setChecked(false);
					}					else	{
						viewHolder.sw.setChecked(true);
					}
				}
				else if (id_name.equals("clearcache")) {
					viewHolder.text.setVisibility(View.VISIBLE);
					viewHolder.text.setTextColor(getResources().getColor(R.color.color_blue));
					viewHolder.text.setText(CacheSpace);
				}				
				else if (id_name.startsWith("version")) {
					viewHolder.text.setVisibility(View.VISIBLE);
					viewHolder.text.setTextColor(getResources().getColor(R.color.color_blue));
					viewHolder.text.setText(getResources().getString(R.string.currentversion)+wx.getVersion(context)+"("+wx.getBuild(context)+")");
				}				
				else if (id_name.endsWith("Activity") || id_name.endsWith("Fragment") || id_name.toLowerCase().startsWith("http://")) {
					viewHolder.more.setVisibility(View.VISIBLE);
				}
				// For keys starting with User, the label is replaced by a login prompt or, when
				// logged in, by the user name in blue.
				if (id_name.startsWith("User") ) {
					if (!wx.checkLogin(context)) {
						user_name = getString(R.string.loginreg) ;
					}					else	{
						user_name = wx.getUsername(context) ;
						viewHolder.name.setTextColor(getResources().getColor(R.color.color_blue));
					}
				}

				//监听switch的状态改变事件
				viewHolder.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						String flag ;
						flag = isChecked?"1":"0" ;
						// Saves "1" or "0" under the key kept in the switch's tag, which is the
						// format both switch branches read back.
						String tag = (String) buttonView.getTag();
						wx.saveSetting(context, tag, flag);
					}
				});

				// This key text is what onItemClick reads to decide what a tap does.
				viewHolder.id.setText(id_name);
				viewHolder.name.setText(user_name);
			}
			return convertView;
		}
	}

}
