package com.Veldavio;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class CopyrightActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_copyright);

        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, setup stops before initView runs.
        if (actionBar == null)
        {
            return;
        }
        actionBar.setTitle(R.string.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setIcon(null);
        actionBar.setLogo(null);

        initView();
    }

    void initView(){
        TextView textCopyright =(TextView)findViewById(R.id.copyrighttext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home (up) item finishes the activity, which returns to the previous screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
