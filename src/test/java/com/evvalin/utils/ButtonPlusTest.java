/*
 * Checks the dark tint ButtonPlus puts on its background and ImageButtonPlus on its image for the
 * focused, pressed and disabled states, and that views with no drawable take state changes without
 * error.
 */
package com.evvalin.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.evvalin.alerts.MessengerTest;
import com.galvidex.android.R;
import com.galvidex.android.ui.FilteredListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** ButtonPlus darkens its background and ImageButtonPlus its image for each state. */
@RunWith(RobolectricTestRunner.class)
public class ButtonPlusTest {
	private static PorterDuffColorFilter dark(int alpha) {
		// Black at the given alpha: shifting into the top byte leaves the colour bits zero, so
		// 0x4A becomes 0x4A000000; SRC_ATOP darkens only pixels the drawable draws.
		return new PorterDuffColorFilter(alpha << 24, PorterDuff.Mode.SRC_ATOP);
	}

	@Test
	public void darkensForPressedFocusedAndDisabledAndClearsForNormal() throws Exception {
		FilteredListActivity a = MessengerTest.start().get();
		ButtonPlus button = new ButtonPlus(a);
		button.setBackgroundResource(R.drawable.progress);
		ImageButtonPlus image = new ImageButtonPlus(a);
		image.setImageResource(R.drawable.progress);
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// Attached to the activity's content so they can take focus.
		content.addView(button);
		content.addView(image);

		check(button, button.getBackground(), image);
		check(image, image.getDrawable(), button);
	}

	@Test
	public void statesWorkWithNoBackgroundOrImage() throws Exception {
		FilteredListActivity a = MessengerTest.start().get();
		ButtonPlus button = new ButtonPlus(a);
		button.setBackgroundResource(0);
		button.setPressed(true);
		button.setBackgroundDrawable(null);
		ImageButtonPlus image = new ImageButtonPlus(a);
		image.setPressed(true);
		image.setImageResource(R.drawable.progress);
		image.setImageDrawable(null);
		image.setEnabled(false);
		// With nothing to tint, the state changes above must not throw and the drawables stay
		// null.
		assertNull(button.getBackground());
		assertNull(image.getDrawable());
	}

	private static void check(View v, Drawable d, View next) {
		// Focus needs focusable-in-touch-mode; each later state is added on top, and the tint
		// deepens from 0x4A to 0x7B to 0x8B.
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		assertEquals(dark(0x4A), d.getColorFilter());
		v.setPressed(true);
		assertEquals(dark(0x7B), d.getColorFilter());
		v.setEnabled(false);
		assertEquals(dark(0x8B), d.getColorFilter());
		v.setEnabled(true);
		v.setPressed(false);
		next.setFocusableInTouchMode(true);
		// Moving focus to the other view leaves no special state, so the filter is cleared.
		next.requestFocus();
		assertNull(d.getColorFilter());
	}
}
