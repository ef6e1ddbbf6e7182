/*
 * Shows one vacancy, taken from the launching Intent, on its own map. onCreate reads the vacancy,
 * sets the action bar to the employer's title with only a back arrow, and centres the map on the
 * vacancy. It then starts loading the employer's small logo in the background, and the single pin
 * is added only when that load completes. If the load fails or is cancelled, those callbacks are
 * empty, so no pin appears.
 */
package com.galvidex.android.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galvidex.android.BaseActivity;
import com.galvidex.android.R;
import com.galvidex.android.helpers.ImageHelper;
import com.galvidex.android.helpers.MapHelper;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.views.ActionBar;

public class MapSingleActivity extends BaseActivity {

    public static final String EXTRA_VACANCY = "extra_vacancy";

    private Vacancy vacancy;
    private GoogleMap map;
    private ActionBar actionBar;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_map_sigle);
	
		// The launching Intent must carry the vacancy under EXTRA_VACANCY; it is read back with a
		// cast.
		vacancy = (Vacancy) getIntent().getExtras().get(EXTRA_VACANCY);

        initControls();
        setUpMapIfNeeded();
        // Runs after map setup, but the pin is placed later, from the image callback, which checks
        // the map for null on its own.
        addMarkerToMap();
	}
	
    private void addMarkerToMap() {
    	// The same 2x URL is passed to drawLogoOnPin when the pin is built.
    	String url = ImageHelper.getUrl2X(vacancy.getEmployer().getImageSmall());
    	
    	ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			// A failed or cancelled load leaves the map without any pin.
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The pin colour comes from MapHelper and the logo from the 2x small image URL,
				// the same URL that was loaded. Without a map there is nowhere to put it.
				if (map != null)
					map.addMarker(
						new MarkerOptions().position(new LatLng(vacancy.getLatitude(), vacancy.getLongitude()))
						.title(vacancy.getTitle())
						.icon(BitmapDescriptorFactory.fromBitmap(
								ImageHelper.drawLogoOnPin(MapHelper.leadingColorForVacancy(vacancy), 
										ImageHelper.getUrl2X(vacancy.getEmployer().getImageSmall()), loadedImage)))
				);
			}
		});
    }
	
    private void initControls() {

        actionBar = (ActionBar) findViewById(R.id.action_bar);

        actionBar.setTitle(vacancy.getEmployer().getTitle());
        
        actionBar.getControlButton().setVisibility(View.GONE);
        actionBar.getSearchButton().setVisibility(View.GONE);
        actionBar.getArrow().setVisibility(View.VISIBLE);
        
        actionBar.getArrow().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

    private void setUpMapIfNeeded() {
        if (map == null) {
            // getMap returns null while the map is not ready; setUpMap and its camera move are
            // then skipped.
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
        
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning true consumes the tap, so the map does not run its default marker
				// handling; the camera pans to the pin over 350 ms instead.
				map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 350, null);
				
				return true;
			}
		});
        
        // The camera starts on the vacancy's coordinates at ZOOM_DEFAULT, before the pin exists.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(vacancy.getLatitude(), vacancy.getLongitude()), VacancyManagerEx.ZOOM_DEFAULT));
    }
}
