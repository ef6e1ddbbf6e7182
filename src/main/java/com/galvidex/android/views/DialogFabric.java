/*
 * Builds alert dialogs without showing them: two list pickers that send row clicks to a
 * caller-supplied listener, and a progress dialog holding only a spinner. Both pickers set up
 * their list the same way: screen width minus 30dp, no divider and a null selector. Each is filled
 * through one of the two adapters below, which inflate a single TextView row and style it. The
 * caller shows and dismisses the returned dialog.
 */
package com.galvidex.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.App;
import com.galvidex.android.R;
import com.galvidex.android.model.Citizenship;
import com.galvidex.android.model.VacancyManagerEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DialogFabric {
    public static AlertDialog getSelectYearsDialog(Context c, AdapterView.OnItemClickListener l) {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(R.string.select_year_title);
        // Years run newest first, from 16 before the current year down to 60 years below that. For
        // current year N the list holds N-16 through N-76, which is 61 entries, and position 0 is
        // the newest year.
        int yearMax = Calendar.getInstance().get(Calendar.YEAR) - 16;
        int yearMin = yearMax - 60;
        List<String> years = new ArrayList<>();
        for (int i = yearMax; i >= yearMin; i--) {
            years.add(Integer.toString(i));
        }
        ListView yearsList = new ListView(c);
        // screenWidth comes from the application singleton, and the 30dp margin is converted to
        // pixels so both terms are in pixels.
        yearsList.setLayoutParams(new ViewGroup.LayoutParams(App.getInstance().screenWidth - DIPConvertor.dptopx(30), ViewGroup.LayoutParams.WRAP_CONTENT));
        yearsList.setSelector(R.drawable.menu_listselector_null);
        yearsList.setAdapter(new DialogAdapter(c, years));
        yearsList.setDividerHeight(0);
        yearsList.setOnItemClickListener(l);
        b.setView(yearsList);
        return b.create();
    }

    public static AlertDialog getSelectCitizenshipDialog(Context c, AdapterView.OnItemClickListener l) {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(R.string.select_citizenship_title);
        ListView citizenshipList = new ListView(c);
        citizenshipList.setLayoutParams(new ViewGroup.LayoutParams(App.getInstance().screenWidth - DIPConvertor.dptopx(30), ViewGroup.LayoutParams.WRAP_CONTENT));
        citizenshipList.setSelector(R.drawable.menu_listselector_null);
        // Rows come from the shared manager's citizenship list as it stands when the dialog is
        // built.
        citizenshipList.setAdapter(new CitizenshipAdapter(c, VacancyManagerEx.getInstance().getCitizenshipList()));
        citizenshipList.setDividerHeight(0);
        citizenshipList.setOnItemClickListener(l);
        b.setView(citizenshipList);
        return b.create();
    }

    public static AlertDialog getProgressDialog(Context c) {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        // Not cancelable, so back and outside taps leave it open; it closes only when the code
        // holding it dismisses it.
        b.setCancelable(false);
        ProgressBar progress = new ProgressBar(c);
        progress.setPadding(DIPConvertor.dptopx(10), DIPConvertor.dptopx(10), DIPConvertor.dptopx(10), DIPConvertor.dptopx(10));
        // A 48dp square with 10dp padding on each side.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DIPConvertor.dptopx(48), DIPConvertor.dptopx(48));
        progress.setLayoutParams(params);
        progress.setIndeterminateDrawable(c.getResources().getDrawable(R.drawable.progress));
        b.setView(progress);
        return b.create();
    }

    public static class CitizenshipAdapter extends ArrayAdapter<Citizenship> {
        private LayoutInflater li;

        public CitizenshipAdapter(Context context, List<Citizenship> objects) {
            super(context, R.layout.alert_dialog_item, objects);
            li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the list offers no recycled view, and each new row gets
            // full width and a fixed 48dp height.
            if (convertView == null) {
                convertView = li.inflate(R.layout.alert_dialog_item, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(48)));
            }
            // The cast requires the root of alert_dialog_item to be a TextView. Background and
            // padding are set again on every call, for new and recycled rows alike.
            TextView item = (TextView) convertView;
            item.setText(getItem(position).getTitle());
            item.setBackgroundResource(R.drawable.metro_row_selector);
            item.setPadding(DIPConvertor.dptopx(10), 0, DIPConvertor.dptopx(10), 0);
            return item;
        }
    }

    public static class DialogAdapter extends ArrayAdapter<String> {
        private LayoutInflater li;

        public DialogAdapter(Context context, List<String> objects) {
            super(context, R.layout.alert_dialog_item, objects);
            li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = li.inflate(R.layout.alert_dialog_item, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(48)));
            }
            TextView item = (TextView) convertView;
            item.setText(getItem(position));
            item.setBackgroundResource(R.drawable.metro_row_selector);
            // Unlike the citizenship rows, year rows get left padding only.
            item.setPadding(DIPConvertor.dptopx(10), 0, 0, 0);
            return item;
        }
    }
}
