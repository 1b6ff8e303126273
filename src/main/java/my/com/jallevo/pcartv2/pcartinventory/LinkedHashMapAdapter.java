/*
 * Backs a spinner with the entries of a LinkedHashMap, in the map's insertion order, so getItem at
 * a position gives back both key and value. The entry list is built once in the constructor, so
 * entries added to the map later don't appear. Both the closed view and the drop-down rows show
 * String.valueOf of the value.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// Spinner adapter over a map's entries in insertion order; the views show the entry's value.
public class LinkedHashMapAdapter<K, V> extends ArrayAdapter<Map.Entry<K, V>> {

    public LinkedHashMapAdapter(Context context, int resource, LinkedHashMap<K, V> data) {
        // The map must be non-null, because its entrySet is read here.
        super(context, resource, new ArrayList<Map.Entry<K, V>>(data.entrySet()));
    }

    @Override
    public Map.Entry<K, V> getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the resource layout's root to be a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(String.valueOf(getItem(position).getValue()));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(String.valueOf(getItem(position).getValue()));
        return view;
    }
}
