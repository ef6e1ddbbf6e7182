/*
 * Shows a horizontally swiped series of vacancy detail pages, one for each vacancy in the list
 * passed in the intent, opening on the page given by the offset extra. onCreate reads the extras
 * and finishes at once if the list is absent; initControls then builds the pager, the action bar
 * back arrow and a dot indicator. The pager's page-change listener keeps the indicator in step
 * with the visible page, and the inner adapter reads the same vacancyList field that onCreate
 * filled.
 */
package com.galvidex.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.BaseActivity;
import com.galvidex.android.R;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.views.ActionBar;
import com.galvidex.android.views.SliderIndicator;
import com.galvidex.android.views.VacancyDetails;

import java.util.List;

public class VacancyActivity extends BaseActivity {
	public static final String EXTRA_VACANCY_LIST = "extra_vacancy_list";
	public static final String EXTRA_OFFSET = "extra_offset";
	private ViewPager viewPager;
	private RelativeLayout root;
	private Adapter adapter;
	private SliderIndicator indicator;
	private List<Vacancy> vacancyList;
	private int offset;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vacancy_details);

		// A missing extras bundle or list key closes the screen before any view is wired, so
		// initControls never runs with a null list.
		if (getIntent().getExtras() == null
				|| !getIntent().getExtras().containsKey(EXTRA_VACANCY_LIST)) {
			finish();
			return;
		}

		// Unchecked cast: the caller must store a List of Vacancy under this key, or the failure
		// shows up later when the adapter reads an element.
		vacancyList = (List<Vacancy>) getIntent().getExtras().get(
				EXTRA_VACANCY_LIST);
		// getInt yields 0 when the key is absent, so the pager then opens on the first vacancy.
		offset = getIntent().getExtras().getInt(EXTRA_OFFSET);

		initControls();
	}

	private void initControls() {
		root = (RelativeLayout) findViewById(R.id.rootBox);
		viewPager = (ViewPager) findViewById(R.id.vacancypager);
		adapter = new Adapter();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(offset);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.getControlButton().setVisibility(View.GONE);
		actionBar.getSearchButton().setVisibility(View.GONE);
		actionBar.getArrow().setVisibility(View.VISIBLE);

		actionBar.getArrow().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		indicator = new SliderIndicator(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pins the indicator to the bottom edge of the root, 24dp above it; being added to the
		// root after the pager, it is drawn over the pages.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		params.bottomMargin = DIPConvertor.dptopx(24);
		indicator.setLayoutParams(params);
		// The indicator starts with the first dot selected and is moved to the real offset just
		// below, matching the page setCurrentItem chose.
		indicator.init(adapter.getCount(), 0);
		// If setSelected throws for an offset outside the dots, the rethrow puts both numbers in
		// the message, e.g. "count = 3 offset = 5".
		try {
			indicator.setSelected(offset);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException("count = "
					+ adapter.getCount() + " offset = " + offset);
		}
		root.addView(indicator);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				indicator.setSelected(pos);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Supplies one inflated VacancyDetails view per vacancy; the view itself is the key object for
	 * a page.
	 */
	private class Adapter extends PagerAdapter {
		/**
		 * Built when the adapter is constructed in initControls, after the activity exists, so the
		 * system service lookup works.
		 */
		LayoutInflater li = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		public int getCount() {
			return vacancyList.size();
		}

		public Object instantiateItem(View collection, int position) {
			// Inflated with no parent, then added to the pager by hand; the layout's root must be
			// a VacancyDetails or the cast below fails.
			View v = li.inflate(R.layout.vacancy_details_view, null);
			VacancyDetails details = (VacancyDetails) v;
			details.bind(vacancyList.get(position));
			((ViewPager) collection).addView(v);
			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity check works because instantiateItem returns the very view it adds.
			return view == (View) object;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state of its own.
			return null;
		}
	}
}
