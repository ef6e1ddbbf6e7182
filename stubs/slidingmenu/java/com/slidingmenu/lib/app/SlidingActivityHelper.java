// Stand-in for the SlidingMenu library's com.slidingmenu.lib.app.SlidingActivityHelper (its old
// package is not served by Maven Central): own small code with only the members this app calls.
package com.slidingmenu.lib.app;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Looks after the top bar of an activity whose layout holds a SlidingMenu. With a sliding action
 * bar (the default) the bar is meant to slide along with the content; only the menu's above view
 * slides here, so the window's own action bar, which cannot, is hidden and a bar inside the above
 * view stands for it. Without one, the window's action bar is shown and stays in place.
 */
public class SlidingActivityHelper {
	private final Activity activity;
	private boolean slidingActionBar = true;

	public SlidingActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		applyActionBar();
	}

	public void setSlidingActionBarEnabled(boolean enabled) {
		slidingActionBar = enabled;
		applyActionBar();
	}

	private void applyActionBar() {
		ActionBar bar = activity.getActionBar();
		if (bar == null) {
			return;
		}
		if (slidingActionBar) {
			bar.hide();
		} else {
			bar.show();
		}
	}
}
