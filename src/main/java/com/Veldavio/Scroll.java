/*
 * A ScrollView that passes each scroll change to an optional listener and reports how far it can
 * scroll.
 */
package com.Veldavio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class Scroll extends ScrollView {

    public Scroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Scroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Scroll(Context context) {
        super(context);
    }

    private ScrollViewListener scrollViewListener = null;

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }
    
    //可滚动的最大距离
    public int getScrollRange() {
    	int scrollRange = 0;
    	if (getChildCount() > 0) {
    		View child = getChildAt(0);
    		// Child height minus viewport height, never negative: a 1500 px child in a 600 px view
    		// gives 900.
    		scrollRange = Math.max(0, child.getHeight() - (getHeight()));
    	}
    	return scrollRange;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The superclass runs first, then the listener gets the same new and old positions.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(Scroll scrollView, int x, int y, int oldx, int oldy);
    }
}
