/*
 * Shows a horizontally paged screen with one tab and one page per R.array.mainmenu entry, where
 * each page is a pull-down header above a 3-column GridView of items. Page text is a "|"-joined
 * list of records, and each record is a comma-separated row with at least six fields. Worker and
 * Timer threads fetch or extend that text and post Messages to the handler, which rebuilds the
 * grid on the handler's thread. Touch listeners drive tab and page snapping, pull-to-refresh on
 * the header and pull-up-to-append on the footer. They coordinate through shared fields such as
 * currentpage, smoothscroll, refreshMargin and currentTop.
 */
package com.Veldavio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state lives in package-private fields so that the anonymous listeners, the adapter and the
 * handler can read and change it directly.
 */
@SuppressLint("NewApi")
public class ListFragment extends Fragment {
    Context context;
    /**
     * Each entry is split on a space: word [0] is the key used in cache file names and URLs, and
     * word [1] is the tab label, so every entry needs at least two words.
     */
    String[] menus;
    LinearLayout layout;
    float density;
    int screenWidth;
    int screenHeight;
    /**
     * Index of the selected page. It picks the views tagged "gridview_N", "header_N" and
     * "footer_N" and the tab to highlight.
     */
    int currentpage;
    /**
     * Captured on touch down and move, so that flyHeader acts on the page the finger was on.
     */
    int lastpage;
    /**
     * When nonzero, the page at catViewIndex loads "cat-" plus this value instead of its menu key.
     */
    int currentcat;
    int viewheight;
    /**
     * Path segment placed between wx.baseUrl and the page key in every list URL. onCreateView may
     * switch it to "/test/".
     */
    String urli = "/i24/";
    /**
     * Per-page number of the last list page fetched. It starts at 1, loadPage resets it to 1 and
     * appendPage raises it up to 10.
     */
    int[] pageindexs;
    /**
     * Per-page record text built up so far, which appendPage extends with each further page.
     */
    String[] pagetexts;
    GridView gridView;
    int footerHeight = 0;
    float touchx;
    float touchy;
    int downloading;
    String ver;
    /**
     * False while a programmatic snap is in progress. onScrollChanged then updates the page and
     * tab when the scroll reaches a boundary and sets it back to true.
     */
    boolean smoothscroll = true;
    boolean temp = false;
    /**
     * Set when the footer starts an append and cleared in loadView, so that moveFooter does not
     * fire the footer click again meanwhile.
     */
    boolean footerloading = false;
    boolean scrollingtop = false;
    boolean scrollingbottom = false;
    boolean scrolling = false;
    boolean itemcancel = false;
    /**
     * Range of grid positions passed to imgLoader.setLimit, updated from onScroll.
     */
    int startPosition = 0;
    int stopPosition = 8;
    GestureDetector detector = null;
    HScroll hs;
    /**
     * Width of one page in pixels, which is the screen width, so page n starts at scroll x = n *
     * scrollWidth.
     */
    int scrollWidth;

    ImgLoader imgLoader = new ImgLoader();
    View parentView;

    /**
     * Subdirectories created by initDirs. "list" holds cached page text and "pics" holds cover
     * image files used by getView.
     */
    String[] dirs = {"list", "pics", "book", "text", "texts"};
    SearchView searchView;


    int showingcat = 0;

