/*
 * An account screen that shows three side-by-side pages (info, password edit, upgrade) in a
 * horizontal HScroll and keeps them in step with three action-bar tabs. onCreate sets up the
 * action bar and then runs initScroll, initTabs and initView in that order. Tab selection scrolls
 * to scrollWidth times the tab position, while the scroll and touch listeners snap the offset to a
 * page boundary and select the matching tab, so both sides share currentpage. A password change
 * runs getAspx on a worker thread and posts the reply to the handler, which updates the views on
 * the main thread.
 */
package com.Veldavio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the listener for every tab; the scroll view gets its own anonymous touch listener in
 * initScroll rather than this class's onTouch.
 */
public class UserActivity extends AppCompatActivity implements
    ActionBar.TabListener, View.OnTouchListener
{
    /**
     * Looked up in initView; they stay null when initView returns early because no user is stored.
     */
    TextView userinfotv, useredittv, userupgradetv, useridtv, userleveltv,
            userexpiretv, usereditusertv;
    EditText usereditpasswordet, usereditrepasswordet;
    ImageView usereditpasswordimg, usereditrepasswordimg;
    Button usereditbt,  userupgradebt, userlogoutbt;
    Button userlevelbt;
    /**
     * Index of the page and tab on screen, written by moveTab, onScrollChanged and onTabSelected;
     * initTabs selects the tab equal to its value, 0 at startup.
     */
    int currentpage = 0;
    /**
     * Number of tabs initTabs builds; the page count comes from the layout's children, so the two
     * must agree for every page to have a tab.
     */
    int tabcount=3;
    /**
     * screenWidth and scrollWidth both come from widthPixels, so they hold the same value;
     * scrollWidth stays 0 until initScroll, and several expressions divide or take a remainder by
     * it.
     */
    int screenHeight=0, screenWidth=0, scrollWidth=0;
    HScroll hs;
    /**
     * touchx is the finger's x at ACTION_DOWN on the scroll view, compared with the release point
     * to tell swipe direction in the touch listener and in onFling.
     */
    float touchx, touchy;
    float density;
    /**
     * Built in initScroll and consulted first for every touch on the scroll view.
     */
    GestureDetector gestureDetector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        density = this.getResources().getDisplayMetrics().density;
        hs = (HScroll) findViewById(R.id.user_scroll);
        ActionBar actionbar = getSupportActionBar();
        // Without an action bar the method stops here, so scrolling, tabs and views are never
        // wired up.
        if ( actionbar==null ) return;
        actionbar.setTitle("");
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setIcon(null);
        actionbar.setLogo(null);
        // initScroll must come first because it sets scrollWidth and the page widths that tab
        // selection scrolls by; initView comes last because it may finish the activity.
        initScroll();
        initTabs();
        initView();
    }
    /**
     * Out-of-range indices are ignored; selecting a tab fires onTabSelected, which smooth-scrolls
     * to that page, e.g. page 2 at width 1080 goes to offset 2160.
     */
    public void moveTab(int scrollpage)
    {
        ActionBar actionbar = getSupportActionBar();
        if ( scrollpage>=0 && scrollpage<actionbar.getTabCount() ) {
            ActionBar.Tab pagetab = actionbar.getTabAt(scrollpage);
            currentpage = scrollpage;
            pagetab.select();
        }
    }
    /**
     * A nonnegative index jumps straight to screenWidth*index and selects that tab; -1 instead
     * waits 500 ms on a timer thread, computes the page from the current offset and posts it as
     * message 5, so the handler calls back here with that index.
     */
    private void scrollPage(int index)
    {
        if ( index==-1 ) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    Message msg = new Message();
                    msg.what = 5;
                    // Integer division rounds down, so a part-way offset counts as the left-hand
                    // page, e.g. 1700/1080 = 1.
                    msg.obj = hs.getScrollX() / scrollWidth;
                    handler.sendMessage(msg);
                }
            }, 500);
            return;
        }
        hs.scrollTo(screenWidth*index,0);
        moveTab(index);
    }
    private void initScroll()
    {
        scrollWidth = this.getResources().getDisplayMetrics().widthPixels;
        gestureDetector = new GestureDetector(this, new HsGestureDetector() );
        LinearLayout pages = (LinearLayout) hs.getChildAt(0);
        // Each page is forced to exactly one screen width, so page i starts at offset
        // i*scrollWidth, which all the snapping arithmetic below relies on.
        for ( int i=0; i<pages.getChildCount(); i++ ) {
            LinearLayout page = (LinearLayout) pages.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) page.getLayoutParams();
            lp.width = scrollWidth;
            page.setLayoutParams(lp);
        }
        hs.setScrollViewListener(new HScroll.HScrollViewListener()
        {
            @Override
            public void onScrollChanged(HScroll scrollView, int x, int y, int oldx, int oldy) {
                // A scroll counts as settled when it lies within 5 px past a boundary, e.g. width
                // 1080 and x 2162 give remainder 2 and page (2167)/1080 = 2; x 2158 gives
                // remainder 1078 and is ignored.
                if ( (x % scrollWidth) < 5 ) {
                    currentpage = (x+5)/screenWidth;
                    moveTab(currentpage);
                }
            }
        });
        hs.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A fling is handled by HsGestureDetector, which returns true, so the snapping
                // below is skipped for it.
                if ( gestureDetector.onTouchEvent(event) ) return true;
                if ( event.getAction()==MotionEvent.ACTION_DOWN ) {
                    touchx = event.getX();
                    touchy = event.getY();
                }
                if ( event.getAction()==MotionEvent.ACTION_UP ) {
                    // snap to the nearest page depending on swipe direction
                    if ( event.getX() < touchx ) {
                        if ( (hs.getScrollX()%scrollWidth) > scrollWidth/3 ) {
                            hs.smoothScrollBy(scrollWidth-(hs.getScrollX()%scrollWidth), 0);
                        } else {
                            // Unary minus applies before %, and Java's remainder keeps the sign,
                            // so scrollX 1100 at width 900 gives -200 and scrolls back to 900.
                            hs.smoothScrollBy(-hs.getScrollX() % scrollWidth, 0);
                        }
                        return true;
                    }
                    // Finger moved right or not at all: if more than a third of a page remains to
                    // the next boundary it falls back to the current page start, e.g. scrollX 1000
                    // at width 900 gives distance 800 and scrolls by -100 to 900.
                    if ( (scrollWidth-(hs.getScrollX()%scrollWidth))  > scrollWidth/3 ) {
                        hs.smoothScrollBy(-hs.getScrollX() % scrollWidth, 0);
                        return true;
                    }
                    hs.smoothScrollBy(scrollWidth-(hs.getScrollX()%scrollWidth), 0);
                    return true;
                }
                // Other actions return false so the HScroll keeps its normal dragging.
                return false;
            }
        });
    }
    private void initView()
    {
        // An empty "User" setting means no one is logged in: the login screen is opened, this one
        // closes and no views are looked up.
        String user = wx.getSetting(UserActivity.this, "User");
        Log.i("comic", "user:"+(user.isEmpty() ? "none" : "set"));
        if ( user.isEmpty() ) {
            startActivity(new Intent(UserActivity.this, LoginRegActivity.class));
            finish();
            return;
        }
        userinfotv = (TextView) findViewById(R.id.userinfotv);
        useredittv = (TextView) findViewById(R.id.useredittv);
        userupgradetv = (TextView) findViewById(R.id.userupgradetv);
        useridtv = (TextView) findViewById(R.id.useridtv);
        userleveltv = (TextView) findViewById(R.id.userleveltv);
        userexpiretv = (TextView) findViewById(R.id.userexpiretv);
        usereditusertv = (TextView) findViewById(R.id.usereditusertv);
        usereditpasswordet = (EditText) findViewById(R.id.usereditpasswordet);
        usereditrepasswordet = (EditText) findViewById(R.id.usereditrepasswordet);
        usereditpasswordimg = (ImageView) findViewById(R.id.usereditpasswordimg);
        usereditrepasswordimg = (ImageView) findViewById(R.id.usereditrepasswordimg);
        usereditbt = (Button) findViewById(R.id.usereditbt);
        userupgradebt = (Button) findViewById(R.id.userupgradebt);
        userlogoutbt = (Button) findViewById(R.id.userlogoutbt);
        userlevelbt = (Button) findViewById(R.id.userlevelbt);
        // Checks the password field on each edit: a length outside 6 to 12 shows the no icon and
        // errorpassword, e.g. "abc"; a valid one shows yes and then checks the confirmation field.
        usereditpasswordet.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String password = usereditpasswordet.getText().toString();
                String repassword = usereditrepasswordet.getText().toString();
                usereditpasswordimg.setImageResource(R.drawable.spacer);
                usereditrepasswordimg.setImageResource(R.drawable.spacer);
                if ( password.isEmpty() || password.length()<6 || password.length()>12 ) {
                    usereditpasswordimg.setImageResource(R.drawable.no);
                    useredittv.setText(R.string.errorpassword);
                    useredittv.setTextColor(Color.RED);
                    return;
                }
                usereditpasswordimg.setImageResource(R.drawable.yes);
                useredittv.setText("");
                if ( password.equals(repassword) ) {
                    usereditrepasswordimg.setImageResource(R.drawable.yes);
                    return;
                }
                // With an empty confirmation the mismatch message is held back, so typing the
                // first field alone shows no confirmation error.
                if ( repassword.isEmpty() ) return;
                useredittv.setTextColor(Color.RED);
                useredittv.setText(R.string.errorrepassword);
            }
        });
        // Checks the confirmation on each edit; an empty password or any difference from it shows
        // no and errorrepassword.
        usereditrepasswordet.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String password = usereditpasswordet.getText().toString();
                String repassword = usereditrepasswordet.getText().toString();
                usereditrepasswordimg.setImageResource(R.drawable.spacer);
                if ( password.isEmpty() || !password.equals(repassword) ) {
                    usereditrepasswordimg.setImageResource(R.drawable.no);
                    useredittv.setText(R.string.errorrepassword);
                    useredittv.setTextColor(Color.RED);
                    return;
                }
                useredittv.setText("");
                usereditrepasswordimg.setImageResource(R.drawable.yes);
            }
        });
        // Both fields empty gives the nochange message; otherwise the keyboard is hidden and, if
        // the fields match and are nonempty, the change request starts.
        usereditbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String info = (String) useredittv.getText();
                String password = usereditpasswordet.getText().toString();
                String repassword = usereditrepasswordet.getText().toString();
                usereditpasswordimg.setImageResource(R.drawable.spacer);
                usereditrepasswordimg.setImageResource(R.drawable.spacer);
                if ( password.isEmpty() && repassword.isEmpty() ) {
                    useredittv.setText(R.string.nochange);
                    useredittv.setTextColor(Color.RED);
                    return;
                }
                useredittv.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                boolean canedit = true;
                if ( password.isEmpty() || !password.equals(repassword) ) {
                    canedit = false;
                    useredittv.setText(R.string.errorrepassword);
                    useredittv.setTextColor(Color.RED);
                }
                if ( canedit ) {
                    // Disabled until UserResult re-enables it, so only one change request runs at
                    // a time.
                    usereditbt.setEnabled(false);
                    // The network call runs off the main thread, and its reply reaches the views
                    // through the handler as message 2.
                    Thread th = new Thread() {
                        public void run() {
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = getAspx(2, info, password);
                            handler.sendMessage(msg);
                        }
                    };
                    th.start();
                }
            }
        });
        // Storing an empty "User" value makes initView treat the next visit as logged out and send
        // it to the login screen.
        userlogoutbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                userinfotv.setText(R.string.logoutsuccess);
                wx.saveSetting(v.getContext(), "User","");
                finish();
            }
        });
        userupgradebt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            }
        });
        userlevelbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionBar actionbar = getSupportActionBar();
                // Selecting the third tab makes onTabSelected scroll to the upgrade page.
                actionbar.getTabAt(2).select();
            }
        });
        // The stored value is pipe-separated, with | escaped because split takes a regex; fields
        // missing from the end stay empty, e.g. "a|b|42|Ann" gives userid "42", nick "Ann" and the
        // rest empty.
        String userarray[] = user.split("\\|");
        String userid=""; //2
        String nick=""; //3
        String md5=""; //4
        String degree="";  //5
        String expire=""; //6
        String cl=""; //7
        String phone=""; //8
        String mail=""; //9
        String level=""; //10
        if ( userarray.length>2 ) userid = userarray[2].trim();
        if ( userarray.length>3 ) nick = userarray[3].trim();
        if ( userarray.length>4 ) md5 = userarray[4].trim();
        if ( userarray.length>5 ) degree = userarray[5].trim();
        if ( userarray.length>6 ) expire = userarray[6].trim();
        if ( userarray.length>7 ) cl = userarray[7].trim();
        if ( userarray.length>8 ) phone = userarray[8].trim();
        if ( userarray.length>9 ) mail = userarray[9].trim();
        if ( userarray.length>10 ) level = userarray[10].trim();

        useridtv.setText(nick);
        usereditusertv.setText(nick);
        // An empty degree counts as "0", which shows vip0 and none for expiry; three exact codes
        // map to vip1 to vip3, and any other nonzero value leaves the level text as the layout has
        // it but still shows expire.
        if ( degree.isEmpty() ) degree="0";
        if ( degree.equals("0") ) userleveltv.setText(R.string.vip0);
        if ( degree.equals("rj6Dphd3") ) userleveltv.setText(R.string.vip1);
        if ( degree.equals("duDqM20f") ) userleveltv.setText(R.string.vip2);
        if ( degree.equals("vlDq9d4Q") ) userleveltv.setText(R.string.vip3);
        if ( !degree.equals("0") ) userexpiretv.setText(expire);
        else userexpiretv.setText(R.string.none);
    }
    /**
     * Only type 2 does anything; any other type returns an empty string. It reads fields 2 and 4
     * of the stored user, sends id, pw and the new password as npw to the edit page under
     * wx.baseUrl, and returns wx.geturl's reply; r gets a fresh Math.random value on each call.
     */
    private String getAspx(int type, String userid, String password)
    {
        String outstr="";
        if ( type==2 ) {
            String user = wx.getSetting(this, "User");
            String userarray[] = user.split("\\|");
            String id = userarray[2];
            String md5 = userarray[4];
            outstr = wx.geturl(wx.baseUrl+"/user/appuseredit.aspx?id="+Uri.encode(id)+
                    "&pw="+md5+"&npw="+Uri.encode(password)+"&r="+Math.random());
            Log.i("comic", "useredit:"+outstr);
        }
        return outstr;
    }
    /**
     * A reply containing "|1|" or "|2|" counts as success and anything else as failure; in both
     * cases the button is enabled again.
     */
    private void UserResult(String data)
    {
        Log.i("comic", "user edit result:"+data);
        if ( data.contains("|1|") || data.contains("|2|") ) {
            // Clearing the fields fires the password watchers, which write their own error text,
            // so the success message must be set after this.
            usereditpasswordet.setText("");
            usereditrepasswordet.setText("");
            useredittv.setText(R.string.usereditsuccess);
            useredittv.setTextColor(Color.rgb(0, 160, 0));
        } else {
            useredittv.setText(R.string.usereditfail);
            useredittv.setTextColor(Color.RED);
        }
        usereditbt.setEnabled(true);
    }
    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch
     * views; what 2 carries the edit reply, what 5 a page index from the scrollPage timer.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) { //edit
                UserResult((String) msg.obj);
            }
            if (msg.what == 5) {
                scrollPage((Integer) msg.obj);
            }
        }
    };
    /**
     * Builds tabcount tabs labelled info, edit and upgrade, each reporting to this activity, and
     * selects the one at currentpage.
     */
    private void initTabs()
    {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i=0; i<tabcount; i++) {
            ActionBar.Tab pagetab = actionbar.newTab();
            if ( i==0 ) pagetab.setText(R.string.userinfo);
            if ( i==1 ) pagetab.setText(R.string.useredit);
            if ( i==2 ) pagetab.setText(R.string.userupgrade);
            pagetab.setTabListener(this);
            actionbar.addTab(pagetab);
            if ( i == currentpage ) {
                pagetab.select();
            }
        }
    }
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // Keeps currentpage and the scroll offset in step with the tab, and hides the keyboard so
        // it doesn't stay open over the other pages.
        currentpage = tab.getPosition();
        hs.smoothScrollTo(scrollWidth * currentpage, 0);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(hs.getWindowToken(), 0);
    }
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home/up button closes the screen; the item is still passed to the superclass.
        if ( item.getItemId()==android.R.id.home ) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns a new 300 ms accelerating slide from a view's place to one full parent width left;
     * the next three builders differ only in start and end offsets.
     */
    protected Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoLeft.setDuration(300);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }
    protected Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoRight.setDuration(300);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }
    protected Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(300);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }
    protected Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(300);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }
    /**
     * Snaps on a fling by direction: release right of touchx goes back to the current page start,
     * release left moves to the next boundary, and returning true ends the touch listener's
     * handling.
     */
    class HsGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if ( touchx < e2.getX() ) {
                hs.smoothScrollBy(-hs.getScrollX() % screenWidth, 0);
            }
            else {
                hs.smoothScrollBy(scrollWidth-(hs.getScrollX()%screenWidth), 0);
            }
            return true;
        }
    }
    /**
     * Returns false for every event, so a view using this listener keeps its default touch
     * handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_UP:
                break;
        }
        return false;
    }
}
