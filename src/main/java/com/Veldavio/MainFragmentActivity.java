/*
 * Hosts four tab fragments switched by a radio group and runs an update check whose pipe-separated
 * reply can offer, download and hand off a new package for installation. checkVersion gets the
 * reply on a background thread and posts it to the main-thread handler, which calls showVersion to
 * parse it and build a dialog. Accepting the dialog opens a progress dialog whose timer posts
 * message 9 every 500 ms while downloadNewVersion streams the file on another thread. The shared
 * fileLength and fileLoad fields carry progress to checkDownload. On success the file is opened as
 * a package archive; an exception thrown by downloadNewVersion is posted to downloadFailed.
 */
package com.Veldavio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainFragmentActivity extends AppCompatActivity {

	private Context context = this;

	private FragmentTabHost mTabHost;
	private RadioGroup mTabRg;
	/**
	 * Order matters: the fragment at index i becomes tab i, which the radio-button switch in
	 * initView selects by position.
	 */
	private final Class[] fragments = { ListFragment.class,
			SearchFragment.class, MyFragment.class, SetFragment.class };
	
	int screenWidth;
	int screenHeight;
	float density;
	/**
	 * -1 while no download is underway, otherwise the Content-Length the connection reported;
	 * showWaitDialog starts its progress timer only while this is negative, and both completion
	 * paths reset it.
	 */
	int fileLength = -1;
	/**
	 * Bytes written so far; checkDownload shows a percentage only once this is above zero.
	 */
	int fileLoad = -1;
	ProgressDialog dialog;

	/**
	 * Absolute path of the last downloaded file, set once the input stream is open; delFile
	 * removes it.
	 */
	String tempFile = "";
	/**
	 * Taken from the fourth field of the version reply and read later by the OK button and by
	 * downloadNewVersion on its own thread.
	 */
	String newVersionUrl = "";
	
	/**
	 * Runs on the thread that created the activity, so dialogs and progress text are changed
	 * there; 10 and 11 differ only in whether a dialog may appear when no update applies.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 9) {	//用于提示下载进度
				checkDownload();
			}
			
			if (msg.what == 11) {	//显示新版本
				showVersion((String)msg.obj, true);
			}
			
			if (msg.what == 10) {
				showVersion((String)msg.obj, false);
			}
		}
	};

	Timer timer = null;
	TimerTask task = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;

		initActionBar();
		initView();
		startDownloadService();
	}

	private void initActionBar() {
		ActionBar actionbar = getSupportActionBar();
		if (actionbar == null)
			return;
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);

		View v = LayoutInflater.from(context).inflate(
				R.layout.layout_actionbar, new LinearLayout(this), false);
		actionbar.setCustomView(v);
	}

	private void initView() {

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab; fragments are placed into the realtabcontent container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		int count = fragments.length;
		for (int i = 0; i < count; i++) {
			// Tag and indicator are just the index as text; tabs are chosen through the radio
			// group listener below.
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec("" + i).setIndicator("" + i);
			mTabHost.addTab(tabSpec, fragments[i], null);
		}

		mTabRg = (RadioGroup) findViewById(R.id.tabsmenu);
		mTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tab1:
					mTabHost.setCurrentTab(0);
					break;
				case R.id.tab2:
					mTabHost.setCurrentTab(1);
					break;
				case R.id.tab3:
					mTabHost.setCurrentTab(2);
					break;
				case R.id.tab4:
					mTabHost.setCurrentTab(3);
					break;
				}
			}
		});

		mTabHost.setCurrentTab(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	/**
	 * The fetch runs off the main thread and only its result is posted back; showno true lets a
	 * dialog appear even when no newer version is offered.
	 */
	public void checkVersion(final boolean showno) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				if (showno)
					msg.what = 11;
				else
					msg.what = 10;
				msg.obj = wx.geturl(getResources().getString(R.string.dataurl));
				handler.sendMessage(msg);
			}
		}.start();
    }
	
    /**
     * The reply is split on '|': index 1 is the new version, 2 the update type, 3 the download
     * URL, 4 an extra message and 5 the ads text. Index 0 is ignored, and missing trailing fields
     * stay empty. For example, a reply with fields x, 2.1, 1, a URL ending in app.apk, and Fixes
     * gives newver 2.1, isup 1, that URL and message Fixes.
     */
    public void showVersion(String str, boolean showno) {
    	Log.i("comic", "str:" + str);
    	// A reply with no '|' is dropped entirely, so neither the ads setting nor the download URL
    	// changes.
    	if (str == null || str.isEmpty() || str == "")
    		return;
    	if (str.indexOf("|") < 0)
    		return;
    	
    	String ver = wx.getVersion(context);

    	String newver = "";
    	String isup = "";
    	String url = "";
    	String ads = "";
    	String message = "";
    	
    	String[] strs = str.split("\\|");
    	if (strs.length > 1) {
    		newver = strs[1];
    	}
    	if (strs.length > 2) {
    		isup = strs[2];
    	}
    	if (strs.length > 3) {
    		url = strs[3];
    	}
    	newVersionUrl = url;
    	if (strs.length > 4) {
    		message = strs[4];
    	}
    	if (strs.length > 5) {
    		ads = strs[5];
    		ads = ads.trim();
    	}

    	// The ads field is stored on every parsed reply, even when no dialog follows; an absent
    	// field stores an empty string.
    	wx.saveSetting(context, "ADS", ads);

    	String skipver = wx.getSetting(context, "SkipVersion");
    	
    	// An update type longer than two characters ends the method here, before parseInt sees it.
    	if (isup.length() > 2)
    		return;
    	int iup = 0;
    	if (!isup.isEmpty()) {
    		iup = Integer.parseInt(isup);
    	}
    	
    	// s stays 0 without a stored skip version, so any positive new version passes the n > s
    	// test.
    	int s = 0;
    	if (skipver != null && !skipver.isEmpty()) {
    		s = wx.versionInt(skipver);
    	}
    	
    	int n = wx.versionInt(newver);
    	int v = wx.versionInt(ver);
    	
    	// flg is 1 only when the offered version, as converted by wx.versionInt, is greater than
    	// the installed one.
    	int flg = 0;
    	if (n > v) {
    		flg = 1;
    	}
    	Log.i("comic", "ver:" + v + " new ver:" + n + " skip ver:" + s + " type:" + isup);
        // Example: installed 10, offered 12, type 1. With skipped 12 no dialog shows unless showno
        // is set; with skipped 11 it shows.
        if ((flg == 1 && n > s && iup > 0) || showno) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			if (flg == 1) {
				builder.setTitle(getResources().getString(
						R.string.version_new)
						+ newver);
				
				String msg=getResources().getString(
						R.string.version_download);
				if (!message.isEmpty()) {
					msg = message + "\r\n" + msg;
				}
				builder.setMessage(msg);
				
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// With an empty URL, OK just closes the dialog.
								if (!newVersionUrl.isEmpty()) {
									showWaitDialog();
									try {
										new Thread(new Runnable() {
											public void run() {
												try {
													// The blocking download runs off the main thread; a
													// failure is posted back because downloadFailed
													// touches the UI.
													downloadNewVersion();
												} catch (Exception e) {
													handler.post(new Runnable() {
														public void run() {
															downloadFailed();
														}
													});
												}
											}
										}).start();
									} catch (Exception e) {
									}
								}
							}
						});
			} else if (showno) {
				builder.setTitle(R.string.version_none);

				builder.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
			}
			// Type 1 records this version as skipped as soon as the dialog is built and adds a
			// Cancel button; other types add no Cancel here.
			if (iup == 1) {
				wx.saveSetting(context, "SkipVersion", newver);
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
			}
			builder.create();
			builder.show();
		}
	}
    
    
    public void startDownloadService() {
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) { }
			
			@Override
			public void onServiceDisconnected(ComponentName name) { }
		};
	}
    
    public void checkDownload() {
    	if (dialog != null) {
			if (fileLength > 0) {
				if (fileLoad > 0) {
					String s = getResources().getString(R.string.version_downloading);
					// A long multiply keeps large files from overflowing int: 3,000,000 of
					// 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25%.
					dialog.setMessage(s + " " + fileLoad * 100L / fileLength +"%");
				}
			}
		}
    }
    
    public void showWaitDialog() {
    	// Without mounted external storage no dialog or timer is created; downloadNewVersion then
    	// takes the browser path instead.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	dialog = new ProgressDialog(context);
			dialog.setMessage(getResources().getString(
					R.string.version_downloading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.show();
			// Posts message 9 every 500 ms after a 500 ms delay, so checkDownload refreshes the
			// text on the main thread.
			if (fileLength < 0) {
				timer = new Timer();
				task = new TimerTask() {
					public void run() {
						handler.sendEmptyMessage(9);
					}
				};
				timer.schedule(task, 500, 500);
			}
    	}
    }
    
    //文件下载，安装
    private void downloadNewVersion() throws Exception {
    		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    			// Opens download.html beside the file in a browser: a URL ending in /a/app.apk
    			// becomes one ending in /a/download.html.
    			String s = newVersionUrl.substring(0, newVersionUrl.lastIndexOf("/"))+"/download.html";
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setData(Uri.parse(s));
				startActivity(intent);
				return;
    		}

    		// The name is the text after the last '/', the type the text after the last '.',
    		// lowercased. The temp prefix is the text before the first '.', so app.v2.apk gives
    		// prefix app and suffix .apk. A prefix under three characters makes createTempFile
    		// throw, which ends in downloadFailed.
    		String file = newVersionUrl.substring(newVersionUrl.lastIndexOf("/")+1);
			String type = file.substring(file.lastIndexOf(".")+1).toLowerCase(Locale.ENGLISH);
			File downloadDir=new File(Environment.getExternalStorageDirectory(),
					"/Download");
			if (!downloadDir.exists()) {
				downloadDir.mkdir();
			}
			String [] strs = file.split("\\.");
			File tempFile=File.createTempFile(strs[0], "."+type, downloadDir);
			URL newURL = new URL(newVersionUrl);
			URLConnection conn = newURL.openConnection();
			conn.connect();
			// Content length can be -1 when the server omits it; checkDownload then never shows a
			// percentage.
			fileLength = conn.getContentLength();
			fileLoad = 0;
			InputStream is = conn.getInputStream();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			this.tempFile = tempFile.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(tempFile);
			byte[] temp = new byte[128];
			int i = 0;
			// Reads up to 128 bytes at a time and adds each count to fileLoad for the timer-driven
			// progress text.
			while ((i = is.read(temp)) > 0) {
				fileLoad += i;
				fos.write(temp, 0, i);
			}
			fos.close();
			is.close();
			// Order: stop the timer, reset fileLength so a later dialog starts a new timer, close
			// the dialog, then hand the file to the installer.
			timer.cancel();
			fileLength = -1;
			dialog.cancel();
			dialog.dismiss();
			openFile(tempFile);
	}

    private void downloadFailed() {
		// Each step checks for null because a failure can come before the timer or dialog exists.
		if (timer != null)
			timer.cancel();
		fileLength = -1;
		if (dialog != null)
			dialog.dismiss();
		Toast.makeText(context, R.string.footer_error, Toast.LENGTH_LONG).show();
	}

    private void openFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// This MIME type lets the system package installer handle the file; NEW_TASK starts it in
		// its own task.
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}
    
    public void delFile() {
    	File f = new File(tempFile);
    	if (f.exists())
    		f.delete();
    }
}
