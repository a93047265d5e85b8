/*
 * Spinner adapter over fixed text items that shows the selected item with a custom share layout
 * and the list entries with the platform dropdown row. Both views are inflated here, reusing
 * convertView when one is given.
 */
package com.obvevio.android.activities.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvevio.android.R;

public class ShareDropdownAdapter extends ArrayAdapter<CharSequence> {

    private LayoutInflater inflater;

    private final int layoutRes = R.layout.layout_share_dropdown;
    private final int dropdownLayoutRes = android.R.layout.simple_spinner_dropdown_item;

    public ShareDropdownAdapter(Context context, CharSequence[] contents) {
        // Resource 0 is passed because neither view relies on the base class inflating one.
        super(context, 0, contents);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(dropdownLayoutRes,
                    parent,
                    false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(getItem(position));

        // convertView is non-null by now, so the base class reuses this row rather than inflating
        // its own.
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
        }

        // The share layout must hold a TextView with id text.
        TextView textView = convertView.findViewById(R.id.text);
        textView.setText(getItem(position));

        return convertView;
    }
}
