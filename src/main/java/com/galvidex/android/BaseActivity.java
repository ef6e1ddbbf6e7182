/*
 * Tracks which activity is in the foreground: every subclass records itself on resume and clears
 * the record on pause, notifying each listener in the static list every time.
 */
package com.galvidex.android;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activity that is currently shown and tells the registered listeners when it changes.
 */
public class BaseActivity extends FragmentActivity {
	private static Activity currentActivity;
	private static List<OnCurrentActivityChangedListener> listeners = new ArrayList<OnCurrentActivityChangedListener>();

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener l) {
		// A duplicate registration is ignored, so each listener hears each change once.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		for (OnCurrentActivityChangedListener l : listeners)
			l.onActivityDidAppear(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Between one activity's pause and the next one's resume, getCurrentActivity returns null.
		currentActivity = null;
		for (OnCurrentActivityChangedListener l : listeners)
			l.onActivityDidDisappear();
	}

	public interface OnCurrentActivityChangedListener {
		void onActivityDidAppear(Activity activity);

		void onActivityDidDisappear();
	}
}
