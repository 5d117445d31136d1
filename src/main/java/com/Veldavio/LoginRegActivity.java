/*
 * Runs a two-page login and registration screen: a custom horizontal scroller holds one page per
 * action-bar tab, and tab selection and swipes keep the scroll offset and the selected tab in step
 * through currentpage. Text watchers check registration input as it is typed. Button clicks and
 * username edits start background threads that call getAspx and post the reply to the handler,
 * which passes it to loginResult, regResult or checkUserID on the main thread. A successful login
 * or registration stores the whole reply under the "User" setting and closes the activity.
 * idchecks and idok are shared between the username watcher, the handler and the register button.
 */
package com.Veldavio;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class LoginRegActivity extends AppCompatActivity implements ActionBar.TabListener{
    HScroll hs;
    /**
     * scrollWidth and screenWidth are both set from the display width in pixels, so they hold the
     * same value and the code mixes them freely as the width of one page.
     */
    int scrollWidth,screenWidth,screenHeight;
    int currentpage = 0,tabcount = 2;
    int idchecks = 0;//最近一次ID检查的序号
    boolean idok = false;//ID可用(检查中也算)
    /**
     * getStringExtra returns null when the intent has no "AutoReturn" extra, and that replaces the
     * "1" default.
     */
    String autoreturn = "1";
    float touchx,touchy,density;
    GestureDetector gestureDetector = null;//滑动事件

    Button loginbt,regbt;
    TextView logintv,regtv;
    EditText loginuseret,loginpasswordet;
    EditText reguseret,regpasswordet,regrepasswordet;
    ImageView reguserimg,regpasswordimg,regrepasswordimg;

    /**
     * A no-argument Handler created during activity construction is bound to the main thread, so
     * replies from worker threads reach the views here. The "what" codes are 0 for login, 1 for
     * registration, 3 for a username check and 5 for a page to scroll to.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) loginResult((String)msg.obj);
            // Each username edit raises idchecks, so only the reply to the newest edit is applied.
            // For example, typing "abcd" and then "abcde" starts checks 1 and 2, and the reply
            // tagged 1 is dropped.
            if (msg.what == 3 && msg.arg1 == idchecks) checkUserID((String)msg.obj);
            if (msg.what == 1) regResult((String)msg.obj);
            if (msg.what == 5) scrollPage((Integer)msg.obj);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginreg);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        density = getResources().getDisplayMetrics().density;
        hs = (HScroll)findViewById(R.id.loginreg_scroll);
        autoreturn = getIntent().getStringExtra("AutoReturn");//读取上一页所传递的值

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setIcon(null);
        actionBar.setLogo(null);

        // initScroll must run before initTabs. Adding the first tab selects it, which calls
        // onTabSelected, and that method uses scrollWidth.
        initScroll();
        initTabs();
        initView();

    }
    /**
     * Looks up the input views and attaches the validation watchers and the two button click
     * handlers.
     */
    private void initView(){
        loginuseret = (EditText)findViewById(R.id.loginuseret);
        loginpasswordet = (EditText)findViewById(R.id.loginpasswordet);
        logintv = (TextView)findViewById(R.id.logintv);
        loginbt = (Button)findViewById(R.id.loginbt);
        reguseret = (EditText)findViewById(R.id.reguseret);
        regpasswordet = (EditText)findViewById(R.id.regpasswordet);
        regrepasswordet = (EditText)findViewById(R.id.regrepasswordet);
        reguserimg = (ImageView)findViewById(R.id.reguserimg);
        regpasswordimg = (ImageView)findViewById(R.id.regpasswordimg);
        regrepasswordimg = (ImageView)findViewById(R.id.regrepasswordimg);
        regbt = (Button)findViewById(R.id.regbt);
        regtv = (TextView)findViewById(R.id.regtv);
        reguseret.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                final String text = reguseret.getText().toString();
                // The sequence number is copied into a final local so the worker thread can tag
                // its reply with the edit that started it.
                final int check = ++idchecks;
                // Every edit first clears the availability flag and the status icon, so no earlier
                // result outlives a change.
                idok = false;
                reguserimg.setImageResource(R.drawable.spacer);
                // The username must be 4 to 12 characters. For example, "abc" is rejected here and
                // "abcd" goes on to the character check.
                if (!text.isEmpty() && text.length() >= 4 && text.length() <= 12){
                    // Any of these separator characters makes the name invalid at once, and no
                    // server check is started for it.
                    String[] t = {" ","/","|",",","\\","+",";"};
                    for (int k = 0;k < t.length;k ++){
                        if (text.contains(t[k])){
                            reguserimg.setImageResource(R.drawable.no);
                            regtv.setText(R.string.errorid);
                            return;
                        }
                    }
                    // The flag is set before the server replies, so a name that is still being
                    // checked counts as usable. checkUserID clears it if the server says the name
                    // is taken.
                    idok = true;
                    new Thread(){
                        @Override public void run() {
                            Message message = new Message();
                            message.what = 3;//检查ID是否存在
                            message.arg1 = check;
                            message.obj = getAspx(3,text,"");//调用服务器接口
                            handler.sendMessage(message);
                        }
                    }.start();
                }else{
                    reguserimg.setImageResource(R.drawable.no);
                    regtv.setText(R.string.errorid);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        regpasswordet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both fields are read again so the confirmation icon can be updated when only the
                // first password changes.
                String password = regpasswordet.getText().toString();
                String repassword = regrepasswordet.getText().toString();
                regpasswordimg.setImageResource(R.drawable.spacer);
                regrepasswordimg.setImageResource(R.drawable.spacer);
                // The password must be 6 to 12 characters.
                if (!password.isEmpty() && password.length() >= 6 && password.length() <= 12){
                    regpasswordimg.setImageResource(R.drawable.yes);
                    regtv.setText("");
                    if (password.equals(repassword)){
                        regrepasswordimg.setImageResource(R.drawable.yes);
                    }else{
                        // A mismatch is reported only once the confirmation field has text, so
                        // typing the first password alone shows no confirmation error.
                        if (!repassword.isEmpty()){
                            regtv.setText(R.string.errorrepassword);
                        }
                    }
                }else{
                    regpasswordimg.setImageResource(R.drawable.no);
                    regtv.setText(R.string.errorpassword);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        regrepasswordet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String password = regpasswordet.getText().toString();
                String repassword = regrepasswordet.getText().toString();
                regrepasswordimg.setImageResource(R.drawable.spacer);
                // Unlike the password watcher, this one also reports an empty confirmation as a
                // mismatch.
                if (!password.isEmpty() && password.equals(repassword)){
                    regtv.setText("");
                    regrepasswordimg.setImageResource(R.drawable.yes);
                }else{
                    regrepasswordimg.setImageResource(R.drawable.no);
                    regtv.setText(R.string.errorrepassword);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        loginbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logintv.setText("");
                final String username = loginuseret.getText().toString();
                final String password = loginpasswordet.getText().toString();
                if (username.isEmpty() || password.isEmpty()){
                    logintv.setText(R.string.erroridorpassword);
                    return;
                }
                // The button stays disabled while the request runs, and loginResult enables it
                // again only on failure.
                loginbt.setEnabled(false);

                new Thread(){
                    @Override public void run() {
                        Message message = new Message();
                        message.what = 0;
                        message.obj = getAspx(0,username,password);//调用服务器接口
                        handler.sendMessage(message);
                    }
                }.start();

            }
        });
        regbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Any message left in regtv, from a watcher or from a failed registration reply,
                // blocks submission. Editing a field so that it passes validation clears the
                // message.
                if (!regtv.getText().toString().isEmpty()){
                    return;
                }
                regtv.setText("");
                final String username = reguseret.getText().toString();
                final String password = regpasswordet.getText().toString();
                String repassword = regrepasswordet.getText().toString();
                // idok is false when the last username edit failed the local rules or the server
                // reported the name as taken.
                if (username.isEmpty() || !idok){
                    regtv.setText(R.string.errorid);
                    return;
                }
                if (password.isEmpty()){
                    regtv.setText(R.string.errorpassword);
                    return;
                }
                if (!password.equals(repassword)){
                    regtv.setText(R.string.errorrepassword);
                    return;
                }
                // Disabled until regResult enables it again after a failed reply.
                regbt.setEnabled(false);
                new Thread(){
                    @Override public void run() {
                        Message message = new Message();
                        message.what = 1;//注册
                        message.obj = getAspx(1,username,password);//调用服务器接口
                        handler.sendMessage(message);
                    }
                }.start();
            }
        });
    }
    /**
     * Picks the request by type (0 login, 3 username check, 1 registration) and passes the request
     * to wx.geturl. It returns that reply, trimmed when it contains markup.
     */
    private String getAspx(int type,String id,String password){
        String r = "";
        //登录
        if (type == 0){
            // The random "r" parameter gives each request a different URL.
            r = wx.geturl(wx.baseUrl + "/user/applogin.aspx?id=" + Uri.encode(id) + "&pw=" + Uri.encode(password) + "&r=" + Math.random());
            Log.i("comic", "login:" + r);
        }
        //检查用户ID是否可用
        if (type == 3){
            r = wx.geturl(wx.baseUrl + "/user/appcheckid.aspx?id=" + Uri.encode(id) + "&r=" + Math.random());
            Log.i("comic", "checkid:" + r);
        }
        //注册
        if (type == 1){
            String geturl = wx.baseUrl + "/user/appreg.aspx?site=4&id=" + Uri.encode(id) + "&pw=" + Uri.encode(password) + "&r=" + Math.random();
            r = wx.geturl(geturl);
            Log.i("comic", "reg:" + r);
        }
        // When the reply has a ">" after its first character, only the text between the first and
        // second ">" is kept. For example, "<b>ok|1|x</b>" becomes "ok|1|x</b". The check ensures
        // index 1 exists.
        if (r.indexOf("<") >= 0 && r.indexOf(">") > 0){
            r = r.split(">",-1)[1];
        }
        return r;
    }
    /**
     * Any reply containing "|1" means the name is free. Every other reply, including an empty one,
     * marks it as taken.
     */
    private void checkUserID(String r){
        if (r.contains("|1")){
            reguserimg.setImageResource(R.drawable.yes);
            regtv.setText("");
        }else{
            idok = false;
            reguserimg.setImageResource(R.drawable.no);
            regtv.setText(R.string.idexist);
        }
    }
    /**
     * Success is detected by the "|1|" marker. On failure the raw reply text is shown to the user.
     */
    private void loginResult(String r){
        if (r.contains("|1|")){
            logintv.setText(R.string.loginsuccess);
            logintv.setTextColor(Color.rgb(0,160,0));
            wx.saveSetting(this, "User", r);
            // Stored only after a login; regResult does not set it.
            wx.saveSetting(this,"LoadBookmark","1");
            finish();
        }else{
            logintv.setTextColor(Color.RED);
            logintv.setText(r);
            loginbt.setEnabled(true);
        }
    }
    private void regResult(String r){
        if (r.contains("|1|")){
            regtv.setText(R.string.regsuccess);
            regtv.setTextColor(Color.rgb(0,160,0));
            wx.saveSetting(this, "User", r);
            finish();
        }else{
            regtv.setTextColor(Color.RED);
            regtv.setText(r);
            regbt.setEnabled(true);
        }
    }
    /**
     * Out-of-range indexes are ignored. Selecting a tab calls onTabSelected, which scrolls to the
     * matching page.
     */
    public void moveTab(int n) {
        ActionBar ab = getSupportActionBar();
        if (n >= 0 && n < ab.getTabCount()) {
            ActionBar.Tab tab = ab.getTabAt(n);
            currentpage = n;
            tab.select();
        }
    }
    /**
     * An index of -1 waits 500 ms on a timer thread, then posts the page under the current scroll
     * offset back through the handler, which calls this method again with that page. Any other
     * index jumps straight to that page.
     */
    private void scrollPage(int index){
        if (index == -1){
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 5;
                    // Integer division rounds down. With a width of 1080, an offset of 700 gives
                    // page 0.
                    message.obj = hs.getScrollX() / scrollWidth;
                    handler.sendMessage(message);
                }
            },500);
        }else{
            hs.scrollTo(screenWidth * index,0);
            moveTab(index);
        }
    }
    /**
     * Sets up page sizing, tab tracking on scroll, and swipe snapping for the scroller.
     */
    private void initScroll(){
        scrollWidth = getResources().getDisplayMetrics().widthPixels;
        gestureDetector = new GestureDetector(this,new HsGestureDetector());

        LinearLayout ll_0 = (LinearLayout)hs.getChildAt(0);
        // Each child of the scroller's inner LinearLayout is one page. Each is set to the screen
        // width so that a page boundary falls at every multiple of scrollWidth.
        for(int i=0;i<ll_0.getChildCount();i++){
            LinearLayout ll = (LinearLayout)ll_0.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
            params.width = scrollWidth;
            ll.setLayoutParams(params);
        }
        hs.setScrollViewListener(new HScroll.HScrollViewListener() {

            @Override
            public void onScrollChanged(HScroll scrollView, int x, int y, int oldx, int oldy) {
                // The tab is synced only when the offset lands within 5 px past a page boundary.
                // With a width of 1080, x = 1082 selects page 1, while x = 1078 changes nothing.
                if (x % scrollWidth < 5){
                    currentpage = (x + 5)/ screenWidth;
                    moveTab(currentpage);
                }
            }
        });
        hs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Flings are handled by HsGestureDetector, and this listener then consumes the
                // event.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    return true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchx = motionEvent.getX();
                    touchy = motionEvent.getY();
                }
                // On release, the scroller snaps to a page boundary. The fixed targets 0 and
                // screenWidth assume exactly two pages.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    if (motionEvent.getX() < touchx) {//向右滑动
                        // With a width of 1080, an offset of 400 is past a third (360), so it
                        // moves to page 1. An offset of 300 scrolls back by 300 to 0.
                        if (hs.getScrollX() % scrollWidth > scrollWidth /3) hs.smoothScrollTo(screenWidth,0);
                        else hs.smoothScrollBy(-hs.getScrollX() % scrollWidth,0);
                    } else {///向左滑动
                        Log.i("comic","move left" + hs.getScrollX());
                        // The remaining distance to the next page decides the snap. At offset 900
                        // it is 180, so the scroll goes forward to 1080. At offset 500 it is 580,
                        // so the scroll returns to 0.
                        if (scrollWidth - hs.getScrollX() % scrollWidth > scrollWidth / 3) hs.smoothScrollTo(0,0);
                        else hs.smoothScrollBy(scrollWidth - (hs.getScrollX() % scrollWidth),0);
                    }
                    // Returning true on release keeps the scroller's own touch handling from
                    // moving it after the snap.
                    return true;
                }
                return false;
            }
        });

    }
    /**
     * Creates one tab per page, labelled in page order, with this activity as each tab's listener.
     */
    private void initTabs(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for(int i = 0;i < tabcount;i ++){
            ActionBar.Tab tab = actionBar.newTab();
            if (i == 0) tab.setText(R.string.login);
            if (i == 1) tab.setText(R.string.reg);
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }
    }
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        currentpage = tab.getPosition();
        hs.smoothScrollTo(scrollWidth * currentpage, 0);

        //隐藏键盘
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(hs.getWindowToken(), 0);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the activity; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Snaps to a page boundary on a fling. It compares the fling's end point with touchx, which
     * onTouch records on ACTION_DOWN.
     */
    class HsGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // With a width of 1080 and an offset of 300, a fling to the right scrolls back by 300
            // to 0, and any other fling scrolls forward by 780 to 1080.
            if (touchx < e2.getX()) {//向右滑动
                hs.smoothScrollBy(-hs.getScrollX() % screenWidth, 0);
            } else {
                hs.smoothScrollBy(scrollWidth - (hs.getScrollX() % screenWidth), 0);
            }
            return true;
        }
    }

}