    /**
     * A public no-argument constructor is what the fragment framework uses to recreate the
     * fragment.
     */
    public ListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.fragment_list, container, false);


        context = parentView.getContext();
        hs = (HScroll) parentView.findViewById(R.id.list_scroll);
        layout = (LinearLayout) parentView.findViewById(R.id.list_layout);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        density = getResources().getDisplayMetrics().density;

        menus = getResources().getStringArray(R.array.mainmenu);
        // The per-page arrays are sized to the menu count, and the last tab is reserved as the
        // category page for showCat.
        pageindexs = new int[menus.length];
        pagetexts = new String[menus.length];
        catViewIndex = menus.length - 1;


        // Every page starts at list index 1 with no text, so the first append asks for page 2.
        for (int i = 0; i < menus.length; i++) {
            pagetexts[i] = "";
            pageindexs[i] = 1;
        }
        ((MainFragmentActivity) getActivity()).checkVersion(false);


        // Runs only while the "ClearHistory" setting is empty. Saving "1" afterwards means later
        // launches skip the db.clearHistory call.
        if (wx.getSetting(context, "ClearHistory").isEmpty()) {
            db.clearHistory(context);
            wx.saveSetting(context, "ClearHistory", "1");
        }


        // When wx.getAD returns a non-empty value that appears inside wx.getVersion(context), list
        // URLs use "/test/" instead of "/i24/".
        String ad = wx.getAD(wx.getSetting(context, "ADS").trim(), "test");
        if (!ad.isEmpty()) {
            if (wx.getVersion(context).indexOf(ad) >= 0) {
                urli = "/test/";
            }
        }

        // Order matters here: initScroll needs hs from above, and initData looks up the grids
        // tagged "gridview_i" that initViews creates, so moving initData earlier would hand it
        // null grids.
        initActionBar();
        initDirs();
        initTabs();
        initViews();
        initScroll();
        initData();
        return parentView;
    }


    /**
     * Each resume reloads the selected page from the network (reload true) and then moves the
     * pager to the highlighted tab.
     */
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).checkVersion(false);
        reinitViews(true);
        scrollToSelectTab();
    }


    @SuppressLint("NewApi")
    private void initActionBar() {
        // Expects the activity to have set a custom action bar view that contains actionbar_title
        // and actionbar_bt.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        View mActionBarView = actionBar.getCustomView();
        TextView tv_title = (TextView) mActionBarView.findViewById(R.id.actionbar_title);
        tv_title.setText(getResources().getString(R.string.app_name));

        Button actionbar_bt = (Button) mActionBarView.findViewById(R.id.actionbar_bt);
        actionbar_bt.setVisibility(View.INVISIBLE);


    }

    private void initScroll() {
        scrollWidth = getResources().getDisplayMetrics().widthPixels;
        detector = new GestureDetector(context, new HsGestureDetector());
        hs.setScrollViewListener(new HScroll.HScrollViewListener() {
            @Override
            public void onScrollChanged(HScroll scrollView, int x, int y, int oldx, int oldy) {
                // A scroll within 5 px of a page boundary counts as arrived, but only while a snap
                // is pending. For example, with a width of 1080 and x = 2161, 2161 % 1080 = 1, so
                // the page becomes 2161 / 1080 = 2.
                if (x % scrollWidth < 5) {
                    if (!smoothscroll) {
                        currentpage = x / screenWidth;
                        moveTab(currentpage);
                        smoothscroll = true;
                    }
                }
            }
        });
        hs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The down position is kept for the direction test on release and for
                // HsGestureDetector.onFling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchx = event.getX();
                    touchy = event.getY();
                }
                // A fling is handled entirely by the detector, which has already started the
                // scroll.
                if (detector.onTouchEvent(event)) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // snap to the nearest page depending on swipe direction
                    if (event.getX() < touchx) {
                        // Finger moved left: past a quarter of the page, go on to the next
                        // boundary, otherwise fall back. With a width of 1080 and scrollX 2400,
                        // the offset is 240, which is under 270, so the view scrolls by -240 to
                        // 2160. At offset 300 it scrolls by 780 to 3240.
                        if (hs.getScrollX() % scrollWidth > scrollWidth / 4) {
                            smoothscroll = false;
                            hs.smoothScrollBy(scrollWidth - (hs.getScrollX() % scrollWidth), 0);

                        } else {
                            hs.smoothScrollBy(-(hs.getScrollX() % scrollWidth), 0);
                        }
                    } else {
                        // Finger moved right: if more than a quarter of the page remains before
                        // the next boundary, settle at the start of the current page, otherwise go
                        // forward. At offset 840 the remaining 240 is under 270, so the view
                        // returns to the next boundary and smoothscroll stays unchanged.
                        if (scrollWidth - (hs.getScrollX() % scrollWidth) > scrollWidth / 4) {
                            smoothscroll = false;
                            hs.smoothScrollBy(-(hs.getScrollX() % scrollWidth), 0);
                        } else {
                            hs.smoothScrollBy(scrollWidth - (hs.getScrollX() % scrollWidth), 0);
                        }
                    }
                    // Consuming the release keeps HScroll's own touch handling from also acting on
                    // it, so only the snap above moves the view.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Highlighting follows the field this.currentpage, which callers set before calling. The
     * method also clears smoothscroll and reloads that page through reinitViews.
     */
    public void moveTab(int currentpage) {
        smoothscroll = false;
        HScroll scroll_tab = (HScroll) parentView.findViewById(R.id.tabs_scroll);
        int posx = scroll_tab.getScrollX();
        int posxR = posx + screenWidth;
        LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.list_tabs);
        for (int i = 0; ll != null && i < ll.getChildCount(); i++) {
            TextView tv = (TextView) ll.getChildAt(i);
            if (this.currentpage == i) {
                tv.setSelected(true);
                // Keeps the selected tab visible in the tab strip. A tab cut off on the left is
                // scrolled to 20 px inside the left edge, and one past the right edge moves the
                // strip by one tab width.
                if (tv.getLeft() < posx) {
                    scroll_tab.scrollTo(tv.getLeft() - 20, 0);
                } else if (tv.getRight() > posxR) {
                    scroll_tab.scrollBy(tv.getWidth(), 0);

                }
            } else {
                tv.setSelected(false);
            }
        }
        reinitViews(true);
    }

    public void scrollToSelectTab() {
        // The last selected tab in the strip becomes currentpage.
        LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.list_tabs);
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (((TextView) ll.getChildAt(i)).isSelected()) {
                currentpage = i;
            }
        }
        // The pager jump runs 100 ms later, posted through hs, instead of at once.
        hs.postDelayed(new Runnable() {
            @Override
            public void run() {
                hs.scrollTo(screenWidth * currentpage, 0);
            }
        }, 100);
    }

    private void HsScrollPage(int page) {
        if (hs == null) {
            return;
        }
        // -1 means "snap to wherever the pager now is": after 300 ms the Timer thread reads the
        // scroll offset, and message 50 brings that page index back here on the handler's thread.
        if (page == -1) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 50;
                    msg.obj = hs.getScrollX() / scrollWidth;
                    handler.sendMessage(msg);
                }
            }, 300);
            return;
        } else {
            // A real page index jumps there without animation and then updates the tab.
            hs.scrollTo(screenWidth * page, 0);
            moveTab(page);
        }
    }

    private void initDirs() {

        File root = getActivity().getCacheDir();
        // When external storage is mounted, the cache directory's absolute path is also recreated
        // under the external storage root, for example extRoot + cacheDir + "/list/".
        boolean ext = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (ext) {
            File extRoot = Environment.getExternalStorageDirectory();

            for (int i = 0; i < dirs.length; i++) {
                File file = new File(extRoot, root.getAbsolutePath() + "/" + dirs[i] + "/");
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        }

        for (int i = 0; i < dirs.length; i++) {
            // mkdirs is called only for missing directories, so repeated launches leave existing
            // content in place.
            File file = new File(root, "/" + dirs[i] + "/");
            if (!file.exists()) {
                file.mkdirs();
            }
        }


    }

    private void initTabs() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.list_tabs);
        int wdp;
        // With five or fewer menus each tab gets an equal share of the screen minus 8 dp of
        // margins. For example, 1080 px, density 3 and 4 menus gives 270 - 24 = 246 px per tab
        // plus 12 + 12 margin, which is 270. With more than five menus the tabs wrap their text
        // and the strip scrolls.
        wdp = (screenWidth / menus.length) - (int) (8 * density);

        wdp = (menus.length > 5) ? LinearLayout.LayoutParams.WRAP_CONTENT : wdp;


        for (int i = 0; i < menus.length; i++) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(wdp, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.leftMargin = (int) (4 * density);
            param.rightMargin = (int) (4 * density);
            TextView tv = new TextView(context);
            tv.setPadding(5, 5, 5, 5);

            tv.setTextAppearance(context, R.style.TabStyle);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.drawable.tabbg);
            tv.setTextColor(getResources().getColorStateList(R.color.tabcolor));
            tv.setText(menus[i].split(" ")[1]);
            // The Integer tag is the page index. onClick reads it back, and showCat finds the
            // category tab with findViewWithTag(catViewIndex).
            tv.setTag(i);
            if (currentpage == i) {
                tv.setSelected(true);
            }
            tv.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // Highlights the clicked tab, hides its header, loads the grid if empty and
                    // scrolls the pager to it.
                    int id = (Integer) v.getTag();
                    currentpage = id;
                    LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.list_tabs);
                    for (int i = 0; i < menus.length; i++) {
                        TextView tv = (TextView) ll.getChildAt(i);
                        if (currentpage == i) {
                            tv.setSelected(true);
                        } else {
                            tv.setSelected(false);
                        }
                    }

                    View HeaderView = layout.findViewWithTag("header_" + currentpage);
                    if (HeaderView != null) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) HeaderView.getLayoutParams();
                        // Puts the header back at its hidden margin in case a pull was left
                        // partway on that page.
                        lp.topMargin = (int) (refreshTop * density);
                        HeaderView.setLayoutParams(lp);

                    }
                    GridView gridView = (GridView) layout.findViewWithTag("gridview_" + currentpage);
                    // Only an empty grid is fetched here, with reload false. A grid that already
                    // has item views is left as it is.
                    if (gridView.getChildCount() == 0) {
                        loadThread(false);
                    }
                    // When a snap is pending, smoothscroll is false and the pager is not moved.
                    // The flag is then reset for the next click.
                    if (smoothscroll) {
                        hs.smoothScrollTo(scrollWidth * currentpage, 0);
                    }
                    smoothscroll = true;
                    imgLoader.reset();

                }
            });

            ll.addView(tv, param);
        }
    }

    private void reinitViews(final boolean reload) {
        imgLoader.reset();
        getActivity().setTitle(R.string.app_name);

        // The page index is captured before the thread starts, so a later change to currentpage
        // cannot redirect the result. Message 4 makes the handler both fill the grid and retract
        // the header.
        final int page = currentpage;
        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.what = 4;
                msg.arg1 = page;
                msg.obj = loadPage(page, reload);
                handler.sendMessage(msg);
            }
        }.start();

    }

    private void initViews() {
        currentpage = 0;
        // Builds one screen-wide vertical column per menu entry, with the header above the grid.
        // The string tags are how all other code finds these views.
        for (int i = 0; i < menus.length; i++) {
            LinearLayout view = new LinearLayout(context);
            view.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            view.setTag(i);
            view.setOrientation(LinearLayout.VERTICAL);

            LayoutInflater inflater = LayoutInflater.from(context);
            View HeaderView = inflater.inflate(R.layout.layout_header, null);

            // header starts hidden above the grid
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -(int) (refreshTop * density));
            // refreshTop is negative, so the height is +60 dp and the top margin is -60 dp. At
            // density 2 the header is 120 px tall and sits 120 px above the grid.
            lp.topMargin = (int) (refreshTop * density);


            HeaderView.setTag("header_" + i);

            GridView gridview = new GridView(context);
            gridview.setTag("gridview_" + i);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Three columns; loadView pads item lists to a whole number of rows of this width.
            gridview.setNumColumns(3);
            gridview.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
            gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridview.setVerticalSpacing(1);
            gridview.setCacheColorHint(0);
            gridview.setFadingEdgeLength(0);
            gridview.setLayoutParams(lp2);
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (!itemcancel) {
                        // The extras come from the text views that getView filled for this cell.
                        Intent intent = new Intent(context, ItemActivity.class);
                        intent.putExtra("itemid", ((TextView) view.findViewById(R.id.itemid)).getText());
                        intent.putExtra("itemname", ((TextView) view.findViewById(R.id.name)).getText());
                        intent.putExtra("itemupdate", ((TextView) view.findViewById(R.id.lastupdate)).getText());
                        startActivity(intent);
                    }
                }
            });


            gridview.setOnTouchListener(new GridView.OnTouchListener() {
                @Override
                public boolean onTouch(View vx, MotionEvent ev) {
                    GridView gv = (GridView) vx;
                    itemcancel = false;
                    // A first visible child whose top is 0 is treated as the grid being scrolled
                    // fully to the top, which enables the header pull.
                    int childheight = 0;
                    if (gv.getChildCount() > 0) {
                        childheight = gv.getChildAt(0).getTop();
                    }

                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastpage = currentpage;
                            touchx = ev.getX();
                            touchy = ev.getY();
                            if (childheight == 0) {

                                // -1 marks a header drag as armed but not yet moved. lastY is the
                                // base for the per-move deltas.
                                refreshMove = -1;
                                scrollingtop = true;
                                lastY = (int) ev.getRawY();

                            }

                            if (gv != null && gv.getCount() > 0) {//底层移动
                                // The footer pull is armed only when the last adapter position is
                                // visible and its bottom fits inside the grid.
                                if (gv.getLastVisiblePosition() == gv.getCount() - 1 && gv.getChildAt(gv.getChildCount() - 1).getBottom() <= gv.getHeight()) {
                                    footerMove = -1;
                                    scrollingbottom = true;
                                    lastBY = (int) ev.getRawY();
                                }
                            }

                            break;
                        case MotionEvent.ACTION_UP:

                            scrollingtop = false;
                            lastBY = 0;
                            if (scrollingbottom) {//还原
                                scrollingbottom = false;
                                resetFooter();
                            }

                            // On release the header is resolved: flyHeader either refreshes the
                            // page or retracts the header.
                            if (refreshMargin > refreshTop * density || refreshMove > -1) {//刷新
                                flyHeader(lastpage);

                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            lastpage = currentpage;
                            // refreshMove is the change since the previous event because lastY is
                            // updated each time. lastBY is set only on down, so footerMove is the
                            // total drag since touch down.
                            refreshMove = (int) ev.getRawY() - lastY;
                            footerMove = (int) ev.getRawY() - lastBY;
                            lastY = (int) ev.getRawY();

                            if (childheight == 0 && refreshMove > -1) {
                                scrollingtop = true;
                                moveHeader(refreshMove);
                            }
                            // Pushing up while the header is pulled out moves the header back by
                            // the delta times density and returns without further handling.
                            if (refreshMove < 0 && refreshMargin > refreshTop * density) {//刷新
                                moveHeader((int) (refreshMove * density));

                                return false;
                            }
                            if (scrollingbottom) {
                                moveFooter(footerMove);
                            }

                            break;


                    }
                    // Returning false lets the GridView keep its normal scrolling alongside the
                    // header and footer handling.
                    return false;
                }
            });

            gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        // Image loading is locked during finger drags and flings and unlocked when
                        // scrolling stops.
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            scrolling = true;
                            imgLoader.lock();

                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            scrolling = false;
                            imgLoader.unlock();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            scrolling = true;
                            imgLoader.lock();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // The image window runs from 3 before to 12 after the first visible item. For
                    // example, first 30 gives 27 to 42.
                    startPosition = firstVisibleItem - 3;
                    stopPosition = firstVisibleItem + 12;
                    imgLoader.setLimit(startPosition, stopPosition);
                }

            });


            view.addView(HeaderView, lp);
            view.addView(gridview);
            layout.addView(view);
        }

    }

    /**
     * The direction comes from the stored touch-down x against the fling's end x. A rightward
     * fling returns to the start of the current page, and a leftward one goes on to the next
     * boundary.
     */
    class HsGestureDetector extends GestureDetector.SimpleOnGestureListener {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x1, x2;
            x1 = touchx;
            x2 = e2.getX();
            Log.i("comic", "x1:" + x1 + " x2:" + x2);
            if (x1 < x2) {
                smoothscroll = false;
                hs.smoothScrollBy(-(hs.getScrollX() % screenWidth), 0);

            } else {
                smoothscroll = false;
                hs.smoothScrollBy(scrollWidth - (hs.getScrollX() % screenWidth), 0);
            }
            // Returning true makes the pager's onTouch return at once, skipping the quarter-page
            // snap.
            return true;
        }
    }

    private void initData() {
        // Fills at most the first five pages from cached list/<key>.html files. A file whose
        // trimmed text has no "|" is not shown.
        for (int i = 0; i < 5 && i < menus.length; i++) {
            String menu = menus[i].split(" ")[0];
            GridView gridView = (GridView) layout.findViewWithTag("gridview_" + i);
            String file = getActivity().getCacheDir() + "/list/" + menu + ".html";


            String data = wx.getfile(file).trim();
            if (data.endsWith("|")) {
                data = data.substring(0, data.length() - 1);
            }
            if (!data.isEmpty() && data.indexOf("|") >= 0) {
                // The cached text is kept in pagetexts so that a later append extends it.
                pagetexts[i] = data;
                String[] list = data.split("\\|");
                gridView.setAdapter(new LoaderAdapter(context, gridView, list));
            }
        }
    }

    Animation refreshAnim;

    private void moveHeader(int move) {

        // stop the header bounce-back animation
        handler.removeMessages(11);

        int itop = 0;
        View HeaderView = layout.findViewWithTag("header_" + currentpage);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) HeaderView.getLayoutParams();

        // The header moves by half the finger distance and never above its hidden margin. At
        // density 2, margin -120 and move 40 gives -100.
        itop = lp.topMargin + (int) (move * 0.5f);

        if (itop < (int) (refreshTop * density)) {
            itop = (int) (refreshTop * density);
        }

        // refreshMargin and currentTop mirror the margin for the release test and for getView.
        refreshMargin = itop;
        lp.topMargin = itop;
        currentTop = itop;

        HeaderView.setLayoutParams(lp);
        HeaderView.invalidate();
        TextView text = (TextView) HeaderView.findViewById(R.id.refresh_text);
        ImageView img = (ImageView) HeaderView.findViewById(R.id.refresh_img);
        ProgressBar pb = (ProgressBar) HeaderView.findViewById(R.id.refresh_pb);
        text.setVisibility(View.VISIBLE);
        img.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
        if (lp.topMargin > 0) {
            text.setText(R.string.refresh_release);
            // The arrow rotates once when the margin turns positive. Clearing refreshAnim on the
            // way back lets it rotate again next time.
            if (refreshAnim == null) {
                refreshAnim = new RotateAnimation(0.0f, 180.0f, img.getWidth() / 2, img.getHeight() / 2);
                refreshAnim.setFillAfter(true);
                refreshAnim.setDuration(200);
                img.startAnimation(refreshAnim);
            }
        } else {
            if (refreshAnim != null) {
                refreshAnim = null;
                img.clearAnimation();
            }
            text.setText(R.string.refresh_down);
        }


    }

    /**
     * Total drag distance since touch down, set in the grid's touch listener.
     */
    int footerMove = 0;
    /**
     * Footer margin, in pixels, at which a pull triggers an append. The margin is capped at three
     * times this value.
     */
    int footerBottom = 60;

    private void moveFooter(int bmove) {
        // Direction is ignored, so only the size of the drag counts.
        if (bmove < 0) {
            bmove = -bmove;
        }
        FooterView view = (FooterView) layout.findViewWithTag("footer_" + currentpage);
        if (view != null) {
            // The first child of the footer is the part whose bottom margin is stretched. This
            // local variable shadows the layout field.
            LinearLayout layout = (LinearLayout) view.getChildAt(0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();


            int ibottom = lp.bottomMargin;
            // Each move adds a third of the total drag so far. A 90 px drag adds 30 on that event.
            ibottom = ibottom + (bmove / 3);

            // Crossing the threshold clicks the footer, which starts appendThread. footerloading
            // keeps this from repeating until loadView clears it.
            if (ibottom >= footerBottom && !footerloading) {
                view.callOnClick();
            }


            ibottom = (ibottom >= footerBottom * 3 ? footerBottom * 3 : ibottom);

            lp.bottomMargin = ibottom;

            layout.setLayoutParams(lp);

        }
    }

    private void resetFooter() {
        // Called on finger up to drop the stretched footer margin back to 0.
        FooterView view = (FooterView) layout.findViewWithTag("footer_" + currentpage);
        if (view != null) {
            LinearLayout layout = (LinearLayout) view.getChildAt(0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
            lp.bottomMargin = 0;
            layout.setLayoutParams(lp);
        }
    }

    private void flyHeader(int page) {
        View HeaderView = layout.findViewWithTag("header_" + page);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) HeaderView.getLayoutParams();
        TextView text = (TextView) HeaderView.findViewById(R.id.refresh_text);
        ImageView img = (ImageView) HeaderView.findViewById(R.id.refresh_img);
        ProgressBar pb = (ProgressBar) HeaderView.findViewById(R.id.refresh_pb);

        // A header pulled below 0 starts a refresh: the arrow is replaced by the progress bar and
        // the page reloads. The retract then follows from message 4. Otherwise the header only
        // slides back.
        if (lp.topMargin > 0) {
            refreshMargin = lp.topMargin;
            img.clearAnimation();
            if (refreshAnim != null) {
                refreshAnim = null;
            }
            img.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
            text.setText(R.string.loading);
            reinitViews(true);
        } else {
            Scrolling();
        }

    }

    // moves the header halfway back to its hidden position and repeats until it is there
    public void Scrolling() {
        // Each step halves the distance to the hidden margin, and the +1 makes every step at least
        // 1 px so the loop ends. At density 2 with hidden -120, margin 40 goes 40 - 161 / 2 = -40,
        // then -80, -100, -110, -115, -118, -119, -120.
        int margin;
        boolean more = true;
        View HeaderView = layout.findViewWithTag("header_" + currentpage);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) HeaderView.getLayoutParams();
        margin = lp.topMargin;
        if (margin > (int) (refreshTop * density)) {
            margin = (margin - (margin - (int) (refreshTop * density) + 1) / 2);
        } else {
            margin = (int) (refreshTop * density);
            more = false;
        }
        refreshMargin = margin;
        lp.topMargin = margin;
        currentTop = margin;
        HeaderView.setLayoutParams(lp);
        if (more) {
            // Each further step is scheduled as message 11, 1 ms later, so the slide is drawn
            // frame by frame on the handler's thread.
            handler.sendEmptyMessageDelayed(11, 1);
        }
    }

    /**
     * Last vertical change of the header drag; -1 means armed with no move yet.
     */
    int refreshMove = 0;
    /**
     * Hidden header offset in dp. Code multiplies it by density wherever it is compared with pixel
     * margins.
     */
    int refreshTop = -60;
    int refreshMargin = 0;


    int lastBY;
    int lastY;


    /**
     * The header margin last applied. getView skips image loading while this lies between the
     * hidden margin and 0.
     */
    int currentTop = 0;

    /**
     * Created without a Looper, this Handler runs on the thread that constructs the fragment.
     * Message 1 comes from loadThread, 3 from appendThread and 4 from reinitViews; all three fill
     * the grid. 11 is one retract step and 50 is a page snap.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what <= 4) {
                loadView((String) msg.obj, msg.arg1);
                if (msg.what == 4) {
                    Scrolling();
                }
            }
            if (msg.what == 11) {


                Scrolling();
            }
            if (msg.what == 50) {
                HsScrollPage((Integer) msg.obj);
            }
        }
    };

    public void loadThread(final boolean reload) {
        final int page = currentpage;
        new Thread() {
            public void run() {
                try {
                    // Waits 100 ms before loading. An interrupt during the wait skips the message
                    // entirely.
                    Thread.sleep(100);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = page;
                    msg.obj = loadPage(page, reload);
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void appendThread() {
        final int page = currentpage;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = page;
                    msg.obj = appendPage(page);
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private String appendPage(int page) {
        // The category page uses "cat-" plus currentcat; every other page uses word [0] of its
        // menu entry.
        String menu = (page == catViewIndex && currentcat != 0) ? "cat-" + currentcat : menus[page].split(" ")[0];

        // The counter is raised before fetching. After page 10 an empty string is returned, which
        // loadView ignores.
        pageindexs[page]++;
        if (pageindexs[page] > 10) {
            return "";
        }
        // The URL is wx.baseUrl + urli + key + "-" + n + ".html", so the second append of a page
        // asks for "<key>-3.html".
        String url = wx.baseUrl + urli + menu + "-" + pageindexs[page] + ".html";
        String data = wx.geturl(url).trim();
        // Joins the old text and the new records with one "|" after removing trailing pipes. For
        // example, "a|b|" and "c|" become "a|b|c".
        if (pagetexts[page].trim().endsWith("|")) {
            pagetexts[page] = pagetexts[page].trim().substring(0, pagetexts[page].trim().length() - 1);
        }
        if (!pagetexts[page].trim().isEmpty()) {
            data = pagetexts[page].trim() + "|" + data.trim();
        }
        if (data.endsWith("|")) {
            data = data.substring(0, data.length() - 1);
        }
        pagetexts[page] = data.trim();


        return data;
    }

    private String loadPage(int page, boolean reload) {
        String data = "";
        String menu = "";
        // Same key choice as in appendPage, so the category page reads and caches "cat-<id>".
        if (page == catViewIndex && currentcat != 0) {
            menu = "cat-" + currentcat;
        } else {
            menu = menus[page].split(" ")[0];
        }
        Log.i("comic", "reload page:" + menu);
        String file = getActivity().getCacheDir() + "/list/" + menu + ".html";
        String url = wx.baseUrl + urli + menu + "-1.html";
        // temp switches the first-page URL to the "/temp/" path.
        if (temp) {
            url = wx.baseUrl + "/temp/" + menu + "-1.html";
        }
        // A fetch happens when asked for or when wx.checkFileHour(file, 1) is true. Otherwise the
        // empty data is returned and the grid keeps what it shows.
        if (reload || wx.checkFileHour(file, 1)) {
            data = wx.geturl(url).trim();
            // A response with no "|" is not treated as a list; nothing is saved and an empty
            // string is returned.
            if (data.isEmpty() || data.indexOf("|") < 0) {
                return "";
            } else {
                wx.saveHtml(file, data);
                // A fresh first page resets the append counter and replaces the accumulated text.
                pageindexs[page] = 1;
                pagetexts[page] = data;
            }
        }
        return data;
    }

    private void loadView(String data, int page) {
        // Empty data from a failed or skipped fetch leaves the grid unchanged.
        if (data == null || data.isEmpty()) {
            return;
        }

        GridView gridView = (GridView) layout.findViewWithTag("gridview_" + page);
        if (data.endsWith("|")) {
            data = data.substring(0, data.length() - 1);
        }
        String[] list = data.split("\\|");
        //补足
        if (list.length > 5 && list.length % gridView.getNumColumns() > 0) {
            // Lists longer than five are padded to full rows by repeating items from the start.
            // For example, 10 items in 3 columns gives 10 % 3 = 1, so list[0] and list[1] are
            // appended, making 12.
            int pad = gridView.getNumColumns() - (list.length % gridView.getNumColumns());
            for (int i = 0; i < pad; i++) {
                data += "|" + list[i];
            }
            list = data.split("\\|");
        }

        // An existing adapter is reused by swapping its array and count, which keeps the grid's
        // scroll position. The extra count slot is the footer.
        if (gridView.getAdapter() != null) {
            LoaderAdapter adapter = (LoaderAdapter) gridView.getAdapter();
            adapter.itemArray = list;
            adapter.mCount = list.length + 1;
            adapter.notifyDataSetChanged();
        } else {
            gridView.setAdapter(new LoaderAdapter(context, gridView, list));
        }
        // Lets the footer trigger another append.
        footerloading = false;
    }

    /**
     * Reports one more position than there are records; the last position is the load-more footer.
     */
    public class LoaderAdapter extends BaseAdapter {
        private Context mContext;


        private String[] itemArray;
        private int mCount;
        private GridView gridview;
        private boolean mBusy = false;

        public LoaderAdapter(Context mContext, GridView gridview, String[] itemArray) {

            this.mContext = mContext;
            this.itemArray = itemArray;
            this.gridview = gridview;
            // The +1 is the footer slot that getView returns for position mCount - 1.
            mCount = itemArray.length + 1;

        }

        public void setFlagBusy(boolean busy) {
            this.mBusy = busy;
        }


        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new footer is built for each request and tagged with currentpage, so moveFooter
            // and resetFooter find it by that tag.
            if (position >= mCount - 1) {        //读取下一页
                final FooterView footerView = new FooterView(context);
                footerView.setTag("footer_" + currentpage);
                footerView.setLayoutParams(new AbsListView.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        footerloading = true;
                        footerView.setStatus(FooterView.LOADING);
                        appendThread();
                    }
                });
                return footerView;
            } else {
                ViewHolder holder = null;
                // A recycled FooterView has no ViewHolder, so an item layout is inflated in its
                // place.
                if (convertView == null || (convertView != null && convertView.getClass() == FooterView.class)) {
                    LayoutInflater factory = LayoutInflater.from(mContext);
                    convertView = factory.inflate(R.layout.layout_item, null);
                    holder = new ViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.ch = (TextView) convertView.findViewById(R.id.ch);
                    holder.lastupdate = (TextView) convertView.findViewById(R.id.lastupdate);
                    holder.img = (ImageView) convertView.findViewById(R.id.img);
                    holder.itemid = (TextView) convertView.findViewById(R.id.itemid);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }


                startPosition = position - 9;
                stopPosition = position + 9;


                // Fields are 0 id, 1 name, 2 and 3 joined around "篇", 4 picture key and 5 update
                // text. Records with fewer than six fields return the view without filling it.
                String[] col = itemArray[position % itemArray.length].split(",");
                String id = col[0];
                int colcnt = col.length;
                if (colcnt < 6) {
                    return convertView;
                }
                String name = col[1];

                if (name.indexOf("&#") >= 0) {
                    name = wx.u2c(name);
                }
                // Names longer than 20 characters are cut to 20.
                if (name.length() > 20) {
                    name = name.substring(0, 20);
                }


                name = wx.isGB(parent.getContext()) ? wx.f2j(name) : name;

                holder.itemid.setText(col[0]);
                holder.name.setText(name);
                holder.ch.setText(col[2] + "篇" + col[3]);

                holder.lastupdate.setText(col[5]);


                // The picture URL is wx.baseUrl/pics/<field 4>.jpe and the local file is
                // cache/pics/<id>.ppp. The URL tag is what the async callback searches for.
                String picurl = wx.baseUrl + "/pics/" + col[4] + ".jpe";
                String f = context.getCacheDir() + "/pics/" + id + ".ppp";
                holder.img.setTag(picurl);
                // While the header is partly pulled out, the cell is filled but its image is left
                // as it was.
                if (currentTop > (int) (refreshTop * density) && currentTop < 0) {  //正在滑动
                    Log.i("book", "no load");
                    return convertView;
                }
                if (position < startPosition || position > stopPosition) {

                    return convertView;
                }

                // Shows the cover placeholder first, then the local file if wx.loadImageFile
                // returns one, and otherwise starts an async load.
                holder.img.setImageResource(R.drawable.cover);
                Drawable pic = wx.loadImageFile(f);
                holder.img.setTag(picurl);
                if (pic != null) {
                    holder.img.setImageDrawable(pic);
                } else {
                    imgLoader.loadDrawable(picurl, f, position, new ImgLoader.ImageCallback() {

                        @Override
                        public void imageLoaded(Drawable drawable, String imageUrl, String filename) {
                            // The lookup goes by URL tag, so a view already recycled for another
                            // record no longer matches and is left alone.
                            ImageView imgview = (ImageView) gridview.findViewWithTag(imageUrl);
                            if (imgview != null) {
                                if (drawable != null)
                                    imgview.setImageDrawable(drawable);
                            }

                        }
                    });
                }


                return convertView;
            }
        }

    }

    /**
     * Caches the item layout's child views on the cell, so recycled cells skip findViewById.
     */
    public static class ViewHolder {
        public TextView name;
        public ImageView img;
        public TextView ch;
        public TextView lastupdate;
        public TextView itemid;

    }


    /**
     * Index of the category tab; onCreateView sets it to the last menu entry.
     */
    int catViewIndex = 0;

    public void showCat(final TextView v) {
        // The clicked view's tag must parse as an int; it becomes the category id used in
        // "cat-<id>" keys.
        int tag = Integer.parseInt(v.getTag().toString());
        LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.list_tabs);
        Log.i("comic", "ll:" + ll);
        // Matches the Integer tag that initTabs gave the last tab. That tab then takes the clicked
        // view's text.
        TextView tv = (TextView) ll.findViewWithTag(catViewIndex);
        tv.setText(v.getText());
        currentcat = tag;
        // Selects the category page, reloads it, highlights its tab and jumps the pager to it.
        currentpage = catViewIndex;
        reinitViews(true);
        moveTab(currentpage);
        HsScrollPage(currentpage);
    }

}
