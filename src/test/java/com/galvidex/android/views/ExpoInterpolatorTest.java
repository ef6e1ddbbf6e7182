/*
 * Checks ExpoInterpolator's three easing types at their ends and at set midpoints, and checks that
 * DialogFabric's progress dialog shows a spinner and stays open when Back is pressed.
 */
package com.galvidex.android.views;

import android.app.AlertDialog;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import com.evvalin.alerts.MessengerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The easing curves and DialogFabric's spinner dialog. */
@RunWith(RobolectricTestRunner.class)
public class ExpoInterpolatorTest {
	@Test
	public void curvesStartAtZeroEndAtOneAndEaseExponentially() {
		Interpolator in = new ExpoInterpolator(EasingType.Type.IN);
		Interpolator out = new ExpoInterpolator(EasingType.Type.OUT);
		Interpolator both = new ExpoInterpolator(EasingType.Type.INOUT);
		for (Interpolator i : new Interpolator[] { in, out, both }) {
			// A delta of 0 requires exactly 0 and 1 at the ends, not values that are merely close.
			assertEquals(0f, i.getInterpolation(0f), 0);
			assertEquals(1f, i.getInterpolation(1f), 0);
		}
		// 1/32 is 2^-5: half-way through, IN has risen only that far, and OUT mirrors it at 1 -
		// 1/32.
		float e = 1 / 32f;
		assertEquals(e, in.getInterpolation(0.5f), 1e-6);
		assertEquals(1 - e, out.getInterpolation(0.5f), 1e-6);
		// INOUT behaves as IN run twice as fast and halved, so at 0.25 it gives IN(0.5)/2 = 1/64,
		// at 0.5 exactly one half, and at 0.75 the mirror value 1 - 1/64.
		assertEquals(e / 2, both.getInterpolation(0.25f), 1e-6);
		assertEquals(0.5f, both.getInterpolation(0.5f), 1e-6);
		assertEquals(1 - e / 2, both.getInterpolation(0.75f), 1e-6);
	}

	@Test
	public void progressDialogShowsASpinnerThatBackDoesNotClose() throws Exception {
		AlertDialog d = DialogFabric.getProgressDialog(MessengerTest.start().get());
		d.show();
		// The cast only succeeds if the dialog's own view is the ProgressBar itself, not a layout
		// that holds one.
		assertTrue(((ProgressBar) shadowOf(d).getView()).isShown());
		d.onBackPressed();
		assertTrue(d.isShowing());
	}
}
