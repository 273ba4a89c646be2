/*
 * List adapter showing JobSummary rows with printer name, formatted date and model, recycling row
 * views through a SummaryViewHolder kept in each view's tag. The adapter reads the list passed to
 * its constructor directly and never copies it, so the caller owns that list and must call
 * notifyDataSetChanged after changing it.
 */
package com.cymelia.mobileprint.models.jobs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;

import java.util.ArrayList;

public class JobSummaryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<JobSummary> summaries;

    public JobSummaryAdapter(Context context, ArrayList<JobSummary> summaries) {
        this.inflater = LayoutInflater.from(context);
        // Kept by reference; getCount calls size on it directly, so a null list here makes the
        // adapter throw as soon as the list view asks for a count.
        this.summaries = summaries;
    }

    @Override
    public int getCount() {
        return summaries.size();
    }

    @Override
    public Object getItem(int location) {
        return summaries.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SummaryViewHolder holder = null;

        // Only a new row inflates the layout and looks up its text views; recycled rows reuse the
        // holder stored as their tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.job_summary_item, null);

            holder = new SummaryViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.print_date);
            holder.timeView = (TextView) convertView.findViewById(R.id.print_time);
            holder.modelView = (TextView) convertView.findViewById(R.id.printer_model_text);
            holder.nameView = (TextView) convertView.findViewById(R.id.printer_name_text);
            convertView.setTag(holder);
        }
        else {
            holder = (SummaryViewHolder) convertView.getTag();
        }

        JobSummary act = summaries.get(position);

        holder.nameView.setText(act.getPrinterName());
        // The date goes through the shared AppServices.formatDate, the formatter the job status
        // list also uses.
        holder.dateView.setText(AppServices.formatDate(act.getDate()));
        holder.modelView.setText(act.getModel());

        return convertView;
    }

    private class SummaryViewHolder {
        TextView dateView;
        TextView timeView;
        TextView modelView;
        TextView nameView;
    }
}
