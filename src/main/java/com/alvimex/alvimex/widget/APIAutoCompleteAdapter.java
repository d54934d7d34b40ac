/*
 * Drop-down adapter for an AutoCompleteTextView over resultList, which its owner fills from the
 * backend; the filter keeps that list as it is, since the backend already matched the text.
 */
package com.alvimex.alvimex.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public class APIAutoCompleteAdapter extends ArrayAdapter<String> {

    public ArrayList<String> resultList = new ArrayList<>();

    public APIAutoCompleteAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = resultList;
                results.count = resultList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
