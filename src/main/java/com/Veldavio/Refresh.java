/*
 * Pull-to-refresh container: a header 60 dp tall is added as the first child with a matching
 * negative top margin, so it starts hidden above the content. onInterceptTouchEvent claims
 * downward drags when the second child is at its top, and onTouchEvent then moves the header by
 * half the finger distance. On release, fling either snaps the header back or, if it was pulled
 * past zero, shows the progress bar and calls the listener. The Scroller drives every margin
 * animation through computeScroll, and finishRefresh scrolls the header away and clears the
 * refreshing flag.
 */
package com.Veldavio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

public class Refresh extends LinearLayout {

	private Context context;
	private View headerView;

	private ImageView img;
	private ProgressBar pb;
	private TextView tvdown;

	RotateAnimation anim;
	private float density;
	
	private Scroller scroller;

	private int lastY;
	private int lastX;
	/**
	 * Header offset in dp, also used negated as the header height; hidden means a top margin of
	 * top * density pixels.
	 */
	private int top = -60;
	private boolean dragging = false;

	private boolean canRefresh = true;
	/**
	 * Keeps fling from calling onRefresh again until finishRefresh clears it.
	 */
	private boolean refreshing = false;

	private RefreshListener refreshListener;

	/**
	 * Lets other code request finishRefresh (1) or dorefresh (2) on this view's thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				finishRefresh();
			}
			if (msg.what == 2) {
				dorefresh();
			}
		}
	};
	
	public Refresh(Context cont) {
		super(cont);
		this.context = cont;
		init();
	}

	public Refresh(Context cont, AttributeSet attrs) {
		super(cont, attrs);
		this.context = cont;
		init();
	}

	private void init() {

		density = this.getResources().getDisplayMetrics().density;
		
		scroller = new Scroller(context);
		
		headerView = LayoutInflater.from(context).inflate(
				R.layout.layout_header, null);
		img = (ImageView) headerView.findViewById(R.id.refresh_img);
		pb = (ProgressBar) headerView.findViewById(R.id.refresh_pb);
		tvdown = (TextView) headerView.findViewById(R.id.refresh_text);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (-top * density));
		// At density 2 the header is 120 px tall with top margin -120, exactly hidden.
		params.topMargin = (int) (top * density);
		this.addView(headerView, params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When refresh is disabled, touches are not consumed.
		if (!canRefresh)
			return false;
		
		int y = (int) event.getRawY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			fling();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen Y is used so the header's own movement doesn't shift the reference point.
			int offset = y - lastY;
			move(offset);
			lastY = y;
			break;
		}

		return true;
	}

	// 滑动过程中放开手，进行滚动
	private void fling() {
		LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
		// 滚到顶了
		if (lp.topMargin > 0) {
			int from = lp.topMargin;
			int to = 0;
			img.clearAnimation();
			anim = null;
			img.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			tvdown.setText(R.string.loading);
			// Animates the margin back to 0 with the default duration, keeping the header fully
			// visible while loading.
			scroller.startScroll(0, from, 0, to - from);
			invalidate();
			if (refreshListener != null && !refreshing) {
				refreshListener.onRefresh(this);
				refreshing = true;
			}
		} else {
			int from = lp.topMargin;
			int to = (int) (top * density);
			scroller.startScroll(0, from, 0, to - from,500);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (this.scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
			// Clamped so the header never goes further up than fully hidden.
			lp.topMargin = Math.max(y, (int) (top * density));
			headerView.setLayoutParams(lp);
			headerView.invalidate();
			invalidate();
		}
	}
	
	private void dorefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh(this);
			refreshing = true;
		}
	}
	
	private void move(int offset) {
		LayoutParams lp = (LayoutParams) headerView.getLayoutParams();

		// header的当前高度
		lp.topMargin = (int) (lp.topMargin + offset*0.5f);
		headerView.setLayoutParams(lp);
		headerView.invalidate();
		invalidate();

		tvdown.setVisibility(View.VISIBLE);
		img.setVisibility(View.VISIBLE);
		pb.setVisibility(View.GONE);

		if (lp.topMargin > 0) {
			tvdown.setText(R.string.refresh_release);
			// The arrow turns 180 degrees once each time the margin crosses zero; anim stays set
			// until the margin drops back.
			if (anim == null) {
				anim = new RotateAnimation(0, 180, img.getWidth() / 2,
						img.getHeight() / 2);
				anim.setFillAfter(true);
				anim.setDuration(200);
				img.startAnimation(anim);
			}
		} else {
			if (anim != null) {
				anim = null;
				img.clearAnimation();
			}
			tvdown.setText(R.string.refresh_down);
			img.setImageResource(R.drawable.down);
		}

	}

	public void setRefreshEnabled(boolean enabled) {
		canRefresh = enabled;
	}

	public void setRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	public void finishRefresh() {
		LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
		final int topMargin = lp.topMargin;
		img.setVisibility(View.GONE);
		pb.setVisibility(View.GONE);
		
		int from = topMargin;
		int to = (int) (top * density);
		// Hides the header over 300 ms from wherever it is.
		scroller.startScroll(0, from, 0, to - from, 300);
		invalidate();

		refreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		int action = ev.getAction();
		int y = (int) ev.getRawY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int offset = y - lastY;
			lastY = y;
			// Only downward moves over 6 px are taken, leaving taps and upward scrolls to the
			// child.
			if (offset > 6 && canScroll())
				return true;
			break;
		}

		return false;
	}

	private boolean canScroll() {
		// Child 0 is the header, so index 1 is the content; other view types never allow the pull.
		if (canRefresh && this.getChildCount() > 1) {
			View view = getChildAt(1);
			
			if (view instanceof ListView) {
				if (((ListView) view).getChildCount() == 0)
					return true;
				int top = ((ListView) view).getChildAt(0).getTop();
				int pad = ((ListView) view).getListPaddingTop();
				// Allows up to 2 px of slack between the first row's top and the list padding.
				if ((Math.abs(top - pad)) < 3
						&& ((ListView) view).getFirstVisiblePosition() == 0)
					return true;
			} else if (view instanceof ScrollView) {
				if (((ScrollView) view).getScrollY() == 0)
					return true;
			}

		}

		return false;
	}

	public interface RefreshListener {
		public void onRefresh(Refresh view);
	}

}
