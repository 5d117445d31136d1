package com.Veldavio;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

	@Test
	public void startShowsFourBottomTabsAndOneCategoryTabPerMenu() throws Exception {
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Screen.waitFor(() -> activity.findViewById(R.id.list_tabs) != null);

		RadioGroup bottom = (RadioGroup) activity.findViewById(R.id.tabsmenu);
		assertEquals(4, bottom.getChildCount());
		assertEquals("設定", ((TextView) bottom.getChildAt(3)).getText());
		String[] menus = activity.getResources().getStringArray(R.array.mainmenu);
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.list_tabs);
		assertEquals(menus.length, tabs.getChildCount());
		assertEquals(menus[1].split(" ")[1], ((TextView) tabs.getChildAt(1)).getText());
	}
}
