/*
 * Registers reader10 on the local content server and stores the answer as the User setting. It
 * then opens the account page from the settings tab and checks its fields, the level button,
 * password changes and logout. text and type act on the UserActivity in page, so they work only
 * after Screen.next has set it.
 */
package com.Veldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	UserActivity page;

	String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	void type(int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	@Test
	public void showsTheAccountChangesThePasswordAndLogsOut() throws Exception {
		Screen.startServer();
		Context context = RuntimeEnvironment.getApplication();
		// Storing the server's own registration answer gives a record whose password hash the
		// server knows, which the first password change needs.
		String record = wx.geturl(wx.baseUrl + "/user/appreg.aspx?site=4&id=reader10&pw=secret10");
		wx.saveSetting(context, "User", record);

		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		main.findViewById(R.id.tab4).performClick();
		assertTrue(Screen.waitFor(() -> main.findViewById(R.id.set2) != null));
		ListView set2 = (ListView) main.findViewById(R.id.set2);
		assertEquals("reader10", ((TextView) set2.getAdapter().getView(0, null, set2).findViewById(R.id.setname)).getText());
		set2.performItemClick(set2.getAdapter().getView(0, null, set2), 0, 0);
		// Item 0 of set2 shows the user's id and opens the account page.
		page = Screen.next(main, UserActivity.class).get();

		assertEquals("reader10", text(R.id.useridtv));
		assertEquals("一般會員", text(R.id.userleveltv));
		assertEquals("無", text(R.id.userexpiretv));

		// the level button opens the upgrade tab
		page.findViewById(R.id.userlevelbt).performClick();
		assertEquals(2, page.currentpage);

		// password change
		page.findViewById(R.id.usereditbt).performClick();
		// With both fields empty, the edit button reports no change.
		assertEquals("沒有修改", text(R.id.useredittv));
		type(R.id.usereditpasswordet, "12345");
		// The status updates as the field changes, before any button press, when the length falls
		// outside 6 to 12.
		assertEquals("密碼需為6至12個字元", text(R.id.useredittv));
		type(R.id.usereditpasswordet, "secret11");
		type(R.id.usereditrepasswordet, "secret11");
		page.findViewById(R.id.usereditbt).performClick();
		assertTrue(Screen.waitFor(() -> text(R.id.useredittv).equals("修改成功")));
		// Logging in with the new password must give a record with 1 in its second field, like the
		// ok|1| records used elsewhere.
		assertTrue(wx.geturl(wx.baseUrl + "/user/applogin.aspx?id=reader10&pw=secret11").contains("|1|"));
		// a record whose password hash the server does not know changes nothing
		wx.saveSetting(context, "User", "ok|1|reader10|reader10|0|0||||||");
		type(R.id.usereditpasswordet, "secret12");
		type(R.id.usereditrepasswordet, "secret12");
		page.findViewById(R.id.usereditbt).performClick();
		assertTrue(Screen.waitFor(() -> text(R.id.useredittv).equals("修改失敗")));

		page.findViewById(R.id.userlogoutbt).performClick();
		assertEquals("", wx.getSetting(context, "User"));
		assertTrue(page.isFinishing());
	}
}
