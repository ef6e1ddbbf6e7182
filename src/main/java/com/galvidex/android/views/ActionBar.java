/*
 * Wraps a relative-layout header whose buttons, title text and logo are found by id once inflation
 * finishes, then hands the buttons to callers and lets them swap the logo for a text title.
 */
package com.galvidex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvidex.android.R;

public class ActionBar extends RelativeLayout {
    private Button search;
    private Button control;
    private TextView title;
    private ImageView logo;
    private Button arrow;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBar(Context context){
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups assume the inflated layout holds all five ids with these view types; any
        // getter called before inflation finishes returns null.
        search = (Button)findViewById(R.id.search);
        control = (Button)findViewById(R.id.control);
        title = (TextView)findViewById(R.id.title);
        logo = (ImageView)findViewById(R.id.logo);
        arrow = (Button)findViewById(R.id.arrow);
    }

    public Button getSearchButton() {
        return search;
    }

    public Button getArrow() {
        return arrow;
    }

    public Button getControlButton() {
        return control;
    }

    public void setTitle(int res) {
        title.setText(res);
        // Setting a title hides the logo; nothing here shows it again.
        logo.setVisibility(GONE);
    }

    public void setTitle(String t) {
        title.setText(t);
        logo.setVisibility(GONE);
    }

}
