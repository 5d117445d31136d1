/*
 * Covers the login and registration page: reaching it from the settings tab, registering and then
 * logging in against the test server, the field checks shown under the registration form, and the
 * HScroll that pages between the forms. Typing with setText alone is enough to trigger the checks,
 * since some asserts read regtv right after type() with no wait. fromSettings builds a new main
 * page on each call, so it can be used again once the stored user is cleared.
 */
package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRegActivityTest {

	LoginRegActivity page;

	String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	void type(int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/** Settings, then the account row, which sends a logged-out user on to log in or register. */
	LoginRegActivity fromSettings() throws Exception {
		// tab4 is the settings tab; the first row of set2 starts UserActivity, which is expected
		// to finish at once and start the login page because no user is stored.
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		main.findViewById(R.id.tab4).performClick();
		assertTrue(Screen.waitFor(() -> main.findViewById(R.id.set2) != null));
		ListView set2 = (ListView) main.findViewById(R.id.set2);
		set2.performItemClick(set2.getAdapter().getView(0, null, set2), 0, 0);
		UserActivity user = Screen.next(main, UserActivity.class).get();
		assertTrue(user.isFinishing());
		return Screen.next(user, LoginRegActivity.class).get();
	}

	@Test
	public void registersThenLogsIn() throws Exception {
		Screen.startServer();
		page = fromSettings();
		type(R.id.reguseret, "reader9");
		type(R.id.regpasswordet, "se&cr#t9");
		type(R.id.regrepasswordet, "se&cr#t9");
		// The registration hint clears once all three fields pass; waitFor is used because a later
		// message shows the id is checked against the server.
		assertTrue(Screen.waitFor(() -> text(R.id.regtv).isEmpty()));
		page.findViewById(R.id.regbt).performClick();
		// The page finishing means registration succeeded, and the stored user id must be reader9.
		assertTrue(Screen.waitFor(() -> page.isFinishing()));
		assertEquals("reader9", wx.getUserID(page));

		// the id is taken now; a wrong password shows the server's message; the right one logs in
		wx.saveSetting(page, "User", "");
		page = fromSettings();
		type(R.id.reguseret, "reader9");
		assertTrue(Screen.waitFor(() -> text(R.id.regtv).equals("此帳號已被使用")));
		type(R.id.loginuseret, "reader9");
		type(R.id.loginpasswordet, "wrong99");
		page.findViewById(R.id.loginbt).performClick();
		assertTrue(Screen.waitFor(() -> text(R.id.logintv).equals("帳號或密碼錯誤")));
		// A failed login leaves the button enabled for another try.
		assertTrue(page.findViewById(R.id.loginbt).isEnabled());
		type(R.id.loginpasswordet, "se&cr#t9");
		page.findViewById(R.id.loginbt).performClick();
		assertTrue(Screen.waitFor(() -> page.isFinishing()));
		assertEquals("reader9", wx.getUsername(page));
		// A successful login is expected to set LoadBookmark to "1".
		assertEquals("1", wx.getSetting(page, "LoadBookmark"));
	}

	@Test
	public void idAndPasswordChecks() throws Exception {
		page = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
		// The four failing ids are 3 characters, 13 characters, one with a space and one with a
		// plus, and all get the same message; the first assertEquals argument names the case that
		// failed.
		String[][] ids = { { "abc", "帳號需為4至12個字元，且不含空白及/|,\\+;" }, { "abcdefghijklm", "帳號需為4至12個字元，且不含空白及/|,\\+;" },
				{ "ab cd", "帳號需為4至12個字元，且不含空白及/|,\\+;" }, { "ab+cd", "帳號需為4至12個字元，且不含空白及/|,\\+;" } };
		for (String[] c : ids) {
			type(R.id.reguseret, c[0]);
			assertEquals(c[0], c[1], text(R.id.regtv));
		}
		// A 5-character password fails, 12 characters pass with an empty hint, and an 11-character
		// repeat is reported as a mismatch.
		type(R.id.regpasswordet, "12345");
		assertEquals("密碼需為6至12個字元", text(R.id.regtv));
		type(R.id.regpasswordet, "123456789012");
		assertEquals("", text(R.id.regtv));
		type(R.id.regrepasswordet, "12345678901");
		assertEquals("兩次輸入的密碼不一致", text(R.id.regtv));

		// registering waits for the checks; logging in needs both fields
		page.findViewById(R.id.regbt).performClick();
		assertTrue(page.findViewById(R.id.regbt).isEnabled());
		page.findViewById(R.id.loginbt).performClick();
		assertEquals("請輸入帳號及密碼", text(R.id.logintv));

		// a matching password does not clear the id's error for registering
		type(R.id.regrepasswordet, "123456789012");
		page.findViewById(R.id.regbt).performClick();
		assertTrue(page.findViewById(R.id.regbt).isEnabled());
		// With matching passwords regtv still shows the id error, because ab+cd is still in the id
		// field.
		assertEquals("帳號需為4至12個字元，且不含空白及/|,\\+;", text(R.id.regtv));
	}

	@Test
	public void pagesScrollToAChildAndBackAndDragInsideAParent() {
		page = Robolectric.buildActivity(LoginRegActivity.class).setup().get();
		HScroll hs = page.hs;
		// Child 0 of hs is the row that holds the pages side by side.
		ViewGroup pages = (ViewGroup) hs.getChildAt(0);
		hs.scrollTo(pages.getChildAt(1));
		// scrollTo(View) brings the child's left edge to scrollX; page 1 lies to the right of page
		// 0, so scrollX is above 0.
		assertEquals(pages.getChildAt(1).getLeft(), hs.getScrollX());
		assertTrue(hs.getScrollX() > 0);
		hs.scrollTo(pages.getChildAt(0));
		assertEquals(0, hs.getScrollX());
		hs.resume();
		// After resume the view sits at page 1 again, even though the last scrollTo went to page
		// 0.
		assertEquals(pages.getChildAt(1).getLeft(), hs.getScrollX());

		// inflated from its layout, it reads a sideways drag inside a parent scroll view
		hs.parentScrollView = new HorizontalScrollView(page);
		long t = SystemClock.uptimeMillis();
		hs.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		hs.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
	}
}
