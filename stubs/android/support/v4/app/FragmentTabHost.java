/*
 * Stand-in for support-v4's FragmentTabHost, which the served support-v4 (r7) does not hold:
 * a TabHost that shows the chosen tab's fragment in the container through r7's FragmentManager.
 */
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	private final HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();
	private final HashMap<String, Bundle> args = new HashMap<String, Bundle>();
	private Context context;
	private FragmentManager manager;
	private int containerId;
	private Fragment current;

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		this.context = context;
		this.manager = manager;
		this.containerId = containerId;
		setOnTabChangedListener(this);
	}

	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		// the tab's own content is an empty view: its fragment goes into the container
		tabSpec.setContent(new TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(context);
			}
		});
		classes.put(tabSpec.getTag(), clss);
		this.args.put(tabSpec.getTag(), args);
		addTab(tabSpec);
	}

	public void onTabChanged(String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		if (current != null) {
			ft.detach(current);
		}
		current = manager.findFragmentByTag(tag);
		if (current == null) {
			current = Fragment.instantiate(context, classes.get(tag).getName(), args.get(tag));
			ft.add(containerId, current, tag);
		} else {
			ft.attach(current);
		}
		ft.commit();
	}
}
