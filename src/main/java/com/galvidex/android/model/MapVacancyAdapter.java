/*
 * Adapts a vacancy list to rows for the map screen. It reuses recycled row views and rebinds a row
 * only when that row last showed a different vacancy.
 */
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

public class MapVacancyAdapter extends ArrayAdapter<Vacancy> {

	public MapVacancyAdapter(Context context, List<Vacancy> items) {
		super(context, R.layout.vacancy_row, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VacancyRow row = (VacancyRow) convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) App.getInstance()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = (VacancyRow) inflater.inflate(R.layout.vacancy_row, null);
		}
		Vacancy v = getItem(position);

		// The tag remembers the vacancy last bound, so a row that still shows the same vacancy
		// skips bind.
		if (row.getTag() == null || !row.getTag().equals(v))
			row.bind(v);

		row.setTag(v);

		// Only position 0 gets first-cell mode; a recycled row that had it is switched back off.
		if (position == 0) {
			row.setFirstCellMode(true);
		} else if (row.isFirstCell()) {
			row.setFirstCellMode(false);
		}

		return row;
	}

}
