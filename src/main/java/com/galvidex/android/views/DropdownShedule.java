/*
 * A tappable box shows the chosen work schedule and opens a popup list of three choices under
 * itself. The popup is built once after inflation. Picking a row dismisses it, sets the enum and
 * the label, and writes the choice into the shared search filter. isPopupShowing is raised when
 * the popup is shown and cleared by its dismiss listener, and callers can read it alongside
 * dismiss.
 */
package com.galvidex.android.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.App;
import com.galvidex.android.R;
import com.galvidex.android.model.VacancyManagerEx;

public class DropdownShedule extends FrameLayout {
    private TextView title;
    private PopupWindow popupWindow;
    /**
     * True from the click that shows the popup until its dismiss listener runs.
     */
    private boolean isPopupShowing;
    /**
     * Starts as ANY, but the title keeps its inflated text until setSheduleType is called.
     */
    private SheduleType shedule = SheduleType.ANY;

    /**
     * Only the XML constructor exists, so this view is made by layout inflation, which then runs
     * onFinishInflate.
     */
    public DropdownShedule(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.title);
        popupWindow = initPopup();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the popup under this view, raised 6dp so it overlaps the box's bottom
                // edge.
                popupWindow.showAsDropDown(v, 0, DIPConvertor.dptopx(-6));
                isPopupShowing = true;
            }
        });
    }


    public SheduleType getSheduleType() {
        return shedule;
    }

    /**
     * Updates only the stored type and label, not the search filter; a null value is stored but
     * leaves the label unchanged.
     */
    public void setSheduleType(SheduleType t) {
        shedule = t;
        if (t==SheduleType.FLEX){
            title.setText(R.string.segment_flex);
        }
        else if(t==SheduleType.REPLACEMENT){
            title.setText(R.string.segment_replacement);
        }
        else if(t==SheduleType.ANY){
            title.setText(R.string.segment_any);
        }
    }

    /**
     * Unlike setSheduleType alone, this also pushes ANY into the shared search filter.
     */
    public void reset() {
        setSheduleType(SheduleType.ANY);
        VacancyManagerEx.getInstance().getSearchFilter().setCurrentSheduleType(shedule);
    }

    private PopupWindow initPopup() {
        // Assigns the field as well as returning it, so the listeners below work on this same
        // instance.
        popupWindow = new PopupWindow(this);
        ListView listViewShedule = new ListView(getContext());
        listViewShedule.setBackgroundResource(R.drawable.search_dropdown_bg);
        listViewShedule.setSelector(R.drawable.metro_row_selector);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(DIPConvertor.dptopx(157), ViewGroup.LayoutParams.WRAP_CONTENT);
        listViewShedule.setLayoutParams(params);
        listViewShedule.setAdapter(getSheduleAdapter());
        listViewShedule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A 10ms fade-in flashes the tapped row as the popup closes.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                fadeInAnimation.setDuration(10);
                v.startAnimation(fadeInAnimation);
                popupWindow.dismiss();
                // Positions follow the order of asStringArray: 0 is ANY, 1 is REPLACEMENT, 2 is
                // FLEX. They differ from each constant's value, where REPLACEMENT is 2 and FLEX is
                // 1, so reordering either list breaks this mapping.
                if (position == 0) {
                    setSheduleType(SheduleType.ANY);
                } else if (position == 1) {
                    setSheduleType(SheduleType.REPLACEMENT);
                } else if (position == 2) {
                    setSheduleType(SheduleType.FLEX);
                }
                VacancyManagerEx.getInstance().getSearchFilter().setCurrentSheduleType(shedule);
            }
        });
        popupWindow.setFocusable(true);
        // An empty bitmap background, set with focusable and outside-touchable, lets a tap outside
        // close the popup and fire the dismiss listener.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        // Matches the 157dp list width; the rows inside are 150dp.
        popupWindow.setWidth(DIPConvertor.dptopx(157));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isPopupShowing = false;
            }
        });
        popupWindow.setContentView(listViewShedule);
        return popupWindow;
    }

    private ArrayAdapter<String> getSheduleAdapter() {
        return new ArrayAdapter<String>(getContext(), R.layout.dropdown_item, SheduleType.asStringArray()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // The inflater comes from the application object, not the adapter's context;
                    // the root of dropdown_item must be a TextView.
                    convertView = ((LayoutInflater) App.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdown_item, null);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(DIPConvertor.dptopx(150), DIPConvertor.dptopx(48));
                    convertView.setLayoutParams(params);
                }
                String item = getItem(position);
                TextView listItem = (TextView) convertView;
                listItem.setPadding(DIPConvertor.dptopx(16), 0, 0, 0);
                listItem.setGravity(Gravity.CENTER_VERTICAL);
                listItem.setText(item);
                return listItem;
            }
        };
    }

    public boolean isPopupShowing() {
        return isPopupShowing;
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public enum SheduleType {
        /**
         * value is a separate numeric code that does not match list positions.
         */
        FLEX(1), REPLACEMENT(2), ANY(0);
        public final int value;

        private SheduleType(int v) {
            value = v;
        }

        static String[] asStringArray(){
            return new String[]{
                    App.getInstance().getString(R.string.segment_any),
                    App.getInstance().getString(R.string.segment_replacement),
                    App.getInstance().getString(R.string.segment_flex)
            };
        }
    }
}
