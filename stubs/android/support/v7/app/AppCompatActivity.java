/*
 * Stand-in for appcompat-v7's AppCompatActivity (appcompat is not served): a support-v4
 * FragmentActivity whose support action bar hands every call to the framework's action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * There is no Theme.AppCompat check here, unlike appcompat, which throws without that theme.
 */
public class AppCompatActivity extends FragmentActivity {

	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null && getActionBar() != null) {
			supportActionBar = new ActionBar(getActionBar());
		}
		return supportActionBar;
	}
}
