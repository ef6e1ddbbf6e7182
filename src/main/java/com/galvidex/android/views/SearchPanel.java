/*
 * Binds a job-search form to the shared search filter held by VacancyManagerEx: the text fields,
 * the salary range bar and the schedule dropdown write into that filter as the user edits them.
 * Once refreshState has registered the change listener, each filter change runs presearch, which
 * asks the server for a match count and shows it on the search button. refreshState copies the
 * filter back into the widgets, reset returns both to defaults, and the search button clears
 * earlier results, starts loading and opens the vacancy list screen. The views are looked up in
 * onFinishInflate, so the other methods must run after inflation.
 */
package com.galvidex.android.views;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalin.utils.Log;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galvidex.android.R;
import com.galvidex.android.api.Auth;
import com.galvidex.android.api.GalvidexRestClient;
import com.galvidex.android.model.FilteredResult;
import com.galvidex.android.model.VacancyFilter;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.ui.VacancyListsActivity;

import org.json.JSONObject;

public class SearchPanel extends LinearLayout {
    private TextView vacancyLabel;
    private ImageView vacancyClear;
    private ImageView addressClear;

    private TextView addressLabel;
    private TextView salaryBeginLabel;
    private TextView salaryEndLabel;
    private LinearLayout searchBox;
    /**
     * Absolute salary bounds the current seek bar was built with; refreshState compares them with
     * VacancyFilter's bounds to decide whether to rebuild the bar, and reset shows them in the
     * labels.
     */
    private int lastSalaryBegin;
    private int lastSalaryEnd;
    private RangeSeekBar<Integer> seekBar;
    private DropdownShedule sheduleDropdown;
    private EditText vacancyText;
    private EditText addressText;
    private Button resetButton;
    private Button searchButton;

    /**
     * Registered on the filter in refreshState, not at construction, so count requests start only
     * after the panel has been refreshed once.
     */
    VacancyFilter.OnFilterChangedListener filterChangeListener = new VacancyFilter.OnFilterChangedListener() {
        @Override
        public void onChanged() {
            presearch();
        }
    };
    /**
     * Only the inflation constructor is defined; all setup waits for onFinishInflate, when the
     * child views exist.
     */
    public SearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        salaryBeginLabel = (TextView) findViewById(R.id.salary_min);
        salaryEndLabel = (TextView) findViewById(R.id.salary_max);
        sheduleDropdown = (DropdownShedule) findViewById(R.id.shedule);
        vacancyText = (EditText) findViewById(R.id.vacancy);
        addressText = (EditText) findViewById(R.id.address);
        searchButton = (Button) findViewById(R.id.search_button);
        resetButton = (Button) findViewById(R.id.reset_button);
        searchBox = (LinearLayout) findViewById(R.id.searchBox);
        vacancyLabel = (TextView) findViewById(R.id.vacancyLabel);
        addressLabel = (TextView) findViewById(R.id.addressLabel);
        vacancyClear = (ImageView) findViewById(R.id.vacancyClear);
        addressClear = (ImageView) findViewById(R.id.addressClear);

        // Focus goes to the container so neither text field starts out focused.
        vacancyText.clearFocus();
        addressText.clearFocus();
        searchBox.requestFocus();


        // Every listener below keeps this one filter instance, fetched once at inflation.
        final VacancyFilter filter = VacancyManagerEx.getInstance().getSearchFilter();
        vacancyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter is written unless both the stored title and the new text are empty,
                // so clearing an already empty field leaves the filter untouched. The hint label
                // is shown only while the field is empty.
                if (filter.getVacancyTitle().length() > 0 || s.length() > 0)
                    filter.setVacancyTitle(s.toString());

