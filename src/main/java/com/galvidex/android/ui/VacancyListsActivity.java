/*
 * Hosts a tabbed pager of vacancy lists inside a sliding-menu screen: a distance list, a metro
 * list when the manager reports metro data, and a category list. initControls sets the shared page
 * count from hasMetro before building the pager adapter, whose titles and getItem each ask
 * hasMetro again, so all three agree only while that answer stays the same. The action bar's
 * control button shows a map icon and closes this screen.
 */
package com.galvidex.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galvidex.android.App;
import com.galvidex.android.R;
import com.galvidex.android.SlidingMenuActivity;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.views.PagerSlidingTabStrip;
import com.slidingmenu.lib.app.SlidingActivityHelper;

public class VacancyListsActivity extends SlidingMenuActivity {
	ViewPager pager;
	VacancyFragmentPagerAdapter vacancyFragmentPagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		slidingMenu.setViewAbove(R.layout.activity_view_pager);

		// The helper's onCreate runs before initControls builds the views, and the sliding action
		// bar is enabled only after they exist.
		final SlidingActivityHelper helper = new SlidingActivityHelper(this);
		helper.onCreate(savedInstanceState);
		initControls();
		helper.setSlidingActionBarEnabled(true);
	}

	/**
	 * Static, so it is shared by all instances; initControls rewrites it before the adapter is
	 * created, because getCount reads it.
	 */
	private static int numberOfPages = 3;

	private void initControls() {
		initMenuControls();
		final PagerSlidingTabStrip titleIndicator;
		// Three pages with metro data, two without, matching the title arrays below.
		numberOfPages = VacancyManagerEx.getInstance().hasMetro() ? 3 : 2;
		pager = (ViewPager) findViewById(R.id.viewPager);
		vacancyFragmentPagerAdapter = new VacancyFragmentPagerAdapter(
				getSupportFragmentManager());
		pager.setAdapter(vacancyFragmentPagerAdapter);
		titleIndicator = (PagerSlidingTabStrip) findViewById(R.id.titles);
		titleIndicator.setViewPager(pager);
		titleIndicator.setTextColor(App.getInstance().getResources()
				.getColor(R.color.viewpager_text_color));
		titleIndicator.setIndicatorColorResource(R.color.indicator_blue);
		titleIndicator.setDividerColorResource(R.color.view_pager_divider);
		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab strip's highlighted tab on the page just selected.
				titleIndicator.setSelectedTab(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		slidingMenu.setTouchModeAbove(0);

		actionBar.getControlButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closing this screen returns to whatever activity started it.
						finish();
					}
				});
		actionBar.getControlButton().setBackgroundResource(
				R.drawable.nav_icon_map);
	}

	/**
	 * Builds each page fragment on demand; the order distance, metro, category must match titles
	 * at the same indexes.
	 */
	private class VacancyFragmentPagerAdapter extends FragmentPagerAdapter {
		private String[] titles;

		public VacancyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			if (VacancyManagerEx.getInstance().hasMetro()) {
				titles = new String[3];
				titles[0] = getString(R.string.viewpager_distance_title);
				titles[1] = getString(R.string.viewpager_metro_title);
				titles[2] = getString(R.string.viewpager_category_title);
			} else {
				titles = new String[2];
				titles[0] = getString(R.string.viewpager_distance_title);
				titles[1] = getString(R.string.viewpager_category_title);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// position stays below the titles length only while hasMetro gives the same answer as
			// when the adapter was built.
			return titles[position];
		}

		@Override
		public Fragment getItem(int index) {
			// Without metro data the category list moves from index 2 to index 1.
			if (VacancyManagerEx.getInstance().hasMetro()) {
				if (index == 0)
					return VacancyListFragment.newInstance();
				else if (index == 1)
					return MetroListFragment.newInstance();
				else
					return VacancyCategoryListFragment.newInstance();						
			} else {
				if (index == 0)
					return VacancyListFragment.newInstance();
				else
					return VacancyCategoryListFragment.newInstance();
			}
		}

		@Override
		public int getCount() {

			// Read from the static field, so it reflects the hasMetro value seen by the most
			// recent initControls.
			return VacancyListsActivity.numberOfPages;
		}
	}

}
