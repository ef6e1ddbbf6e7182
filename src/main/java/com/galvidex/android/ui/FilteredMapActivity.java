/*
 * Shows vacancies on a Google map for one of three cases picked from the intent extras: new
 * vacancies, one category or one metro station. onCreate builds a VacancyFilter for the case and
 * asks VacancyManagerEx to load results, and the listener draws their markers through MapHelper.
 * onResume redraws from the filter's stored results when no load is running. Clicking a marker
 * moves the camera, opens a sliding Panel and fills its list with that marker's vacancies under an
 * address header. The markers list, the last camera zoom and a one-shot marker-click flag are
 * shared among the map callbacks.
 */
package com.galvidex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalin.utils.DIPConvertor;
import com.evvalin.utils.Locator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.galvidex.android.App;
import com.galvidex.android.BaseActivity;
import com.galvidex.android.R;
import com.galvidex.android.helpers.MapHelper;
import com.galvidex.android.model.MapVacancyAdapter;
import com.galvidex.android.model.Metro;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyCategory;
import com.galvidex.android.model.VacancyFilter;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.model.VacancyMarker;
import com.galvidex.android.views.ActionBar;
import com.galvidex.android.views.Panel;

import java.util.ArrayList;
import java.util.List;

public class FilteredMapActivity extends BaseActivity implements Panel.OnPanelListener {
	/**
	 * Only the presence of this key counts; its value is never read here.
	 */
	public static final String EXTRA_NEW_VACANCIES = "new_vacancies";
    static final String EXTRA_METRO = "metro";
    static final String EXTRA_CATEGORY = "category";
    static final String EXTRA_FILTER = "filter";
    /**
     * Height in dp subtracted from half the screen height when sizing the panel content.
     */
    private static final int MARKER_HEIGHT = 36;

    private GoogleMap map;
    private MapVacancyAdapter vacancyAdapter;
    
    private View listHeader;
    private ListView vacancyList;
    private TextView address;
    private TextView addressTitle;
    private Panel panel;

