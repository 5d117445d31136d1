/*
 * Horizontal scroll view meant to sit inside another horizontal scroll view and share drags with
 * it. While it can still scroll in the drag direction it asks parentScrollView not to intercept
 * touches, and it hands control back at its edges. onInterceptTouchEvent records the down position
 * in currentX, and onTouchEvent compares each move with it to find the direction. scrollTo shifts
 * the content so a child lines up with mLeft and stores the shift, which resume undoes. Scroll
 * changes go to an optional HScrollViewListener.
 */
package com.Veldavio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

@SuppressLint("NewApi")
public class HScroll extends HorizontalScrollView {

    private HScrollViewListener hscrollViewListener = null;
    /**
     * The nested-scroll logic depends on this field; while it is null, both touch handlers fall
     * back to plain HorizontalScrollView behaviour.
     */
    public HorizontalScrollView parentScrollView;
    private GestureDetector mGestureDetector;
    /**
     * When false, onTouchEvent returns false at once, so drags do not scroll this view.
     */
    private boolean allowScroll =true;

    public HScroll(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new XScrollDetector());
        setFadingEdgeLength(0);

    }

    public HScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new XScrollDetector());
    }

    public HScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new XScrollDetector());
    }

    public void setScrollViewListener(HScrollViewListener scrollViewListener) {
        this.hscrollViewListener = scrollViewListener;
    }

    private void setParentScrollAble(boolean flag) {
        // The flag is inverted, so passing false stops the parent from taking over the gesture.
        parentScrollView.requestDisallowInterceptTouchEvent(!flag);
    }

    /**
     * Distance moved by the last scrollTo; resume scrolls back by it and resets it to zero, so a
     * second resume does nothing.
     */
    private int lastScrollDelta = 0;

    int mLeft = 0;

    public void resume()
    {
        overScrollBy(-lastScrollDelta, 0, getScrollX(), 0, getScrollRange(), 0, 0, 0, true);
        lastScrollDelta=0;
    }

    public void setScrollEnable(boolean value){
        allowScroll = value;
    }

    public void scrollTo(View child)
    {
        int x = getScrollX();
        // The delta is the child's left edge minus mLeft minus the current scroll. For example, a
        // child at 500 with mLeft 0 and scrollX 200 gives 300 and ends at 500, clamped to the
        // range from 0 to getScrollRange.
        int offset = child.getLeft() - mLeft;
        lastScrollDelta= offset-x;
        overScrollBy(lastScrollDelta , 0, getScrollX(), 0, getScrollRange(), 0, 0, 0, true);
    }


    public int getScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // Content width beyond the viewport, never negative; for example, a 1200-wide child in
            // a 400-wide view gives 800.
            scrollRange = Math.max(0, child.getWidth() - (getWidth()));
        }
        return scrollRange;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (hscrollViewListener != null)
            hscrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();

    }

    class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // Reports a scroll only when the movement is more horizontal than vertical.
            return Math.abs(distanceY) < Math.abs(distanceX);
        }
    }

    int currentX;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (parentScrollView == null)
            return super.onInterceptTouchEvent(ev);

        Log.i("comic","hscroll src onintercept");

            // Only content that can scroll in some direction claims the parent lock, and DOWN also
            // saves the start x that onTouchEvent uses.
            if (canScrollHorizontally(1) || canScrollHorizontally(-1)) {


                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    currentX = (int) ev.getX();
                    setParentScrollAble(false);
                    return super.onInterceptTouchEvent(ev);
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    setParentScrollAble(true);
                }
            }

        // Intercepts only when the base class would and the detector also sees a mainly horizontal
        // scroll.
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!allowScroll)
            return false;

        Log.i("comic","hscroll src ontouch");
        if (parentScrollView == null)
            return super.onTouchEvent(ev);

            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                //判斷手指向左右滑動
                int x = (int) ev.getX();

                // When x grows, the check is whether the view can still scroll toward its start;
                // at that edge the parent is released and the event is refused.
                if (currentX < x) {
                    //向左滑動
                    if (canScrollHorizontally(-1))
                        setParentScrollAble(false);
                    else{
                        setParentScrollAble(true);
                        return false;
                    }
                } else if (currentX > x) {
                    //向右滑動
                    if (canScrollHorizontally(1))
                        setParentScrollAble(false);
                    else{
                        setParentScrollAble(true);
                        return false;
                    }

                }

                // Updated on every move, so the direction is judged from the previous move, not
                // from the down point.
                currentX = x;
            }

        return super.onTouchEvent(ev);

    }

    public interface HScrollViewListener {
        void onScrollChanged(HScroll scrollView, int x, int y, int oldx, int oldy);

    }
}
