/*
 * Checks the main screen's tabs and the app-version flow: the silent check at start, the check
 * from settings, and how showVersion handles each answer. askForVersion opens the main page, waits
 * for the start-up check to store the ADS setting, taps the first settings row and returns the
 * update dialog that appears. The two download tests press that dialog's positive button, one with
 * the storage state left as is and one with external storage mounted. In the answers used here the
 * second pipe field is the version, the third the isup flag and the fourth the file URL.
 */
package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

	@Test
	public void startShowsFourBottomTabsAndOneCategoryTabPerMenu() throws Exception {
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Screen.waitFor(() -> activity.findViewById(R.id.list_tabs) != null);

		RadioGroup bottom = (RadioGroup) activity.findViewById(R.id.tabsmenu);
		assertEquals(4, bottom.getChildCount());
		// The fourth bottom tab is expected to be 設定.
		assertEquals("設定", ((TextView) bottom.getChildAt(3)).getText());
		String[] menus = activity.getResources().getStringArray(R.array.mainmenu);
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.list_tabs);
		assertEquals(menus.length, tabs.getChildCount());
		// Each mainmenu entry has the tab label after a space, so tab 1 shows the second word of
		// entry 1.
		assertEquals(menus[1].split(" ")[1], ((TextView) tabs.getChildAt(1)).getText());
	}

	MainFragmentActivity main;

	AlertDialog askForVersion() throws Exception {
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// the silent check at the start saves the ads setting and, with isup 0, asks nothing
		assertTrue(Screen.waitFor(() -> !wx.getSetting(main, "ADS").isEmpty()));
		assertEquals("adfirst=admob;ad=ca-app-pub-0000000000000000/1111111111", wx.getSetting(main, "ADS"));
		// No dialog has been shown yet, so the single dialog waited for below must come from the
		// settings click.
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		main.findViewById(R.id.tab4).performClick();
		assertTrue(Screen.waitFor(() -> main.findViewById(R.id.set1) != null));
		ListView set1 = (ListView) main.findViewById(R.id.set1);
		// The first row of set1 starts the version check that shows the update dialog.
		set1.performItemClick(set1.getAdapter().getView(0, null, set1), 0, 0);
		assertTrue(Screen.waitFor(() -> ShadowDialog.getShownDialogs().size() == 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("發現新版本：1.1", shadowOf(dialog).getTitle());
		assertEquals("修正了閱讀頁的錯誤，加快了書庫的載入。\r\n是否下載新版本？", shadowOf(dialog).getMessage());
		return dialog;
	}

	@Test
	public void newerVersionOpensTheDownloadPageWithoutStorage() throws Exception {
		Screen.startServer();
		// With the storage state left as is, the positive button is expected to start an
		// ACTION_VIEW intent for the download page.
		askForVersion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://app.readerhub.example:88/app/download.html", intent.getDataString());
	}

	@Test
	public void newerVersionDownloadsAndInstallsWithStorage() throws Exception {
		Screen.startServer();
		// With storage mounted, the app is expected to save the file itself and start the
		// installer intent with the package-archive type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		askForVersion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", intent.getType());
		File apk = new File(intent.getData().getPath());
		// The saved file's name starts with veldavio and the file is not empty.
		assertTrue(apk.getName().startsWith("veldavio") && apk.length() > 0);

		// a second download in the same session, then one that fails
		main.showVersion("x|1.1|0|http://app.readerhub.example:88/app/veldavio.apk||", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		// This consumes the started intent so that the next peek can only see a new one.
		shadowOf(main).getNextStartedActivity();
		main.showVersion("x|1.1|0|http://app.readerhub.example:88/app/none.apk||", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screen.waitFor(() -> "網路錯誤".equals(ShadowToast.getTextOfLatestToast())));
		// After the failed download the network-error toast shows and the latest dialog is no
		// longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void versionAnswersAndTheirDialogs() throws Exception {
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		int shown = ShadowDialog.getShownDialogs().size();
		// None of these three answers shows a dialog: one has no pipes, one has an isup of 123,
		// and one has isup 0 passed with false.
		main.showVersion("no version here", true);
		main.showVersion("x|1.1|123|http://app.readerhub.example:88/app/veldavio.apk||", true);
		main.showVersion("x|1.1|0|http://app.readerhub.example:88/app/veldavio.apk||", false);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		// Version 1.0 passed with true gets the 已經是最新版本 dialog.
		main.showVersion("x|1.0|0|http://app.readerhub.example:88/app/veldavio.apk||", true);
		assertEquals("已經是最新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// isup 2 asks without a way out; isup 1 offers cancel and skips that version afterwards
		main.showVersion("x|1.1|2|http://app.readerhub.example:88/app/veldavio.apk||", false);
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		main.showVersion("x|1.1|1|http://app.readerhub.example:88/app/veldavio.apk||", false);
		assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// Showing the isup 1 dialog stores 1.1 as SkipVersion before any button is pressed, so the
		// same answer next time shows no dialog.
		assertEquals("1.1", wx.getSetting(main, "SkipVersion"));
		shown = ShadowDialog.getShownDialogs().size();
		main.showVersion("x|1.1|1|http://app.readerhub.example:88/app/veldavio.apk||", false);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
