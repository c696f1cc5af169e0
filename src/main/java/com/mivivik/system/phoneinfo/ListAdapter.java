/*
 * Feeds rows of ListItem title and value pairs to a ListView. It keeps the list it is given rather
 * than a copy, so rows added to that list later show up when the view asks again.
 */
package com.mivivik.system.phoneinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {

    ArrayList<ListItem> item;
    Context mContext;
    LayoutInflater mLayoutInflater;

    public ListAdapter(Context context, ArrayList<ListItem> item) {
        mContext = context;
        this.item = item;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return item.size();
    }

    @Override
    public Object getItem(int i) {
        return item.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh layout_list row is inflated on every call, and convertView is not reused.
        View view = mLayoutInflater.inflate(R.layout.layout_list, null);

        TextView title = view.findViewById(R.id.tvTitle);
        TextView text = view.findViewById(R.id.tvText);

        title.setText(item.get(position).getTitle());
        text.setText(item.get(position).getItem());

        return view;
    }
}
