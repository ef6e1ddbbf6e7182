package com.galvidex.android.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galvidex.android.App;
import com.galvidex.android.R;
import com.galvidex.android.views.VacancyRow;

import java.util.List;

public class VacancyAdapter extends ArrayAdapter<Vacancy> {

	public VacancyAdapter(Context c, List<Vacancy> items) {
		super(c, R.layout.vacancy_row, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		VacancyRow row = (VacancyRow) convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) App.getInstance()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = (VacancyRow) inflater.inflate(R.layout.vacancy_row, null);
		}
		// The type is set on every call, so recycled rows get it too.
		row.setType(VacancyRow.Type.LIST_ROW);
		Vacancy v = getItem(position);
		if (row.getTag() == null || !row.getTag().equals(v))
			row.bind(v);

		row.setTag(v);
		// The first row's header names the band of its own distance: up to 1000, up to 3000, up to
		// 5000, or beyond that.
		if (position == 0) {
			if (v.getDistance() <= VacancyManagerEx.VACANCY_CIRCLE_1) {
				row.setSectionTitle(App.getInstance().getString(R.string.not_more_than_1000));
			} else if (v.getDistance() <= VacancyManagerEx.VACANCY_CIRCLE_2) {
				row.setSectionTitle(App.getInstance().getString(R.string.not_more_than_3000));
			} else if (v.getDistance() <= VacancyManagerEx.VACANCY_CIRCLE_3) {
				row.setSectionTitle(App.getInstance().getString(R.string.not_more_than_5000));
			} else
				row.setSectionTitle(App.getInstance().getString(R.string.around));

		} else {
			// Later rows get a header only where the distance crosses a band edge from the
			// previous row, which assumes the list is sorted ascending; the header names the band
			// the row lands in. Example: previous 800, current 1200 gives the 3000 header, current
			// 4000 the 5000 header; previous 1200, current 1500 gives none.
			Vacancy last = getItem(position - 1);
			if (last.getDistance() <= VacancyManagerEx.VACANCY_CIRCLE_1 && v.getDistance() > VacancyManagerEx.VACANCY_CIRCLE_1 && v.getDistance() <= VacancyManagerEx.VACANCY_CIRCLE_2) {
				row.setSectionTitle(App.getInstance().getString(R.string.not_more_than_3000));
			} else if (last.getDistance() <= VacancyManagerEx.VACANCY_CIRCLE_2 && v.getDistance() > VacancyManagerEx.VACANCY_CIRCLE_2 && v.getDistance() <= VacancyManagerEx.VACANCY_CIRCLE_3) {
				row.setSectionTitle(App.getInstance().getString(R.string.not_more_than_5000));
			} else if (last.getDistance() <= VacancyManagerEx.VACANCY_CIRCLE_3 && v.getDistance() > VacancyManagerEx.VACANCY_CIRCLE_3) {
				row.setSectionTitle(App.getInstance().getString(R.string.around));
			} else
				row.setSectionTitle(null);
		}

		return row;
	}

}