                if (s.length() > 0)
                    vacancyLabel.setVisibility(GONE);
                else
                    vacancyLabel.setVisibility(VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the title field: an empty text only overwrites an address that is
                // not already empty.
                if (filter.getAddress().length() > 0 || s.length() > 0)
                    filter.setAddress(s.toString());

                if (s.length() > 0)
                    addressLabel.setVisibility(GONE);
                else
                    addressLabel.setVisibility(VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addressClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addressText.setText("");
            }
        });

        vacancyClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vacancyText.setText("");
            }
        });

        // Labels start at the absolute salary bounds, the same range the seek bar below is built
        // with.
        lastSalaryBegin = VacancyFilter.getSalaryBegin();
        lastSalaryEnd = VacancyFilter.getSalaryEnd();

        salaryBeginLabel.setText(String.format(getContext().getString(R.string.salary_range_format), lastSalaryBegin));
        salaryEndLabel.setText(String.format(getContext().getString(R.string.salary_range_format), lastSalaryEnd));

        seekBar = new RangeSeekBar<Integer>(VacancyFilter.getSalaryBegin(), VacancyFilter.getSalaryEnd(), getContext());
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Labels follow the thumbs on every change, before the filter is updated.
                salaryBeginLabel.setText(String.format(getContext().getString(R.string.salary_range_format), minValue));
                salaryEndLabel.setText(String.format(getContext().getString(R.string.salary_range_format), maxValue));

                // Only the end that differs from the filter is forwarded, so dragging one thumb does
                // not rewrite the other. minValue is unboxed for this comparison.
                if (filter.getCurrentSalaryBegin() != minValue)
                    filter.setCurrentSalaryBegin(minValue);

                if (filter.getCurrentSalaryEnd() != maxValue)
                    filter.setCurrentSalaryEnd(maxValue);
            }
        });

        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A count of 0 blocks the search. After reset the count is PRESEARCH_NONE, which
                // still passes this check.
                if (filter.getPresearchCount() != 0) {
                    // A new search starts from empty results, not from those of the last one.
                    filter.setResults(new FilteredResult());
                    // The manager is marked as searching and loading starts before the list screen
                    // opens; reset sets the flag back to false.
                    VacancyManagerEx.getInstance().setSearching(true);
                    VacancyManagerEx.getInstance().loadVacancies();
                    Intent i = new Intent(getContext(), VacancyListsActivity.class);
                    getContext().startActivity(i);
                }
            }
        });


        // The seek bar is created in code, so it is inserted at child index 1 of the salary box;
        // refreshState puts any replacement at the same index.
        ViewGroup salaryBox = (ViewGroup) findViewById(R.id.range_salary_box);
        salaryBox.addView(seekBar, 1);
    }

    /**
     * Copies the shared filter into the widgets. Reset mode is on for the whole copy, because
     * setText on the fields fires the text watchers, which write back into the filter. The change
     * listener is added on each call.
     */
    public void refreshState(){
        final VacancyFilter filter = VacancyManagerEx.getInstance().getSearchFilter();
        filter.addOnFilterChangeListener(filterChangeListener);
        filter.setResetMode(true);

        // update seek bar
        if (VacancyFilter.getSalaryBegin() != lastSalaryBegin || VacancyFilter.getSalaryEnd() != lastSalaryEnd) {
            ViewGroup salaryBox = (ViewGroup) findViewById(R.id.range_salary_box);
            salaryBox.removeView(seekBar);
            seekBar = new RangeSeekBar<Integer>(VacancyFilter.getSalaryBegin(), VacancyFilter.getSalaryEnd(), getContext());
            seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    salaryBeginLabel.setText(String.format(getContext().getString(R.string.salary_range_format), minValue));
                    salaryEndLabel.setText(String.format(getContext().getString(R.string.salary_range_format), maxValue));

                    if (filter.getCurrentSalaryBegin() != minValue)
                        filter.setCurrentSalaryBegin(minValue);

                    if (filter.getCurrentSalaryEnd() != maxValue)
                        filter.setCurrentSalaryEnd(maxValue);


                }
            });
            salaryBox.addView(seekBar, 1);
            lastSalaryBegin = VacancyFilter.getSalaryBegin();
            lastSalaryEnd = VacancyFilter.getSalaryEnd();
            seekBar.setSelectedMaxValue(lastSalaryEnd);
            seekBar.setSelectedMinValue(lastSalaryBegin);
        }

        // The thumbs and labels then take the filter's current range, which overrides the ends set
        // just above.
        seekBar.setSelectedMinValue(filter.getCurrentSalaryBegin());
        seekBar.setSelectedMaxValue(filter.getCurrentSalaryEnd());

        salaryBeginLabel.setText(String.format(getContext().getString(R.string.salary_range_format), filter.getCurrentSalaryBegin()));
        salaryEndLabel.setText(String.format(getContext().getString(R.string.salary_range_format), filter.getCurrentSalaryEnd()));

        // Texts and the dropdown schedule are restored; the button returns to the plain search
        // label until a new count arrives.
        vacancyText.setText(filter.getVacancyTitle());
        addressText.setText(filter.getAddress());
        getSheduleDropdown().setSheduleType(filter.getCurrentSheduleType());

        searchButton.setText(getContext().getString(R.string.search));

        filter.setResetMode(false);
    }

    public TextView getAddressLabelView() {
        return addressLabel;
    }

    public Button getResetButton(){
        return resetButton;
    }

    /**
     * Returns widgets and filter to defaults inside reset mode: labels show the last absolute
     * bounds, thumbs go to the bar's ends, both texts are emptied through their watchers, the
     * count becomes unknown, and the dropdown and the manager are reset. Searching is switched off
     * only after reset mode ends.
     */
    public void reset(){
        VacancyFilter filter = VacancyManagerEx.getInstance().getSearchFilter();
        filter.setResetMode(true);

        // return default salary
        salaryBeginLabel.setText(String.format(getContext().getString(R.string.salary_range_format), lastSalaryBegin));
        salaryEndLabel.setText(String.format(getContext().getString(R.string.salary_range_format), lastSalaryEnd));

        // return default seekbar salary
        seekBar.setSelectedMinValue(seekBar.getAbsoluteMinValue());
        seekBar.setSelectedMaxValue(seekBar.getAbsoluteMaxValue());

        // return vacancy and address
        vacancyText.setText("");
        addressText.setText("");


        // return button text
        searchButton.setText(getContext().getString(R.string.search));
        // PRESEARCH_NONE marks the count as unknown until the next count response arrives.
        filter.setPresearchCount(VacancyFilter.PRESEARCH_NONE);

        // reset shedule dropdown

        getSheduleDropdown().reset();

        // clear vacancy manager
        VacancyManagerEx.getInstance().reset();

        filter.setResetMode(false);

        VacancyManagerEx.getInstance().setSearching(false);
    }

    /**
     * Asks the server how many vacancies match the filter and shows that number on the search
     * button.
     */
    private void presearch(){
        final VacancyFilter filter = VacancyManagerEx.getInstance().getSearchFilter();

        RequestParams params = new RequestParams();

        // The filter writes its own criteria into the request parameters.
        filter.prepareRequest(params);

        // logged before the token is added so it never reaches the log
        Log.i("http://api.jobs.example/vacancies/list/count?" + params.toString());
        // The access token is sent as auth_token with each count request.
        params.put("auth_token", Auth.getInstance().getAccessToken());
        GalvidexRestClient.get("vacancies/list/count", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The count is read from vars.count of the JSON reply. A malformed reply or a
                    // missing key throws, the stack trace is printed and the button label stays as
                    // it was; the stored count changes only when parsing reaches it.
                    JSONObject root = new JSONObject(result);
                    JSONObject data = root.getJSONObject("vars");
                    filter.setPresearchCount(data.getInt("count"));

                    // A positive count, for example 12, is formatted into the find label; zero or
                    // a negative count shows the no-results label, and of these only zero blocks
                    // the search button.
                    if (filter.getPresearchCount() > 0)
                        searchButton.setText(String.format(getContext().getString(R.string.find_button_label_format), filter.getPresearchCount()));
                    else
                        searchButton.setText(R.string.search_nothing);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public DropdownShedule getSheduleDropdown() {
        return sheduleDropdown;
    }
}
