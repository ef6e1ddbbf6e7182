/*
 * Lists vacancies in one of two modes, picked in onCreateView by whether a profile-type argument
 * is present. Without it, the fragment registers with the VacancyManagerEx singleton and shows its
 * filtered results, sorted, each time loading completes. With it, it loads that user's vacancies
 * once through loadUserVacancies, keeps them in currentVacancies, and on each onResume drops
 * entries whose favourite or responded flag has since been cleared. A tap opens VacancyActivity
 * with the list for the current mode and the tapped position as offset.
 */
package com.galvidex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.R;
import com.galvidex.android.model.GalvidexParser;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyAdapter;
import com.galvidex.android.model.VacancyManagerEx;

import java.util.ArrayList;
import java.util.List;

public class VacancyListFragment extends Fragment {
	public static String EXTRA_PROFILE_TYPE = "profile_type";
	private ListView vacancyList;
	private ProgressBar progress;
	private VacancyAdapter adapter;
	/**
	 * USER_OP_UNDEF means no profile type; onResume keeps favourites for USER_FAVORITE and
	 * responded vacancies for USER_RESPONSE.
	 */
	private int profileOperationType = VacancyManagerEx.USER_OP_UNDEF;
	/**
	 * Stays null until the user-vacancy load completes, so onResume does nothing before that and
	 * in the filtered mode.
	 */
	private ArrayList<Vacancy> currentVacancies;
	
	/**
	 * Only registered in the filtered mode; onDestroyView removes it in either mode.
	 */
	private VacancyManagerEx.OnVacancyLoadedListener vacancyLoadedListener = new VacancyManagerEx.OnVacancyLoadedListener() {
				
		@Override
		public void onComplete(List<Vacancy> vacancies) {
			progress.setVisibility(View.GONE);
			vacancyList.setVisibility(View.VISIBLE);
			// The vacancies argument is not used; the list shown is the manager's filtered
			// results, sorted before the adapter is refilled.
			List<Vacancy> temp =  VacancyManagerEx.getInstance().getFilteredResults().getVacancyList();
			GalvidexParser.sortVacancyList(temp);
			adapter.clear();
			for(int i = 0; i < temp.size(); i++){
				adapter.add(temp.get(i));
			}
			adapter.notifyDataSetInvalidated();
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		if(currentVacancies != null){
			// The index grows only when an entry is kept, because remove shifts the next one into
			// slot i; e.g. [A, B, C] with B no longer a favourite: keep A, i=1; remove B, C moves
			// to 1; keep C, i=2; stop.
			for(int i = 0; i < currentVacancies.size();){
				Vacancy v = currentVacancies.get(i);
				if(profileOperationType == VacancyManagerEx.USER_FAVORITE){
					// The flag is read from the manager's copy of the vacancy, looked up by id,
					// not from the object held in this list.
					if(!VacancyManagerEx.getInstance().getAllVacancies().get(v.getVacancyId()).getIsFavorite()){
						currentVacancies.remove(i);
						continue;
					}
					else{
						i++;
						continue;
					}
				}
				if(profileOperationType == VacancyManagerEx.USER_RESPONSE){
					if(!VacancyManagerEx.getInstance().getAllVacancies().get(v.getVacancyId()).getIsResponded()){
						currentVacancies.remove(i);
						continue;
					}
					else{
						i++;
						continue;
					}
				}
				// Reached only when the type is neither favourites nor responses, so such entries
				// are all kept.
				i++;
			}
			// The adapter is rebuilt from the pruned list so rows and currentVacancies stay
			// index-aligned for taps.
			adapter.clear();
			for(Vacancy v : currentVacancies)
				adapter.add(v);
			adapter.notifyDataSetInvalidated();
		}
	}
	
	public static VacancyListFragment newInstance() {
	    return new VacancyListFragment();
	}
	
	/**
	 * Any argument under EXTRA_PROFILE_TYPE selects the user-vacancy mode in onCreateView.
	 */
	public static VacancyListFragment newInstance(int operationType){
		VacancyListFragment pageFragment = new VacancyListFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_PROFILE_TYPE, operationType);
		pageFragment.setArguments(bundle);
	    return pageFragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_list, null);
		vacancyList = (ListView) root.findViewById(R.id.list);
		progress = (ProgressBar) root.findViewById(R.id.progress);
		View footer = new View(getActivity());
		// A 16dp empty footer row after the items, so item positions are unchanged. It can't be
		// selected, so a tap on it opens nothing.
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(16)));
		vacancyList.addFooterView(footer, null, false);
		adapter = new VacancyAdapter(getActivity(), new ArrayList<Vacancy>());
		vacancyList.setAdapter(adapter);
		vacancyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(getActivity(), VacancyActivity.class);
				// VacancyActivity uses pos as an index into the list passed here, so that list
				// must be in the same order as the adapter rows.
				if(profileOperationType == VacancyManagerEx.USER_OP_UNDEF)
					intent.putExtra(VacancyActivity.EXTRA_VACANCY_LIST, VacancyManagerEx.getInstance().getFilteredResults().getVacancyList());
				else
					intent.putExtra(VacancyActivity.EXTRA_VACANCY_LIST, currentVacancies);
				intent.putExtra(VacancyActivity.EXTRA_OFFSET, pos);
				startActivity(intent);
			}
		});
		progress.setVisibility(View.VISIBLE);
		vacancyList.setVisibility(View.INVISIBLE);
		// Picks the mode: a profile type loads that user's list once through a one-off callback;
		// otherwise the shared listener below receives every filtered load.
		if(getArguments() != null && getArguments().containsKey(EXTRA_PROFILE_TYPE)){
			profileOperationType = getArguments().getInt(EXTRA_PROFILE_TYPE);
			VacancyManagerEx.getInstance().loadUserVacancies(profileOperationType, new VacancyManagerEx.OnVacancyLoadedListener() {
				
				@Override
				public void onComplete(List<Vacancy> vacancies) {
					progress.setVisibility(View.GONE);
					vacancyList.setVisibility(View.VISIBLE);
					GalvidexParser.sortVacancyList(vacancies);
					// The cast needs the callback to pass an ArrayList, which is also what the tap
					// handler sends to VacancyActivity.
					currentVacancies = (ArrayList<Vacancy>) vacancies;
					adapter.clear();
					for(int i = 0; i < vacancies.size(); i++){
						adapter.add(vacancies.get(i));
					}
					adapter.notifyDataSetInvalidated();
				}
			});
		}
		else
			VacancyManagerEx.getInstance().addOnVacancyLoadedListener(vacancyLoadedListener);
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Added in onCreateView, so a recreated view registers again.
		VacancyManagerEx.getInstance().removeOnVacancyLoadedListener(vacancyLoadedListener);
	}
	
	
}
