/*
 * Lists metro stations in name order and opens FilteredMapActivity for the tapped station. The
 * view starts with the spinner shown and the list hidden. The load listener is registered in
 * onCreateView and removed in onDestroyView, and the load is requested in onActivityCreated. On
 * completion the listener reads the station list from the manager's filtered results rather than
 * from its argument, sorts it by name and refills the adapter. Each row shows a first-letter
 * heading where its letter differs from the station above.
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
import com.galvidex.android.model.Metro;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.views.MetroRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MetroListFragment extends Fragment {

	private ProgressBar progress;
	private ListView metroList;
	private MetroAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// onActivityCreated runs after onCreateView, so the listener is already registered when
		// this load is requested.
		VacancyManagerEx.getInstance().loadMetroList();

	}

	/**
	 * Arguments are set to an empty Bundle; nothing in the shown code reads them.
	 */
	public static MetroListFragment newInstance() {
		MetroListFragment fragment = new MetroListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_list, null);
		
		metroList = (ListView) root.findViewById(R.id.list);
		progress = (ProgressBar) root.findViewById(R.id.progress);
		
		adapter = new MetroAdapter(getActivity(), new ArrayList<Metro>());
		metroList.setAdapter(adapter);
		
		// The spinner stays visible and the list hidden until the listener's onComplete.
		progress.setVisibility(View.VISIBLE);
		metroList.setVisibility(View.INVISIBLE);

		
		metroList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list has no header, so the clicked position maps directly to the adapter
				// item.
				Metro metro = adapter.getItem(position);
			
            	Intent intent = new Intent(getActivity(), FilteredMapActivity.class);
            	intent.putExtra(FilteredMapActivity.EXTRA_METRO, metro);
            	getActivity().startActivity(intent);
			}

		});
		
		VacancyManagerEx.getInstance().addOnMetroSearchListener(metroSearchListener);
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Added in onCreateView, so a recreated view registers again.
		VacancyManagerEx.getInstance().removeOnMetroSearchListener(metroSearchListener);
	}

    private VacancyManagerEx.OnMetroLoadedListener metroSearchListener = new VacancyManagerEx.OnMetroLoadedListener() {
		
		@Override
		public void onComplete(List<Metro> metros) {
			progress.setVisibility(View.GONE);
			metroList.setVisibility(View.VISIBLE);
			
			// The stations come from the manager's filtered results, not from the metros argument,
			// and are sorted in place.
			List<Metro> temp = VacancyManagerEx.getInstance().getFilteredResults().getMetroList();
			
			Collections.sort(temp, new Comparator<Metro>() {

				@Override
				public int compare(Metro lhs, Metro rhs) {
					// String.compareTo compares UTF-16 code units, so it is case-sensitive: every
					// upper-case Latin initial sorts before any lower-case one.
					return lhs.getName().compareTo(rhs.getName());
				}
				
			});
			
			adapter.clear();
			
			for (int i = 0; i < temp.size(); i++) {
				adapter.add(temp.get(i));
			}
			
			adapter.notifyDataSetInvalidated();
		}
	};
	
  private class MetroAdapter extends ArrayAdapter<Metro> {
	    
	    public MetroAdapter(Context context, List<Metro> items) {
	    	  super(context, R.layout.metro_row, items);
	      }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	      MetroRow row;
	     
	      if (convertView == null) {
	    	  LayoutInflater inflater = (LayoutInflater) App.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	  row = (MetroRow)inflater.inflate(R.layout.metro_row, null);
	      } else {
	    	  row = (MetroRow) convertView;
	      }
	      
	     
	      Metro metro = getItem(position);
	    
	      // A recycled row already tagged with this same station (by Metro.equals) is not bound
	      // again.
	      if (row.getTag() == null || !row.getTag().equals(metro)) {
	    	  // The letter shows where it differs from the station above, whatever order rows are
	    	  // drawn in.
	    	  if (position == 0 || getItem(position - 1).getName().charAt(0) != metro.getName().charAt(0)) {
	    		  // For example, with "Park", "Pier" and "Quay", rows 0 and 2 get the headings "P"
	    		  // and "Q" and row 1 gets none.
	    		  row.bind(metro, metro.getName().charAt(0) + "");
	    	  } else {
	    		  row.bind(metro, null);
	    	  }
	      }
	      
	      // The tag records the station now shown, so the check above can skip a repeat bind.
	      row.setTag(metro);
	    
	      return row;
	    }
	  }
}
