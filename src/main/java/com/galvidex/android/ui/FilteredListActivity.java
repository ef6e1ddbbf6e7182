/*
 * Shows, as a list, the vacancies that a VacancyFilter passed in the intent already holds, sorted
 * by GalvidexParser. The title comes from the metro, category or new-vacancies case chosen in
 * FilteredMapActivity. A row click opens VacancyActivity on the filter's full list at that row's
 * position, and the map-icon button and the back arrow both just finish this screen.
 */
package com.galvidex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvidex.android.BaseActivity;
import com.galvidex.android.R;
import com.galvidex.android.model.Metro;
import com.galvidex.android.model.GalvidexParser;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyAdapter;
import com.galvidex.android.model.VacancyCategory;
import com.galvidex.android.model.VacancyFilter;
import com.galvidex.android.views.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class FilteredListActivity extends BaseActivity {
    
    private Metro metro;
    private VacancyCategory category;
    private VacancyFilter filter;
    VacancyAdapter adapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        // The extras must hold "filter". When "category" is present it wins and metro stays null;
        // otherwise "metro" is read. Without either (new vacancies) the title says so.
        filter = (VacancyFilter) getIntent().getExtras().get(FilteredMapActivity.EXTRA_FILTER);
        if (getIntent().getExtras().containsKey(FilteredMapActivity.EXTRA_CATEGORY))
            category = (VacancyCategory) getIntent().getExtras().get(FilteredMapActivity.EXTRA_CATEGORY);
        else
            metro = (Metro)getIntent().getExtras().get(FilteredMapActivity.EXTRA_METRO);
        setContentView(R.layout.activity_vacancy_list);
        // initControls must come after the extras are read, since it picks the title from metro
        // and category, and before the loop below, since it creates the adapter the rows go into.
        initControls();
        List<Vacancy> temp = filter.getResults().getVacancyList();
        // The detail screen opened by a row click gets the filter's list with the clicked position
        // as offset, so that list must be in the same order as the adapter rows.
        GalvidexParser.sortVacancyList(temp);
        for(int index=0;index<temp.size();index++)
            adapter.add(temp.get(index));
        // Rows are added one at a time into the adapter's own list; this call makes the ListView
        // rebuild from it.
        adapter.notifyDataSetInvalidated();
    }
    
    private void initControls() {
    	ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
    	actionBar.getControlButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	actionBar.getControlButton().setBackgroundResource(R.drawable.nav_icon_map);    	
    	actionBar.getSearchButton().setVisibility(View.GONE);
    	// Title priority: metro name, then category name, then the new-vacancies string when both
    	// are null.
    	actionBar.setTitle((metro != null)?metro.getName():(category != null)?category.getName():getString(R.string.new_vacancies));
        actionBar.getArrow().setVisibility(View.VISIBLE);
        actionBar.getArrow().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
    	ListView vacancyList = (ListView)findViewById(R.id.vacancy_list);  	
    	adapter = new VacancyAdapter(this, new ArrayList<Vacancy>());
    	vacancyList.setAdapter(adapter);
    	vacancyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(FilteredListActivity.this, VacancyActivity.class);
				// VacancyActivity receives every result of the filter, not only the clicked row,
				// and uses the offset to start at that row.
				intent.putExtra(VacancyActivity.EXTRA_VACANCY_LIST, filter.getResults().getVacancyList());
				intent.putExtra(VacancyActivity.EXTRA_OFFSET, position);				
				startActivity(intent);
			}
		});
    }        
}
