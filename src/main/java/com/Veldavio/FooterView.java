/*
 * Footer strip for a list that loads more items. It inflates its own layout and switches among
 * four display states by toggling a progress bar, a text line and a retry button. Callers set a
 * state with setStatus and read it back with getStatus. A listener given to setOnClickListener
 * receives clicks both on the whole view and on the inner button.
 */
package com.Veldavio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FooterView extends LinearLayout {

    /**
     * State codes for setStatus; any other value is stored but changes no views.
     */
    public static final int HIDE = 0;
    public static final int MORE = 1;
    public static final int LOADING = 2;
    public static final int BADNETWORK = 3;

    private ProgressBar progressBar;
    private TextView textView;
    private Button btn;
    private Context mContext;
    private int curStatus;
    private OnClickListener ml;


    public FooterView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    private void init() {
        // Passing true attaches the inflated children to this layout, which lets the findViewById
        // calls below find them.
        LayoutInflater.from(mContext).inflate(R.layout.layout_footer, this,
                true);
        progressBar = (ProgressBar) findViewById(R.id.footer_pb);
        textView = (TextView) findViewById(R.id.footer_tv);
        btn = (Button) findViewById(R.id.footer_bt);
        // The button forwards to whatever listener is in ml at click time, so it can be wired
        // before any listener is set.
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ml != null)
                    ml.onClick(v);
            }
        });
        // Every new footer starts in the MORE state.
        setStatus(MORE);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        ml=l;
        super.setOnClickListener(ml);
    }

    public void setStatus(int status) {
        curStatus = status;
        switch (status) {
            case HIDE:
                // HIDE hides only the whole view and leaves child visibilities as they were; each
                // other state therefore sets all three children again.
                setVisibility(GONE);
                break;
            case MORE:
                progressBar.setVisibility(GONE);
                btn.setVisibility(GONE);
                textView.setVisibility(VISIBLE);
                textView.setText(R.string.footer_click);
                setVisibility(VISIBLE);
                break;
            case LOADING:
                progressBar.setVisibility(VISIBLE);
                btn.setVisibility(GONE);
                textView.setVisibility(VISIBLE);
                textView.setText(R.string.footer_loading);
                setVisibility(VISIBLE);
                break;
            case BADNETWORK:
                progressBar.setVisibility(GONE);
                btn.setVisibility(VISIBLE);
                textView.setVisibility(VISIBLE);
                textView.setText(R.string.footer_error);
                setVisibility(VISIBLE);
                break;

        }
    }

    public int getStatus() {
        return curStatus;
    }

}