    private ActionBar actionBar;
    /**
     * Filled by MapHelper.addMarkersToMap and searched by MapHelper.findVacancyMarker to turn a
     * clicked Marker back into its vacancies.
     */
    private List<VacancyMarker> markers = new ArrayList<VacancyMarker>();
    private List<Vacancy> vacancies = new ArrayList<Vacancy>();
    Metro metro;
    VacancyCategory category;
    VacancyFilter filter;
    /**
     * Last camera zoom, kept current by the camera-change listener and compared with
     * ZOOM_ANIMATE_THRESHOLD on marker clicks.
     */
    float zoom = VacancyManagerEx.ZOOM_DEFAULT;
    /**
     * Vacancies behind the last clicked marker, in the same order as the panel list rows after the
     * header.
     */
    private ArrayList<Vacancy> currentVacancies;
    /**
     * Set true by a marker click and cleared by the next camera change or map click, so only the
     * camera move caused by that click skips closing the panel.
     */
    private boolean isMarkerClickEventHandled;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.activity_main);
        // New-vacancies case: a default filter with loading of new items, centred on the device
        // location or, without a fix, on DEFAULT_CITY.
        if(getIntent().getExtras().containsKey(EXTRA_NEW_VACANCIES)){
        	filter = VacancyFilter.getDeafault();            
            filter.setLoadNew(true);            
            LatLng myPosition;            
        	if(Locator.getInstance().getCurrentLocation() != null)
        		myPosition = new LatLng(Locator.getInstance().getCurrentLocation().getLatitude(),Locator.getInstance().getCurrentLocation().getLongitude());
        	else
        		myPosition = VacancyManagerEx.DEFAULT_CITY;
        	VacancyManagerEx.getInstance().loadVacancies(filter, myPosition, VacancyManagerEx.ZOOM_DEFAULT,listener);
        }else{
        	// FilteredListActivity reads the same keys.
        	if (getIntent().getExtras().containsKey(EXTRA_CATEGORY)){
                category = (VacancyCategory) getIntent().getExtras().get(EXTRA_CATEGORY);
                filter = VacancyFilter.copyWithCategory(VacancyManagerEx.getInstance().getCurrentFilter(),category.getId());
            } else{
                metro = (Metro)getIntent().getExtras().get(EXTRA_METRO);
                filter = VacancyFilter.copyWithMetro(VacancyManagerEx.getInstance().getCurrentFilter(),metro.getId());
            }           
            LatLng myPosition;          
            // A metro station's own coordinates take priority over the device location as the load
            // centre.
            if(metro !=null)
            	myPosition = new LatLng(metro.getLatitude(),metro.getLongitude());
            else if(Locator.getInstance().getCurrentLocation() != null)
            	myPosition = new LatLng(Locator.getInstance().getCurrentLocation().getLatitude(),Locator.getInstance().getCurrentLocation().getLongitude());
            else
            	myPosition = VacancyManagerEx.DEFAULT_CITY;
            VacancyManagerEx.getInstance().loadVacancies(filter, myPosition, VacancyManagerEx.ZOOM_DEFAULT,listener);
        }
        
        // initControls runs after metro and category are set so that the title and the list-button
        // extras see them; the map is set up last so that its callbacks find the panel and header
        // views.
        initControls();
        setUpMapIfNeeded();      
    }

    /**
     * Replaces the vacancy list with each finished load and draws it; onDestroy unregisters it
     * from the VacancyManagerEx singleton so it does not outlive this activity.
     */
    private VacancyManagerEx.OnVacancyLoadedListener listener = new VacancyManagerEx.OnVacancyLoadedListener() {
		@Override
		public void onComplete(List<Vacancy> loaded) {
			vacancies = loaded;
	        MapHelper.addMarkersToMap(map, vacancies, markers);
		}
    };
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	VacancyManagerEx.getInstance().removeOnVacancyLoadedListener(listener);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        // Skipped while a load runs, since the listener draws that load's result when it
        // completes; otherwise the map is wiped and redrawn from the results stored in the filter.
        if(!VacancyManagerEx.getInstance().isVacancyLoading()){
        	if (map != null)
        		map.clear(); 
        	vacancies = filter.getResults().getVacancyList();
        	MapHelper.addMarkersToMap(map, vacancies, markers);
        }
    }
    
    private void initControls() {    	
    	actionBar = (ActionBar) findViewById(R.id.action_bar);
    	vacancyList = (ListView)findViewById(R.id.vacancyList);
    	panel = (Panel)findViewById(R.id.panel);
    	panel.setOnPanelListener(this);
    	panel.setInterpolator(new LinearInterpolator());
    	Button userProfile = (Button)findViewById(R.id.userProfile);
    	userProfile.setVisibility(View.GONE);
    	// Worked example: with screenHeight 1920 px and 36 dp coming to 108 px, the panel content
    	// is 1920/2 - 108 = 852 px tall.
    	panel.getContent().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,App.getInstance().screenHeight/2 - DIPConvertor.dptopx(MARKER_HEIGHT)));
    	actionBar.getControlButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(FilteredMapActivity.this, FilteredListActivity.class);
				// The filter goes with its results, and metro or category sets the list title;
				// with neither, FilteredListActivity shows the new-vacancies title.
				intent.putExtra(EXTRA_FILTER, filter);		
				if (metro != null){
					intent.putExtra(EXTRA_METRO, metro);
				}
				else if(category != null){
					intent.putExtra(EXTRA_CATEGORY, category);
				}			
				startActivity(intent);
			}
		});
    	actionBar.getArrow().setVisibility(View.VISIBLE);
        actionBar.getArrow().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
        vacancyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the address header
				if(position != 0){
					Intent intent = new Intent(FilteredMapActivity.this, VacancyActivity.class);							
					intent.putExtra(VacancyActivity.EXTRA_VACANCY_LIST, currentVacancies);
					// Subtracting 1 skips the header, so the first vacancy row opens offset 0 of
					// currentVacancies.
					intent.putExtra(VacancyActivity.EXTRA_OFFSET, position-1);
					startActivity(intent);
				}
			}
		});
    	vacancyAdapter = new MapVacancyAdapter(this, new ArrayList<Vacancy>());    	
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	listHeader = inflater.inflate(R.layout.vacancy_list_header, null);
    	addressTitle = (TextView)listHeader.findViewById(R.id.address1); 
    	address = (TextView)listHeader.findViewById(R.id.address2);
    	// The header is added before setAdapter, which older ListView versions require.
    	vacancyList.addHeaderView(listHeader);
    	vacancyList.setAdapter(vacancyAdapter);
    	actionBar.getSearchButton().setVisibility(View.GONE);
    	if(metro != null)
        	actionBar.setTitle(metro.getName());
        else if(category != null)
        	actionBar.setTitle(category.getName());
        else
        	actionBar.setTitle(getString(R.string.new_vacancies));
    }
        
    private void setUpMapIfNeeded() {
        if (map == null) {
            // getMap can return null while Google Play services is not ready; map then stays null
            // and the next onResume tries again.
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (map != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
    	map.getUiSettings().setZoomControlsEnabled(false);
    	map.getUiSettings().setCompassEnabled(true);        
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng position) {
                // A tap on empty map closes an open panel and drops any pending marker-click flag.
                if (panel.isOpen())
                    panel.setOpen(false, true);
                isMarkerClickEventHandled = false;
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition pos) {
                zoom = pos.zoom;
                // The camera move of a marker click must not close the panel that click opened.
                if (panel.isOpen() && !isMarkerClickEventHandled)
                    panel.setOpen(false, true);
                isMarkerClickEventHandled = false;
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker m) {
                // Below ZOOM_ANIMATE_THRESHOLD the camera zooms in to ZOOM_ANIMATE_NEW on the
                // marker; at or above it, the camera only pans there over 300 ms and keeps its
                // zoom.
                if (zoom < VacancyManagerEx.ZOOM_ANIMATE_THRESHOLD) {
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(m.getPosition()).zoom(VacancyManagerEx.ZOOM_ANIMATE_NEW).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()), 300, null);
                }

                panel.setOpen(true, true);
                // The camera-change callback for this move reads the flag, sees true and leaves
                // the panel open.
                isMarkerClickEventHandled = true;
                
                VacancyMarker vm = MapHelper.findVacancyMarker(markers, m);
                if(vm!=null){
                	 // The header shows the first vacancy's address; an empty address title hides
                	 // its line instead of leaving a blank one.
                	 if(vm.getVacancyList().get(0).getAddressTitle().length() == 0)
                     	addressTitle.setVisibility(View.GONE);
                     else {
                     	addressTitle.setVisibility(View.VISIBLE);
                     	addressTitle.setText(vm.getVacancyList().get(0).getAddressTitle());
                     }
                     address.setText(vm.getVacancyList().get(0).getAddress());
                }               
                vacancyAdapter.clear();
                for(Vacancy v: vm.getVacancyList()){
                	vacancyAdapter.add(v);
                }	                
                // Kept as the list that row clicks send to VacancyActivity; the cast needs
                // getVacancyList to return an ArrayList.
                currentVacancies = (ArrayList<Vacancy>) vm.getVacancyList();
                vacancyAdapter.notifyDataSetInvalidated();
                // Scrolls back to the header each time a new marker is shown.
                vacancyList.setSelection(0);
                // Returning true consumes the click, so the map skips its default marker handling,
                // such as showing an info window.
                return true;
			}
		});
        
        // Initial camera: the metro station, else the device location, both at ZOOM_DEFAULT, else
        // DEFAULT_CITY at DEFAULT_CITY_ZOOM; the same priority picks the load centre in onCreate.
        if(metro!=null)
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(metro.getLatitude(), metro.getLongitude()), VacancyManagerEx.ZOOM_DEFAULT));
        else if(Locator.getInstance().getCurrentLocation() != null)
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Locator.getInstance().getCurrentLocation().getLatitude(),Locator.getInstance().getCurrentLocation().getLongitude()), VacancyManagerEx.ZOOM_DEFAULT));
        else
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(VacancyManagerEx.DEFAULT_CITY, VacancyManagerEx.DEFAULT_CITY_ZOOM));
    }

	/**
	 * Nothing happens on panel open or close; the map callbacks open and close the panel directly.
	 */
	@Override
	public void onPanelClosed(Panel panel) {			
	}

	@Override
	public void onPanelOpened(Panel panel) {			
	}

}
