/*
 * Shows folder paths in a list control. addItems wraps each path string in a PathItem. The view
 * for the selected item shows only the last name in the path, and the drop-down list indents each
 * name according to its depth in the path.
 */
package com.cymelia.mobileprint.email;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

import java.util.List;

/**
 * Provides a convenient data source to the user interface for presentation to the user.
 */
public class FolderAdapter extends ArrayAdapter<PathItem> {

    /**
     * Created on first use by getInflater and then reused for every drop-down row.
     */
    private LayoutInflater inflater = null;

    /**
     * Standard constructor
     * @param context Android Context
     * @param resource view to display the item
     */
    public FolderAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Add all of the paths to the adapter
     * @param items list of paths to add to the adapter
     */
    public void addItems(List<String> items) {
        for (String path : items) {
            this.add(new PathItem(path));
        }
    }

    private LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        return inflater;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PathItem folder    = getItem(position);
        View view = null;

        // A new row is a plain TextView with white text. A reused row is assumed to be a TextView
        // made in this branch, so it keeps its white colour and only gets new text.
        if (convertView == null) {
            TextView itemView = new TextView(getContext());
            itemView.setText(folder.getName());
            itemView.setTextColor(getContext().getResources().getColor(android.R.color.white));
            view = itemView;
        } else {
            TextView itemView = (TextView) convertView;
            itemView.setText(folder.getName());
            view = convertView;
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final PathItem folder    = getItem(position);
        View view = null;
        
        if (convertView == null) {
            // Inflated without a parent, so the layout parameters of the layout's root are not
            // applied; the root must be a TextView for the cast to succeed.
            TextView itemView = (TextView) getInflater().inflate(R.layout.navigation_spinner_item, null);
            bindView(itemView, folder);
            view = itemView;
        } else {
            TextView itemView = (TextView) convertView;
            bindView(itemView, folder);
            view = convertView;
        }
        return view;
    }

    private void bindView(TextView itemView, PathItem path) {
        itemView.setText(String.format("%s%s", indent(path.getDepth()), path.getName()));
    }
    
    /**
     * Adds depth + 1 pairs of tabs, so even top-level names are indented: "Inbox" (depth 0) gets
     * two tabs, and "Inbox/Work/Old" (depth 2) gets six tabs before "Old".
     */
    private String indent(int depth) {
        StringBuffer buffer = new StringBuffer();
        
        for (int i = 0; i <= depth; i++) {
            buffer.append("\t\t");
        }
        return buffer.toString();
    }
}
