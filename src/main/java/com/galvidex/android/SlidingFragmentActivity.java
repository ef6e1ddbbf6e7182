/*
 * Hosts content behind a sliding menu that carries a search panel. onCreate binds the menu and
 * panel from slide_view, and onResume closes a menu left open and refreshes the panel. Back closes
 * the schedule dropdown first, then the menu, and only then leaves the activity. initMenuControls
 * is not called here; a subclass must call it once its layout holds action_bar. The search button
 * then opens the menu and, when a location is known, fills the address label from the server.
 */
package com.galvidex.android;

import android.os.Bundle;
import android.view.View;

import com.evvalin.utils.Locator;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galvidex.android.api.Auth;
import com.galvidex.android.api.GalvidexRestClient;
import com.galvidex.android.views.ActionBar;
import com.galvidex.android.views.SearchPanel;
import com.slidingmenu.lib.SlidingMenu;

import org.json.JSONObject;

public class SlidingFragmentActivity extends BaseActivity {

	protected SlidingMenu slidingMenu;
	protected SearchPanel searchPanel;
	protected ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_view);

		slidingMenu = (SlidingMenu) findViewById(R.id.slide);
		
		// SlidingMenuActivity passes 1 here instead of 0.
		slidingMenu.setTouchModeAbove(0);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setShadowDrawable(R.drawable.shadow);

		searchPanel = (SearchPanel) findViewById(R.id.search_panel);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A menu left open when the activity paused is closed again on return.
		if (slidingMenu.isBehindShowing())
			slidingMenu.showAbove(false);
		
		searchPanel.refreshState();
	}
	
	@Override
	public void onBackPressed() {
		// Each back press closes one layer, so with both the dropdown and the menu open it takes
		// two presses before the activity finishes.
		if (searchPanel.getSheduleDropdown().isPopupShowing())
			searchPanel.getSheduleDropdown().dismiss();
		else if (slidingMenu.isBehindShowing())
			slidingMenu.showAbove(true);
		else
			super.onBackPressed();
	}
	
	protected void initMenuControls(){
		actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.getSearchButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				slidingMenu.showBehind();
				// Without a current location no request is sent and the address label keeps its
				// text.
				if (Locator.getInstance().getCurrentLocation() != null){
					RequestParams params = new RequestParams();
					params.put("auth_token", Auth.getInstance().getAccessToken());
					params.put("lat", Double.toString(Locator.getInstance().getCurrentLocation().getLatitude()));
					params.put("lon", Double.toString(Locator.getInstance().getCurrentLocation().getLongitude()));
					
					GalvidexRestClient.get("vacancies/geocodey", params, new AsyncHttpResponseHandler(){
						@Override
						public void onSuccess(String response) {
							try{
								JSONObject responseObj = new JSONObject(response);
								
								JSONObject varsObj = responseObj.getJSONObject("vars");
	
								searchPanel.getAddressLabelView().setText(varsObj.getString("address"));
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
	}
}
