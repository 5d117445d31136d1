/*
 * Stand-in for appcompat-v7's SearchView (appcompat is not served): the framework's SearchView.
 */
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

	public SearchView(Context context) {
		super(context);
	}
}
