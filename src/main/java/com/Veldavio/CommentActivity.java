/*
 * Collects a free-text comment from an edit box and sends it as query parameters of a GET request
 * on a background thread, then shows a centred toast with the outcome. Submit builds the request
 * from the text, the app version and the stored "User" setting. A Handler carries the response
 * string back to the main thread, where getResult looks for the "|ok|" marker. The sendText field
 * keeps the last sent content, so an identical second submission only shows a toast and is not
 * sent again.
 */
package com.Veldavio;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CommentActivity extends AppCompatActivity{
    /**
     * Holds the last content sent, after encoding and the OS suffix are applied; Submit compares
     * against it to block duplicate sends.
     */
    String sendText="";
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the method returns before initView, so the edit box and button get
        // no listeners.
        if (actionBar == null)
        {
            return;
        }
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setIcon(null);
        actionBar.setLogo(null);

        initView();
    }

    void initView(){
        final EditText editText=(EditText)findViewById(R.id.commenttext);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the box only while it still holds the placeholder text, so a tap on real
                // input keeps that input.
                if (editText.getText().toString().equals(getResources().getString(R.string.commenttext)))
                    editText.setText("");
            }
        });
        Button b=(Button)findViewById(R.id.commentbt);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Submit();
            }
        });
    }

    void Submit(){
        EditText editText=(EditText)findViewById(R.id.commenttext);
        String content,title;
        content=editText.getText().toString();
        // Nothing is sent for empty input or for text that still starts with the placeholder.
        if (content.isEmpty() || content.startsWith( getResources().getString(R.string.commenttext)))
            return;

        // The title is cut to the first 10 characters only when the content exceeds 15; for
        // example, 12 characters are kept whole and 16 become 10.
        if (content.length()>15)
            title=content.substring(0,10);
        else
            title=content;
        try{
        // Both fields are URL-encoded as Big5; if that charset is unsupported the exception is
        // swallowed, and each field keeps its value from before the failing call.
        title= URLEncoder.encode(wx.j2f(title),"big5");
        content= URLEncoder.encode(wx.j2f(content),"big5");
        }
        catch (UnsupportedEncodingException ex){}

        String version="1.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }catch (PackageManager.NameNotFoundException e) {}

        String userid="";
        String nick="Android"+version;
        String email="user@"+wx.getPackageName(this).replace(".com","")+version+".com";

        String userstr=wx.getSetting(this,"User");
        if (userstr!=null && !userstr.isEmpty()){
            // The setting is pipe-separated: field 2 gives the user id and field 3 the email's
            // local part. For example, "a|b|42|me" yields userid 42 and local part me, and with
            // fewer than four fields the local part is empty.
            String[] s=userstr.split("\\|");
            if (s.length>2)
                userid=s[2].trim();
            email=(s.length>3 ? s[3].trim() : "")+"@"+wx.getPackageName(this).replace(".com","")+version+".com";
        }

        // The Android release is appended after encoding, so this suffix goes into the URL
        // unencoded and is also part of the duplicate check.
        content += " - Android" + Build.VERSION.RELEASE;
        final String url=wx.baseUrl+"/member/msgedit.aspx?submit=1&userid=10000&fuserid="+ userid +"&email="+email+"&title="+title+"&content="+content;

        if (sendText.equals(content)){
            Toast toast=Toast.makeText(CommentActivity.this, R.string.commented, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
        else{
            // Set before the request starts, so a send that fails still counts as sent for the
            // duplicate check.
            sendText = content;

            Thread t=new Thread(){
                @Override
                public void run() {

                    Message m=new Message();
                    m.what=1;
                    // The blocking fetch runs off the main thread, and its result reaches the
                    // handler as message 1.
                    m.obj= wx.geturl(url);
                    handler.sendMessage(m);
                }
            };
            t.start();
        }
    }

    /**
     * Created while the activity is being constructed, so handleMessage runs on that thread's
     * looper, where toasts can be shown.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1)
                getResult((String)msg.obj);
        }
    };

    void getResult(String s){
        // Any response containing "|ok|" counts as success; anything else shows the failure text.
        Toast toast = Toast.makeText(CommentActivity.this, s.indexOf("|ok|")>=0 ? getResources().getString(R.string.commentok):getResources().getString(R.string.commentfail), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    /**
     * Reads the whole response body line by line and joins the lines with no separator; the reader
     * and connection are closed even if reading throws.
     */
    String getInfo(String sUrl) throws IOException
    {
        String s="";
        URL url = new URL(sUrl);

        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());

        BufferedReader in = new BufferedReader(isr);

        try {
            while(true){
                String data = in.readLine();
                if (data==null)
                    break;
                s+=data;
            }
        } finally {
            in.close();
            urlConnection.disconnect();
        }

        return s;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the activity, and every item is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
