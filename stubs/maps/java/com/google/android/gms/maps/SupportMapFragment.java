// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), with only the members
// this app calls. The real library is not served by Maven Central.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support fragment showing one GoogleMap. Placed in layouts as
 * &lt;fragment android:name="com.google.android.gms.maps.SupportMapFragment" .../&gt;.
 */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(inflater.getContext());
	}
}
