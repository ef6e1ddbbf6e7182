/*
 * Checks that MessageBox and Messenger alerts show on the resumed activity or wait for the next
 * one, and how MyAlertDialog lays out its content and buttons. The start helper launches a
 * FilteredListActivity with the extras it needs and is shared with other test classes; the tests
 * read views straight off the latest dialog.
 */
package com.evvalin.alerts;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvidex.android.R;
import com.galvidex.android.model.VacancyCategory;
import com.galvidex.android.model.VacancyFilter;
import com.galvidex.android.ui.FilteredListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** MessageBox and Messenger show MyAlertDialog on the current activity or the next one. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
	/** A real BaseActivity subclass of the app, started with the extras it needs. */
	public static ActivityController<FilteredListActivity> start() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FilteredListActivity.class);
		i.putExtra("filter", VacancyFilter.getDeafault());
		i.putExtra("category", VacancyCategory.parse("{id:1,title:IT,cnt:0}"));
		// setup runs the activity through create, start and resume, so dialogs can show on it at
		// once.
		return Robolectric.buildActivity(FilteredListActivity.class, i).setup();
	}

	private static MyAlertDialog latest() {
		return (MyAlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(TextView v) {
		return v.getText().toString();
	}

	@Test
	public void alertShowsOnTheCurrentActivityOrWaitsForTheNext() throws Exception {
		ActivityController<FilteredListActivity> first = start();
		MessageBox.show(R.string.error, R.string.camera_camera_not_available, Icon.WARNING);
		MyAlertDialog shown = latest();
		assertTrue(shown.isShowing());
		assertEquals("Ошибка", text(shown.titleView));
		assertEquals("Камера недоступна", text(shown.messageView));
		assertEquals("OK", text(shown.positiveButton));
		shown.positiveButton.performClick();
		assertFalse(shown.isShowing());

		// With no resumed activity the message is held: no new dialog appears until the next
		// activity starts, and it then shows on that one.
		first.pause();
		MessageBox.show("Later", "queued");
		assertSame(shown, latest());
		FilteredListActivity next = start().get();
		assertTrue(latest().isShowing());
		// The dialog's context wraps the activity, so its base context is what gets compared.
		assertSame(next, ((ContextWrapper) latest().getContext()).getBaseContext());
		assertEquals("queued", text(latest().messageView));
	}

	@Test
	public void contentIsCustomViewThenListOptionsThenMessage() throws Exception {
		FilteredListActivity a = start().get();
		final List<Integer> clicks = new ArrayList<Integer>();
		DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				clicks.add(which);
			}
		};
		// Reused below: first with a custom view, then again after a positive button is added.
		Messenger.MessageBuilder b = new Messenger.MessageBuilder().setMessage("text").addListOption("one", record)
				.setNegativeButton("No", record);
		View custom = new View(a);
		MyAlertDialog d = new MyAlertDialog(a, b.create(), custom);
		d.show();
		// The custom view becomes the container's second child and hides the message and title;
		// with no positive button, that button and its delimiter are gone too.
		assertSame(custom, d.contentContainer.getChildAt(1));
		assertEquals(View.GONE, d.messageView.getVisibility());
		assertEquals(View.GONE, d.titleView.getVisibility());
		assertEquals(View.GONE, d.titleDelimeter.getVisibility());
		assertEquals(View.GONE, d.positiveButton.getVisibility());
		assertEquals(View.GONE, d.delimeter1.getVisibility());
		d.negativeButton.performClick();
		assertFalse(d.isShowing());

		d = new MyAlertDialog(a, b.setPositiveButton("Yes", record).create());
		d.show();
		// The list option wins over the message; with two buttons their delimiter shows and the
		// weights add up to 2.
		assertEquals(View.GONE, d.messageView.getVisibility());
		assertEquals(View.VISIBLE, d.delimeter1.getVisibility());
		assertEquals(2f, d.buttonsContainer.getWeightSum(), 0);
		TextView option = (TextView) ((ViewGroup) d.contentContainer.getChildAt(1)).getChildAt(0);
		assertEquals("one", text(option));
		// Choosing an option reports its index, 0, and closes the dialog.
		option.performClick();
		assertFalse(d.isShowing());
		d = new MyAlertDialog(a, b.create());
		d.show();
		d.positiveButton.performClick();
		// Clicks arrive in order: negative button, option 0, positive button.
		assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_POSITIVE), clicks);

		// Title only, standard buttons hidden: the whole button row is gone and no message shows.
		d = new MyAlertDialog(a, new Messenger.MessageBuilder().setTitle("t").setStandartButtonsHidden(true).create());
		d.show();
		assertEquals(View.VISIBLE, d.titleView.getVisibility());
		assertEquals(View.GONE, d.messageView.getVisibility());
		assertEquals(View.GONE, d.buttonsContainer.getVisibility());

		MyProgressDialog p = MyProgressDialog.show(a, "Wait", "Loading");
		ViewGroup row = (ViewGroup) p.messageView.getParent();
		// The progress dialog puts a ProgressBar before its message in one row and shows no
		// buttons.
		assertTrue(row.getChildAt(0) instanceof ProgressBar);
		assertEquals("Loading", text(p.messageView));
		assertEquals(View.GONE, p.buttonsContainer.getVisibility());
		// Back does not close a progress dialog.
		p.onBackPressed();
		assertTrue(p.isShowing());
	}
}
