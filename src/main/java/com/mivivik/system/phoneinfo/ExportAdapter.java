/*
 * Adapts a list of ExportItem objects to rows of a label and a checkbox, with the checked state
 * kept in each ExportItem rather than in the view. Rows are inflated fresh on every getView call
 * and the recycled view is ignored. The RFID info row is greyed and disabled while
 * RFIDInfoFragment.isRFIDConnected is false.
 */
package com.mivivik.system.phoneinfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class ExportAdapter extends BaseAdapter {
    private static final String TAG = "ExportAdapter";
    ArrayList<ExportItem> item;
    Context mContext;
    LayoutInflater mLayoutInflater;

    public ExportAdapter(Context context, ArrayList<ExportItem> item) {
        mContext = context;
        this.item = item;

        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.item.size();
    }

    @Override
    public Object getItem(int i) {
        return this.item.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View itemView = mLayoutInflater.inflate(R.layout.layout_check, null);
        TextView textView = itemView.findViewById(R.id.tvCheck);
        CheckBox checkBox = itemView.findViewById(R.id.checkbox);

        textView.setText(this.item.get(i).getItem());

        if(textView.getText().equals(mContext.getString(R.string.RfidInfo))) {
            if(!RFIDInfoFragment.isRFIDConnected) {
                textView.setTextColor(Color.LTGRAY);
                checkBox.setEnabled(false);

                // Returning here skips the listener and the setChecked below, so a disabled box is
                // not set from its item.
                return itemView;
            }
        }


        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the stored state instead of reading the box. This stays correct only
                // because the box is set from the item below.
                boolean newState = !item.get(i).isChecked();
                item.get(i).setChecked(newState);
            }
        });

        // setChecked does not fire the click listener, so restoring the state here does not toggle
        // the item.
        checkBox.setChecked(this.item.get(i).isChecked());

        return itemView;
    }
}
