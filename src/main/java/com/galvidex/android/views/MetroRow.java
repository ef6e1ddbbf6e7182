/*
 * Row view for one metro station, with an optional section header above it. Its views are found by
 * id after inflation; bind fills them and keeps the station for getMetro.
 */
package com.galvidex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvidex.android.R;
import com.galvidex.android.model.Metro;

public class MetroRow extends LinearLayout {
    private Metro metro;
    private TextView title;
    private TextView sectionTitle;
    private TextView vacancyCount;
    private RelativeLayout sectionBox;

    public MetroRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetroRow(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.title);
        sectionTitle = (TextView) findViewById(R.id.sectionTitle);
        vacancyCount = (TextView) findViewById(R.id.vacancy_count);
        sectionBox = (RelativeLayout) findViewById(R.id.sectionBox);
    }

    public void bind(Metro m, String section) {
        metro = m;
        title.setText(m.getName());
        vacancyCount.setText(Integer.toString(m.getVacancyCount()));
        // A null section hides the header box; otherwise the box is shown with the section text.
        // VISIBLE is set explicitly because the same row may be bound again after a null section
        // hid it.
        if (section == null) {
            sectionBox.setVisibility(GONE);
        } else {
            sectionBox.setVisibility(VISIBLE);
            sectionTitle.setText(section);
        }
    }

    public Metro getMetro(){
        return metro;
    }
}
