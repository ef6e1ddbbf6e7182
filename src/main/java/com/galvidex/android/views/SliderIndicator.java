/*
 * Draws a centered row of small dot views, one per page, with the current page's dot on a distinct
 * background. init rebuilds the row and decides whether it is shown at all; setSelected then moves
 * the highlight by swapping two backgrounds, so it needs init to have run with enough dots for the
 * positions it is given.
 */
package com.galvidex.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.App;
import com.galvidex.android.R;

import java.util.ArrayList;
import java.util.List;

public class SliderIndicator extends LinearLayout {
    private List<View> views;
    private int currentPos;

    public SliderIndicator(Context context) {
        super(context);
        views = new ArrayList<View>();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * current must lie in 0 to total; with current equal to total no dot is highlighted.
     */
    public void init(int total, int current){
        if (current < 0 || current > total)
            throw new IndexOutOfBoundsException("current cannot be more than total");

        currentPos = current;

        removeAllViews();
        views.clear();

        // All dots share one params object: 8dp square with an 8dp left margin, so each takes 16dp
        // of width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DIPConvertor.dptopx(8), DIPConvertor.dptopx(8));
        params.leftMargin = DIPConvertor.dptopx(8);

        for (int i = 0; i < total; i ++) {
            View v = new View(getContext());
            v.setLayoutParams(params);
            if (i == current)
                v.setBackgroundResource(R.drawable.slider_current);
            else
                v.setBackgroundResource(R.drawable.slider_common);

            addView(v, i);
            views.add(v);
        }

        // Hidden for one page, or when the dots need more than the screen width at 16dp each, for
        // example 20 pages need 320dp; shown otherwise.
        if (total == 1 || DIPConvertor.dptopx(16) * total > App.getInstance().screenWidth) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }

        this.setGravity(Gravity.CENTER);
    }

    /**
     * Only the old and new dots change; position must index an existing dot, otherwise views.get
     * throws.
     */
    public void setSelected(int position) {
        if (position != currentPos) {

            views.get(currentPos).setBackgroundResource(R.drawable.slider_common);
            views.get(position).setBackgroundResource(R.drawable.slider_current);

            currentPos = position;

        }
    }
}
