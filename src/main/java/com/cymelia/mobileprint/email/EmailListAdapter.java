/*
 * Feeds a list of EmailMessage objects to an Android list view, one row per message showing the
 * sender, subject, body, short date and time, an attachment icon and a check box. Rows are
 * recycled through a ViewHolder stored in the view tag. The check boxes act as a single selection:
 * the adapter keeps the id of the checked message, tells the selection listener about each change,
 * and redraws so that only the matching row stays checked.
 */
package com.cymelia.mobileprint.email;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymelia.mobileprint.MessageSelectionListener;
import com.cymelia.mobileprint.R;

import java.text.DateFormat;
import java.util.List;

/**
 * Provides the Email message list data to the user interface
 */
public class EmailListAdapter extends BaseAdapter {

    /**
     * Stays null until setEmails is called; until then getCount reports zero, so getView is not
     * asked for any rows.
     */
    private List<EmailMessage>  emails                     = null;
    private LayoutInflater      inflater                   = null;
    private MessageSelectionListener selectionListener     = null;
    /**
     * Id of the one checked message, or null when none is checked; compared with each row's
     * message id every time a row is bound.
     */
    private String              selectedMessageId          = null;

    /**
     * Constructor
     * @param context activity context
     */
    public EmailListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Set the listener to update when and which email is selected
     * @param listener listener
     */
    public void setSelectionListener(MessageSelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Set the email list data to be used
     * @param emails email list
     */
    public void setEmails(List<EmailMessage> emails) {
        this.emails = emails;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (emails != null) ? emails.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (emails != null && position < emails.size()) ? emails.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is free for reuse, so a new row is inflated and its
        // child views are looked up once and kept in the holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.email_item, null);

            holder.attachmentIcon = (ImageView) convertView.findViewById(R.id.eml_attachment);
            holder.fromView = (TextView) convertView.findViewById(R.id.eml_from);
            holder.subjectView = (TextView) convertView.findViewById(R.id.eml_subject);
            holder.bodyView = (TextView) convertView.findViewById(R.id.eml_body);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.emailCheckBox);
            holder.dateView = (TextView) convertView.findViewById(R.id.eml_date);
            holder.timeView = (TextView) convertView.findViewById(R.id.eml_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final EmailMessage message = emails.get(position);
        
        holder.fromView.setText(message.getFrom());
        holder.subjectView.setText(message.getSubject());
        
        String body = (message.getBody() != null) ? message.getBody() : "";
        holder.bodyView.setText(body);

        // Both strings use the device's default locale and the short style, so their exact form
        // depends on the device settings.
        String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(message.getDate());
        holder.dateView.setText(dateString);
        
        String timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(message.getDate());
        holder.timeView.setText(timeString);

        // A new listener is set on every bind so that a recycled row reports the message it now
        // shows. Unchecking reports null to the listener and clears selectedMessageId.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox box = (CheckBox) view;
                
                // Checking a box stores this message as the selection and redraws every row, which
                // clears the check on any other row. Unchecking needs no redraw because no other
                // row was checked. Both branches call selectionListener, so setSelectionListener
                // must be called before any row can be clicked.
                if (box.isChecked()) {
                    selectionListener.onMessageSelected(message);
                    selectedMessageId = message.getMessageId();
                    EmailListAdapter.this.notifyDataSetChanged();
                } else {
                    selectionListener.onMessageSelected(null);
                    selectedMessageId = null;
                }
            }
        });

        if (message.hasAttachments()) {
            holder.attachmentIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
            // attachments line up.
            holder.attachmentIcon.setVisibility(View.INVISIBLE);
        }

        // only the row of the selected message keeps its check mark
        holder.checkBox.setChecked(TextUtils.equals(message.getMessageId(), selectedMessageId));

        return convertView;
    }

    /**
     * Holder for the instantiated views
     *
     */
    private class ViewHolder {
        ImageView attachmentIcon;
        TextView fromView;
        TextView subjectView;
        TextView bodyView;
        TextView dateView;
        TextView timeView;
        CheckBox checkBox;
    }
}
