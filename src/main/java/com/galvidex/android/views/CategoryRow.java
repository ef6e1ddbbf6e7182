/*
 * Row view for one vacancy category: it caches its two text fields after inflation, and bind fills
 * them from a category and keeps that category so getCategory can return it later.
 */
package com.galvidex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvidex.android.R;
import com.galvidex.android.model.VacancyCategory;

public class CategoryRow extends LinearLayout {
    private VacancyCategory category;
    private TextView title;
    private TextView vacancyCount;

    public CategoryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryRow(Context context) {
        super(context);
    }

    public VacancyCategory getCategory() {
        return category;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.title);
        vacancyCount = (TextView) findViewById(R.id.vacancy_count);
    }

    public void bind(VacancyCategory vc) {
        category = vc;
        title.setText(vc.getName());
        // The count is turned into a string first, because passing an int to setText would be read
        // as a string resource id.
        vacancyCount.setText(Integer.toString(vc.getVacancyCount()));
    }
}
