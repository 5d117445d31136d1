/*
 * Stand-in for appcompat-v7's ActionBar (appcompat is not served): it hands every call to the
 * framework's android.app.ActionBar of the window, tabs and their listeners included.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

/**
 * Here ActionBar is a concrete wrapper over the framework bar, whereas appcompat's ActionBar is
 * abstract.
 */
public class ActionBar {

	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
	public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		bar.setDisplayShowCustomEnabled(enabled);
	}

	public void setDisplayShowHomeEnabled(boolean enabled) {
		bar.setDisplayShowHomeEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		bar.setDisplayShowTitleEnabled(enabled);
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		bar.setDisplayHomeAsUpEnabled(enabled);
	}

	public void setDisplayUseLogoEnabled(boolean enabled) {
		bar.setDisplayUseLogoEnabled(enabled);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setCustomView(View view) {
		bar.setCustomView(view);
	}

	public void setCustomView(View view, LayoutParams layoutParams) {
		bar.setCustomView(view, layoutParams);
	}

	public View getCustomView() {
		return bar.getCustomView();
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}

	public void setTitle(int resId) {
		bar.setTitle(resId);
	}

	public void setIcon(Drawable icon) {
		bar.setIcon(icon);
	}

	public void setLogo(Drawable logo) {
		bar.setLogo(logo);
	}

	public void hide() {
		bar.hide();
	}

	public void setNavigationMode(int mode) {
		bar.setNavigationMode(mode);
	}

	public Tab newTab() {
		return new Tab(bar.newTab());
	}

	public void addTab(Tab tab) {
		bar.addTab(tab.tab);
	}

	public Tab getTabAt(int index) {
		return (Tab) bar.getTabAt(index).getTag();
	}

	public int getTabCount() {
		return bar.getTabCount();
	}

	/**
	 * appcompat's LayoutParams extends ViewGroup.MarginLayoutParams; this one extends the
	 * framework's, so setCustomView can pass it on.
	 */
	public static class LayoutParams extends android.app.ActionBar.LayoutParams {

		public LayoutParams(int width, int height, int gravity) {
			super(width, height, gravity);
		}
	}

	public interface TabListener {
		void onTabSelected(Tab tab, FragmentTransaction ft);

		void onTabUnselected(Tab tab, FragmentTransaction ft);

		void onTabReselected(Tab tab, FragmentTransaction ft);
	}

	public static class Tab implements android.app.ActionBar.TabListener {

		final android.app.ActionBar.Tab tab;
		private TabListener listener;

		Tab(android.app.ActionBar.Tab tab) {
			this.tab = tab;
			tab.setTag(this);
		}

		public Tab setText(int resId) {
			tab.setText(resId);
			return this;
		}

		public Tab setTabListener(TabListener listener) {
			this.listener = listener;
			tab.setTabListener(this);
			return this;
		}

		public void select() {
			tab.select();
		}

		public int getPosition() {
			return tab.getPosition();
		}

		// the framework's tab events reach the listener; the app's listeners take no fragment transaction
		public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
			// appcompat hands the listener a support FragmentTransaction when the activity is a
			// FragmentActivity, but this stub always passes null.
			listener.onTabSelected(this, null);
		}

		public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
			listener.onTabUnselected(this, null);
		}

		public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
			listener.onTabReselected(this, null);
		}
	}
}
