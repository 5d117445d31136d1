package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetFragmentTest {

	MainFragmentActivity main;

	View row(int list, int position) {
		ListView lv = (ListView) main.findViewById(list);
		return lv.getAdapter().getView(position, null, lv);
	}

	String text(int list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.settext)).getText().toString();
	}

	/**
	 * performItemClick fires the list's OnItemClickListener with this position, as a tap would;
	 * the detached row view is only passed along.
	 */
	void click(int list, int position) {
		((ListView) main.findViewById(list)).performItemClick(row(list, position), position, 0);
	}

	@Before
	public void openSettings() throws Exception {
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		File list = new File(main.getCacheDir(), "list/new.html");
		// The file gets 3000 'x' characters (a char array of NULs, replaced), so the cache row
		// cannot read 0KB before clearing.
		wx.saveHtml(list.toString(), new String(new char[3000]).replace('\0', 'x'));
		wx.saveHtml(new File(main.getCacheDir(), "keyword.html").toString(), "1001 天下第一");
		main.findViewById(R.id.tab4).performClick();
		assertTrue(Screen.waitFor(() -> main.findViewById(R.id.set1) != null));
	}

	@Test
	public void showsTheVersionAndClearsTheCache() throws Exception {
		assertEquals("目前版本：1.0(1)", text(R.id.set1, 0));
		assertNotEquals("0KB", text(R.id.set1, 1));
		click(R.id.set1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An always-true waitFor idles the looper once so the clearing and the row refresh run.
		Screen.waitFor(() -> true);
		assertEquals("0KB", text(R.id.set1, 1));
		assertFalse(new File(main.getCacheDir(), "list/new.html").exists());
		assertFalse(new File(main.getCacheDir(), "keyword.html").exists());
	}

	@Test
	public void showsTheCopyright() throws Exception {
		click(R.id.set3, 0);
		CopyrightActivity copyright = Screen.next(main, CopyrightActivity.class).get();
		assertTrue(((TextView) copyright.findViewById(R.id.copyrighttext)).getText().toString().startsWith("本程式的書籍內容"));
	}

	@Test
	public void sendsFeedbackOnce() throws Exception {
		// Only this test starts the server, which the feedback send needs.
		Screen.startServer();
		click(R.id.set2, 1);
		CommentActivity comment = Screen.next(main, CommentActivity.class).get();
		EditText text = (EditText) comment.findViewById(R.id.commenttext);
		View send = comment.findViewById(R.id.commentbt);

		// the default text and an empty one send nothing
		send.performClick();
		text.performClick();
		assertEquals("", text.getText().toString());
		send.performClick();
		Screen.waitFor(() -> true);
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		text.setText("書很好看，謝謝");
		send.performClick();
		assertTrue(Screen.waitFor(() -> "感謝您的意見".equals(ShadowToast.getTextOfLatestToast())));
		// The refusal shows without any looper idle, as no waitFor precedes the assert.
		send.performClick();
		assertEquals("這則意見已經送出過了", ShadowToast.getTextOfLatestToast());
	}
}
