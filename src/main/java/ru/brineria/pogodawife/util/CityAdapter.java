/*
 * Adapts a list of City objects to rows showing title and region. The row layout is inflated only
 * when no recycled view is passed in.
 */
package ru.brineria.pogodawife.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.brineria.pogodawife.R;
import ru.brineria.pogodawife.model.City;

// строки списка найденных городов: название и регион
public class CityAdapter extends ArrayAdapter<City> {

    public CityAdapter(Context context, ArrayList<City> cities) {
        // Resource id 0 is passed because getView inflates its own row layout instead of using the
        // base adapter's one-text row.
        super(context, 0, cities);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.city_list_item, parent, false);

        City city = getItem(position);
        ((TextView) convertView.findViewById(R.id.list_title_city)).setText(city.getTitleCity());
        ((TextView) convertView.findViewById(R.id.list_region_city)).setText(city.getRegionCity());
        return convertView;
    }
}
