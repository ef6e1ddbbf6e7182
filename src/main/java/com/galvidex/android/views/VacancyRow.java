/*
 * Shows one vacancy as a list or map row: employer, title, workdays and hours, salary, logo, and a
 * dot for favourite or responded. onFinishInflate looks up the child views; setType chooses the
 * row style, and bind applies it along with the vacancy data.
 */
package com.galvidex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.galvidex.android.R;
import com.galvidex.android.helpers.ImageHelper;
import com.galvidex.android.model.Vacancy;

public class VacancyRow extends RelativeLayout {
    /**
     * MAP_ROW, the default, shows the divider and hides the section title; LIST_ROW keeps the
     * divider's space but hides it and shows the section title.
     */
    public static enum Type {
        MAP_ROW,
        LIST_ROW
    }

    private TextView companyName;
    private TextView companyVacancy;
    private TextView worktime;
    private TextView salary;
    private ImageView logo;
    private View divider;
    private TextView sectionTitle;
    private View favorite;
    private View response;
    private boolean isFirstCell;
    private Type type = Type.MAP_ROW;

    public VacancyRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        logo = (ImageView) findViewById(R.id.logo);
        companyName = (TextView) findViewById(R.id.title);
        companyVacancy = (TextView) findViewById(R.id.name);
        worktime = (TextView) findViewById(R.id.worktime);
        salary = (TextView) findViewById(R.id.salary);
        divider = findViewById(R.id.divider);
        sectionTitle = (TextView) findViewById(R.id.sectionTitle);
        favorite = findViewById(R.id.favorite_point);
        response = findViewById(R.id.response_point);
    }

    /**
     * bind overwrites the divider's visibility for both types, so this setting lasts only when
     * called after bind.
     */
    public void setFirstCellMode(boolean firstCell) {
        divider.setVisibility(firstCell ? GONE : VISIBLE);
        isFirstCell = firstCell;
    }

    public void bind(Vacancy v) {
        companyName.setText(v.getEmployer().getTitle());
        companyVacancy.setText(v.getTitle());
        worktime.setText(String.format(getContext().getString(R.string.worktime_format), v.getWorkdays(), v.getWorktimeFrom(), v.getWorktimeTo()));
        String value;
        // Same salary rule as the detail card: a zero bound counts as missing, so 0 and 0 give the
        // unknown text and 0 and 50000 give salary_to with 50000.
        if (v.getSalaryBegin() == 0 && v.getSalaryEnd() == 0)
            value = getContext().getString(R.string.unknown);
        else if (v.getSalaryBegin() == 0)
            value = String.format(getContext().getString(R.string.salary_to), v.getSalaryEnd());
        else if (v.getSalaryEnd() == 0)
            value = String.format(getContext().getString(R.string.salary_from), v.getSalaryBegin());
        else
            value = String.format(getContext().getString(R.string.salary_segment), v.getSalaryBegin(), v.getSalaryEnd());
        salary.setText(value);

        // type is read here, so setType must come before bind to change how the row looks.
        if (type == Type.MAP_ROW) {
            divider.setVisibility(View.VISIBLE);
            sectionTitle.setVisibility(View.GONE);
        } else if (type == Type.LIST_ROW) {
            divider.setVisibility(View.INVISIBLE);
            sectionTitle.setVisibility(View.VISIBLE);
        }

        // No request is made for an empty image path; the logo is then cleared, with any load still
        // pending for it cancelled, so a recycled row shows no earlier employer's logo.
        if (v.getEmployer().getImage().length() > 0) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new FadeInBitmapDisplayer(350))
                    .cacheOnDisc()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .resetViewBeforeLoading()
                    .build();
            ImageLoader.getInstance().displayImage(ImageHelper.getUrl2X(v.getEmployer().getImage()), getLogo(), options, null);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(getLogo());
            getLogo().setImageDrawable(null);
        }
        
        if (v.getIsFavorite()) {
        	favorite.setVisibility(View.VISIBLE);
        } else {
        	favorite.setVisibility(View.GONE);
        }
        
        // A response outranks a favourite: with both flags set only the response dot shows.
        if (v.getIsResponded()) {
        	response.setVisibility(View.VISIBLE);
        	favorite.setVisibility(View.GONE);
        } else {
        	response.setVisibility(View.GONE);
        }
    }

    public ImageView getLogo() {
        return logo;
    }

    public boolean isFirstCell() {
        return isFirstCell;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * null hides the title; other text is set without changing visibility, which a LIST_ROW bind
     * has already made visible.
     */
    public void setSectionTitle(String title) {
        if (title == null) sectionTitle.setVisibility(View.GONE);
        else {

            sectionTitle.setText(title);
        }
    }
}
