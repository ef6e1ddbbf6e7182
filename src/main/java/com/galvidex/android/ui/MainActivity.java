/*
 * Shows vacancies on a Google map and keeps them in step with the camera and a sliding panel.
 * onCreate registers a listener with the shared VacancyManagerEx that stores each loaded list and
 * passes it to MapHelper with the markers list. It then makes sure an auth token exists, builds
 * the views and the map, and starts a first load around the current location or the default city.
 * Camera moves start new loads, and a marker tap centres the camera, opens the panel and fills its
 * list with that marker's vacancies. The isMarkerClickEventHandled flag links the marker and
 * camera listeners, so the camera move a tap starts does not close the panel that tap just opened.
 */
package com.galvidex.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvalin.utils.DIPConvertor;
import com.evvalin.utils.InternetConnection;
import com.evvalin.utils.Locator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.galvidex.android.App;
import com.galvidex.android.R;
import com.galvidex.android.SlidingFragmentActivity;
import com.galvidex.android.api.Auth;
import com.galvidex.android.helpers.MapHelper;
import com.galvidex.android.model.MapVacancyAdapter;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.model.VacancyMarker;
import com.galvidex.android.views.Panel;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SlidingFragmentActivity implements Panel.OnPanelListener {
    private GoogleMap map;
    /**
     * Passed to MapHelper on every redraw and searched by findVacancyMarker, so a tapped map
     * marker is matched to its vacancies through this list.
     */
    private List<VacancyMarker> markers = new ArrayList<VacancyMarker>();
    /**
     * Set to true by a marker tap and cleared by the next camera change or map click; while true,
     * a camera change leaves the panel open.
     */
    private boolean isMarkerClickEventHandled;
    private Panel panel;
    /**
     * In dp; subtracted, after conversion, from half the screen height to size the panel content.
     */
    private static final int MARKER_HEIGHT = 36;
    private TextView address;
    private TextView addressTitle;
    private ListView vacancyList;
    private MapVacancyAdapter vacancyAdapter;
    private View listHeader;
    /**
     * The vacancies of the last tapped marker; sent whole to VacancyActivity, together with the
     * offset of the tapped row.
     */
    private ArrayList<Vacancy> currentVacancies;
    private Button userProfile;
    private List<Vacancy> vacancies = new ArrayList<Vacancy>();
    private ProgressDialog progressDialog;
	/**
	 * Runs the delayed authorization retry; its queue is emptied in onDestroy.
	 */
	private Handler handler = new Handler();
	private VacancyManagerEx.OnVacancyLoadedListener vacancyLoadedListener;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		
        // Each finished load replaces the held list and adds its markers through MapHelper. This
        // happens whether the load came from here, from checkAuth or from a camera move.
        // The listener is removed in onDestroy.
        VacancyManagerEx.getInstance().addOnVacancyLoadedListener(vacancyLoadedListener = new VacancyManagerEx.OnVacancyLoadedListener() {
			
			@Override
			public void onComplete(List<Vacancy> vacancies) {
				MainActivity.this.vacancies = vacancies;
				
				MapHelper.addMarkersToMap(MainActivity.this.map, MainActivity.this.vacancies, markers);
			}
		});
        
		/**
		 * Если нет токена авторизации
		 */
        checkAuth();
		
        /**
         * Инициализация боковой панели
         */
        slidingMenu.setViewAbove(R.layout.activity_main);
        
        // The views must exist before the map is set up, because the map listeners read panel and
        // the list header's text views.
        initControls();
        setUpMapIfNeeded();
        
        
        // Without a token nothing loads here; checkAuth's onSuccess starts the load once
        // authorization succeeds.
        if (Auth.getInstance().getAccessToken() != null) {
        	
        	if (Locator.getInstance().getCurrentLocation() != null) {
        		LatLng myPosition = new LatLng(Locator.getInstance().getCurrentLocation().getLatitude(), Locator.getInstance().getCurrentLocation().getLongitude());
        		
                // Uses the manager's stored zoom, not the ZOOM_DEFAULT that setUpMap gives the
                // camera.
                VacancyManagerEx.getInstance().loadVacancies(myPosition, VacancyManagerEx.getInstance().getZoom());
        	} else {
                VacancyManagerEx.getInstance().loadVacancies(VacancyManagerEx.DEFAULT_CITY, VacancyManagerEx.DEFAULT_CITY_ZOOM);
        	}
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		VacancyManagerEx.getInstance().removeOnVacancyLoadedListener(vacancyLoadedListener);
		// Drops a pending authorization retry.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

        // The map may not have been ready in onCreate, so setup is tried again on every resume.
        setUpMapIfNeeded();
        
    	// While a load is running the markers are left alone, because the listener redraws them
    	// when it completes. Otherwise the map is cleared and redrawn from the manager's current
    	// filtered results.
    	if (!VacancyManagerEx.getInstance().isVacancyLoading()) {
    		if (map != null) {
        		map.clear();
    		}
    		vacancies = VacancyManagerEx.getInstance().getFilteredResults().getVacancyList();
        	MapHelper.addMarkersToMap(map, vacancies, markers);
    	}
	}

    /**
     * Init of all needed views
     */
    private void initControls() {
    	initMenuControls();
    	
        /**
         * Список внизу
         */
        vacancyList = (ListView) findViewById(R.id.vacancyList);
        
        /**
         * Боковая панель
         */
        panel = (Panel) findViewById(R.id.panel);
        panel.setOnPanelListener(this);
        panel.setInterpolator(new LinearInterpolator());
        
        // Height is half the screen minus the marker height in pixels; for example, on a 1920 px
        // screen where dptopx(36) gives 108, the content is 960 - 108 = 852 px tall.
        panel.getContent().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                App.getInstance().screenHeight / 2 - DIPConvertor.dptopx(MARKER_HEIGHT)));
        
        /**
         * Кнопка перехода к карточке пользователя
         */
        userProfile = (Button) findViewById(R.id.userProfile);
        userProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// TextUtils.isEmpty treats both null and an empty token as missing, so without a
				// token the button does nothing.
				if (!TextUtils.isEmpty(Auth.getInstance().getAccessToken())) {
		            startActivity(new Intent(MainActivity.this, ProfileViewPagerActivity.class));
				}
			}
		});
        
        /**
         * Кнопка переключения между списком и картой
         */
        actionBar.getControlButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        startActivity(new Intent(MainActivity.this, VacancyListsActivity.class));
			}
		});
        
        /**
         * Сброс фильтра
         */
        searchPanel.getResetButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the reset the map is cleared and redrawn from the filtered results the
                // manager then holds.
                searchPanel.reset();
                if (map != null)
                    map.clear();
				// Closes the side menu if it is showing, so the redrawn map is visible.
				if (slidingMenu.isBehindShowing()) {
					slidingMenu.showAbove(true);
				}
	    		vacancies = VacancyManagerEx.getInstance().getFilteredResults().getVacancyList();

	    		MapHelper.addMarkersToMap(map, vacancies, markers);
            }
        });
        
        /**
         * Обработчик кликов по списку
         */
        vacancyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/**
				 * При клике на заголовок ничего не делаем
				 */
				if (position == 0) {
					return;
				}
				Intent intent = new Intent(MainActivity.this, VacancyActivity.class);
				intent.putExtra(VacancyActivity.EXTRA_VACANCY_LIST, currentVacancies);
				// The header takes position 0, so rows are shifted by one; tapping the first
				// vacancy (position 1) sends offset 0.
				intent.putExtra(VacancyActivity.EXTRA_OFFSET, position - 1);
				MainActivity.this.startActivity(intent);
			}
        });
        
        /**
         * Адаптер для списка
         */
        vacancyAdapter = new MapVacancyAdapter(MainActivity.this, new ArrayList<Vacancy>());

        /**
         * Заголовок списка
         */
        LayoutInflater factory = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The header is inflated without a parent; its two address views are filled on each marker
        // tap.
        listHeader = factory.inflate(R.layout.vacancy_list_header, null);
        
        addressTitle = (TextView) listHeader.findViewById(R.id.address1);
        address = (TextView) listHeader.findViewById(R.id.address2);
        
        // The header is added before setAdapter, which ListView requires on platform versions
        // before 4.4.
        vacancyList.addHeaderView(listHeader);

        /**
         * Помещение списка в панель
         */
		vacancyList.setAdapter(vacancyAdapter);
    }

    /**
     * Инициализация карты Google Maps
     * Установка всех необходимых параметров 
     */
    private void setUpMapIfNeeded() {
        if (map == null) {
            // getMap returns null while the map is not ready; setUpMap is then skipped, and
            // onResume tries again.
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
        
        /**
         * Обработчик клика по карте
         * Закрывает {@link #panel}
         */
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng position) {
				
				if (panel.isOpen()) {
					panel.setOpen(false, true);
				}
				// Clears the flag so that the next camera change may close the panel.
				isMarkerClickEventHandled = false;
			}
		});
        
        /**
         * Обработчик смены положения камеры
         * Если с последней выгрузки вакансий расстояние больше 1км или разница между текущим зумом
         * и зумом последней выгрузки не меньше единицы, происходит новая выгрузка вакансий
         */
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition position) {
				// A null last position means nothing has loaded yet, so the first camera change
				// always loads. For example, with a last load at zoom 12 and a short move, zoom
				// 12.5 loads nothing but zoom 13 loads.
				if (VacancyManagerEx.getInstance().getLastPosition() == null ||
					(MapHelper.distanceTo(VacancyManagerEx.getInstance().getLastPosition(), position.target) > 1000f ||
				     Math.abs(VacancyManagerEx.getInstance().getZoom() - position.zoom) >= 1f)) {
					/**
					 * Здесь загружаются вакансии по новому центру камеры и зуму
					 */
					VacancyManagerEx.getInstance().loadVacancies(position.target, position.zoom);
				}
				
				// Closes the panel on camera moves a marker tap did not start; clearing the flag
				// next means only one camera change is skipped per tap.
				if (panel.isOpen() && !isMarkerClickEventHandled) {
					panel.setOpen(false, true);
				}
				isMarkerClickEventHandled = false;
			}
		});
        
        /**
         * Обработчик клика по маркеру
         * Анимирует камеру в центр нажатого маркера и раскрывает панель {@link #panel}
         */
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				/**
				 * При маленьком зуме ( < 10) приближаем камеру до определенной величины
				 */
	    		if (VacancyManagerEx.getInstance().getZoom() < VacancyManagerEx.ZOOM_ANIMATE_THRESHOLD) {
	    			CameraPosition cameraPosition = new CameraPosition.Builder()
	                .target(marker.getPosition())
	                .zoom(VacancyManagerEx.ZOOM_ANIMATE_NEW)
	                .build();

	            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

	    		} else {
	    			// Above the zoom threshold the camera only pans, over 300 ms, and keeps its
	    			// zoom.
	    			map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 300, null);
	    		}
				
				/**
				 * Открываем боковую панель и устанавливаем флаг того что событие клика 
				 * по маркеру уже обработано
				 */
				panel.setOpen(true, true);
				// Set in this same call, before the camera change this animation causes reaches
				// onCameraChange.
				isMarkerClickEventHandled = true;
				
				VacancyMarker vm = MapHelper.findVacancyMarker(markers, marker);
				
				if (vm != null) {
					// Only the marker's first vacancy fills the header, so its vacancy list must
					// not be empty; an empty address title hides the title row.
					if (vm.getVacancyList().get(0).getAddressTitle().length() == 0) {
						addressTitle.setVisibility(View.GONE);
					} else {
						addressTitle.setVisibility(View.VISIBLE);
						addressTitle.setText(vm.getVacancyList().get(0).getAddressTitle());
					}
					address.setText(vm.getVacancyList().get(0).getAddress());
				}
				
				if (vm == null) {
					// Returning true consumes the tap, so the map's default marker handling does
					// not run; with no matching marker, the panel opens with its previous list.
					return true;
				}
				
                /**
                 * Наполняем список в выехавшей панели          
                 */
				vacancyAdapter.clear();
				
				for (Vacancy vacancy : vm.getVacancyList()) {
					vacancyAdapter.add(vacancy);
				}
				
				// Kept as an ArrayList because the row click listener puts it into the Intent as
				// an extra.
				currentVacancies = (ArrayList<Vacancy>) vm.getVacancyList();
				
				vacancyAdapter.notifyDataSetInvalidated();
				
				// Scrolls back to the top, where the header is, for each newly tapped marker.
				vacancyList.setSelection(0);
				
				return true;
			}
		});
        // The first camera position is the device location at ZOOM_DEFAULT, or the default city at
        // its own zoom when no location is known.
        if (Locator.getInstance().getCurrentLocation() != null) {
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Locator.getInstance().getCurrentLocation().getLatitude(), Locator.getInstance().getCurrentLocation().getLongitude()), VacancyManagerEx.ZOOM_DEFAULT));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(VacancyManagerEx.DEFAULT_CITY, VacancyManagerEx.DEFAULT_CITY_ZOOM));
        }
    }
    
	/**
	 * Проверка токена авторизации
	 */
	private void checkAuth() {
        if (Auth.getInstance().getAccessToken() == null) {
	        // With no connection the user is only notified, and no request or retry is scheduled.
	        InternetConnection.notifyUserIfNoConnection(this);
	        
	        if (InternetConnection.isConnectionActive(this)) {
	        	progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
	            // The callback is set on the Auth singleton before authorize is called, so the
	            // response finds it.
	            Auth.getInstance().setOnAuthTokenResponsed(new Auth.OnAuthTokenResponsed() {
					
					@Override
					public void onSuccess() {
						progressDialog.dismiss();
						
		        		if (Locator.getInstance().getCurrentLocation() != null) {
		        			LatLng myPosition = new LatLng(Locator.getInstance().getCurrentLocation().getLatitude(), Locator.getInstance().getCurrentLocation().getLongitude());
		        			
		        			VacancyManagerEx.getInstance().loadVacancies(myPosition, VacancyManagerEx.getInstance().getZoom());
		        		} else {
		                    VacancyManagerEx.getInstance().loadVacancies(VacancyManagerEx.DEFAULT_CITY, VacancyManagerEx.DEFAULT_CITY_ZOOM);
		        		}
					}
					
					@Override
					public void onFailure() {
						progressDialog.dismiss();
						Toast.makeText(MainActivity.this, R.string.auth_failure, Toast.LENGTH_LONG).show();
						
						// After a failure, checkAuth runs again 2000 ms later and shows a new
						// dialog; this repeats until a token arrives or the connection drops.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								checkAuth();
							}
						}, 2000);
					}
				});
	            Auth.getInstance().authorize();
	        }
        }
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open panel; only a second press leaves the activity.
		if (panel.isOpen()) {
			panel.setOpen(false, true);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Both panel callbacks are left empty; the interface requires them.
	 */
	@Override
	public void onPanelClosed(Panel panel) {
	}
	
	@Override
	public void onPanelOpened(Panel panel) {
	}
}
