/*
 * Shows the vacancy categories held by the VacancyManagerEx singleton as a list, with a progress
 * bar until the manager reports that categories are loaded. onCreateView builds the views and
 * registers categoryLoadedListener; onActivityCreated, which runs after it, asks the manager to
 * load, so the listener is in place before a load starts. onDestroyView unregisters the listener.
 * Tapping a row opens FilteredMapActivity for that category.
 */
package com.galvidex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvidex.android.App;
import com.galvidex.android.R;
import com.galvidex.android.model.VacancyCategory;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.views.CategoryRow;

import java.util.ArrayList;
import java.util.List;

public class VacancyCategoryListFragment extends Fragment {
	private ListView categoryList;
	private ProgressBar progress;
	private CategoryAdapter adapter;
	
	/**
	 * Reused for every load; the same instance is added and removed so the manager can match it on
	 * removal.
	 */
	private VacancyManagerEx.OnCategoryLoadedListener categoryLoadedListener = new VacancyManagerEx.OnCategoryLoadedListener() {
		
		@Override
		public void onComplete(List<VacancyCategory> categories) {
			progress.setVisibility(View.GONE);
			categoryList.setVisibility(View.VISIBLE);
			adapter.clear();
			// The categories argument is ignored; rows come from the manager's filtered results
			// instead, replacing whatever the adapter held before.
			List<VacancyCategory> temp =  VacancyManagerEx.getInstance().getFilteredResults().getCategoryList();
			for(int i = 0; i < temp.size(); i++){
				adapter.add(temp.get(i));
			}
			adapter.notifyDataSetInvalidated();
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Triggers the load whose completion reaches categoryLoadedListener, registered earlier in
		// onCreateView.
		VacancyManagerEx.getInstance().loadCategoryList();
	}

	

	public static VacancyCategoryListFragment newInstance() {
		VacancyCategoryListFragment pageFragment = new VacancyCategoryListFragment();
		
		// An empty arguments bundle; the fragment reads no arguments.
		Bundle bundle = new Bundle();

		pageFragment.setArguments(bundle);
	    return pageFragment;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_list, null);
		categoryList = (ListView) root.findViewById(R.id.list);
		progress = (ProgressBar) root.findViewById(R.id.progress);
		// The adapter starts empty and is filled only by the loaded callback.
		adapter = new CategoryAdapter(getActivity(), new ArrayList<VacancyCategory>());
		categoryList.setAdapter(adapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes the adapter directly, which holds exactly the rows shown.
				VacancyCategory cat = adapter.getItem(pos);
				Intent intent = new Intent(getActivity(), FilteredMapActivity.class);
				intent.putExtra(FilteredMapActivity.EXTRA_CATEGORY, cat);
				getActivity().startActivity(intent);
				
			}
		});
		progress.setVisibility(View.VISIBLE);
		// INVISIBLE, not GONE, keeps the list's place in the layout while the progress bar shows.
		categoryList.setVisibility(View.INVISIBLE);
		VacancyManagerEx.getInstance().addOnCategoryLoadedListener(categoryLoadedListener);
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Added in onCreateView, so a recreated view registers again.
		VacancyManagerEx.getInstance().removeOnCategoryLoadedListener(categoryLoadedListener);
	}

	private class CategoryAdapter extends ArrayAdapter<VacancyCategory> {

		public CategoryAdapter(Context c, List<VacancyCategory> items) {
			super(c, R.layout.category_row, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryRow row;
			if (convertView == null) {
				// Inflates with the application-wide context from App rather than the activity.
				LayoutInflater li = (LayoutInflater) App.getInstance()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = (CategoryRow) li.inflate(R.layout.category_row, null);
			} else {
				row = (CategoryRow) convertView;
			}
		    final VacancyCategory category = getItem(position);
			// Rebinding is skipped when a recycled row already shows an equal category, judged by
			// VacancyCategory.equals; a new or different category is bound.
			if(row.getTag() == null || !row.getTag().equals(category)){
				row.bind(category);
			}
			// The tag records what the row now shows, for the check above on its next reuse.
			row.setTag(category);
			return row;
		}
	}
}
