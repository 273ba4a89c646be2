/*
 * Android list adapter that draws one row per JobListItem, recycling row views through
 * StatusViewHolder tags. getView picks the colour bar and status text from the item's device type
 * and item type, using the numeric-status helpers applyStatusColor, applyJobColor, getStatusText
 * and getUploadText. Rows flagged for removal are shifted left to reveal a remove button whose
 * clicks are passed to the RemoveListener, if one is set. setItems swaps in a new list and tells
 * the list view to redraw.
 */
package com.cymelia.mobileprint.models.jobs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;

import java.util.ArrayList;
import java.util.List;

public class JobStatusAdapter extends BaseAdapter {
    /**
     * Starts as an empty list so getCount returns 0 until setItems supplies data.
     */
    private List<JobListItem> items = new ArrayList<JobListItem>();
    private int visibleLimit = 10;
    private Context context;
    private String logTag = FPReflect.getSimpleName(JobStatusAdapter.class);
    /**
     * Stays null until setRemoveListener is called; remove clicks are then only logged.
     */
    private RemoveListener removeListener = null;
	
    public JobStatusAdapter(Context context) {
		this.context = context;
	}
	
    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    private Context getContext() {
        return this.context;
    }

	@Override
    public int getCount() {
        if (items != null)
            return items.size();
        return 0;
    }

	@Override
    public Object getItem(int i) {
        // No bounds check: an index outside the list throws IndexOutOfBoundsException.
        return items.get(i);
    }

	@Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

	@Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
		StatusViewHolder viewHolder = null;
		// A new row is inflated and its child views are looked up once and kept in a holder stored
		// as the view's tag; recycled rows take the holder from the tag and skip the lookups.
		if (view == null) {
			viewHolder = new StatusViewHolder();
            LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.job_status_layout, null);
            viewHolder.rowContainer = (RelativeLayout) view.findViewById(R.id.list_display_view_container);
            viewHolder.jobName = (TextView) view.findViewById(R.id.jobname);
            viewHolder.jobStatus = (TextView) view.findViewById(R.id.jobstatus);
            viewHolder.jobDate = (TextView) view.findViewById(R.id.jobdate);
            viewHolder.statusColor = (ImageView) view.findViewById(R.id.jobstatusColor);
            viewHolder.removeButton = (TextView) view.findViewById(R.id.remove_job);
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (StatusViewHolder) view.getTag();
		}
        JobListItem item = items.get(position);
        // needsAnimation is a one-shot flag: clearing it after starting the slide stops later
        // rebinds of the same item from replaying it.
        if (item.needsAnimation) {
            animateOut(view);
            item.needsAnimation = false;
        }

        // Both branches set the offset and the button visibility, because a recycled view keeps
        // the values of the row it last showed; without the else, an unmarked row could appear
        // shifted with its remove button visible.
        if (item.isMarkedForRemoval()) {
            viewHolder.rowContainer.setTranslationX(-200);
            viewHolder.removeButton.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.rowContainer.setTranslationX(0);
            viewHolder.removeButton.setVisibility(View.GONE);
        }

        // A fresh listener is attached on every bind so the captured position matches the item now
        // in this row, replacing the one left by the view's earlier use.
        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d(logTag, "Remove Clicked at position:" + position);
                if (removeListener != null) {
                    // The listener receives the parent of the clicked remove button, not the row
                    // view returned from getView.
                    removeListener.removeItem(view.getParent(), position);
                }
            }
        });
        viewHolder.jobName.setText(item.name);
        viewHolder.jobDate.setText(AppServices.formatDate(item.date));
        // Local items use the numeric status colour and text, print-site items and device jobs use
        // the job colour with the item's own statusText, and device documents use the status
        // colour with upload text; an item matching none of these keeps the colour and status text
        // of whatever row last used this view.
        if (item.deviceType == DisplayableDevice.DeviceType.Local) {
            applyStatusColor(viewHolder, item.status);
            viewHolder.jobStatus.setText(getStatusText(item.status));
        }
        else if (item.deviceType == DisplayableDevice.DeviceType.PublicPrintSite) {
            applyJobColor(viewHolder, item.status);
            viewHolder.jobStatus.setText(item.statusText);
        }
        else if (item.deviceType == DisplayableDevice.DeviceType.Device) {
            if (item.itemType == JobListItem.ItemType.Document) {
                applyStatusColor(viewHolder, item.status);
                viewHolder.jobStatus.setText(getUploadText(item.status));
            }
            else if (item.itemType == JobListItem.ItemType.Job) {
                applyJobColor(viewHolder, item.status);
                viewHolder.jobStatus.setText(item.statusText);
            }
        }
		return view;
    }

    /**
     * Codes 113, 1109 and 1110 give orange, and 114, 116, 1111 and 1113 give blue; every other
     * code, including the listed 115, 117, 118 and 1108 that fall through, gives red, so for
     * example 1112 is shown red.
     */
    public void applyStatusColor(StatusViewHolder holder, int status) {
        switch (status) {
            case 113:
            case 1109:
            case 1110:
                holder.statusColor.setBackgroundColor(getContext().getResources().getColor(R.color.orange));
                break;
            case 114:
            case 116:
            case 1111:
            case 1113:
                holder.statusColor.setBackgroundColor(getContext().getResources().getColor(R.color.blue_tab_bar));
                break;
            case 115:
            case 117:
            case 118:
            case 1108:
            default:
                holder.statusColor.setBackgroundColor(getContext().getResources().getColor(R.color.red));
                break;
        }
    }
    /**
     * 0 gives blue, 1 gives red, and any other value gives orange, so status 5 is shown orange.
     */
    public void applyJobColor(StatusViewHolder holder, int status) {
        if (status == 0) {
            holder.statusColor.setBackgroundColor(getContext().getResources().getColor(R.color.blue_tab_bar));
        }
        else if (status == 1) {
            holder.statusColor.setBackgroundColor(getContext().getResources().getColor(R.color.red));
        }
        else {
            holder.statusColor.setBackgroundColor(getContext().getResources().getColor(R.color.orange));
        }
    }
    private void animateOut(View originalView)
    {
        // Slides the view down by its own height over 400 ms; a view animation does not move the
        // view's layout position, so it returns to place when the animation ends, and a view not
        // yet laid out has height 0 and does not visibly move.
        TranslateAnimation transFormAnimation4Out = new TranslateAnimation(0,0, 0, originalView.getHeight());
        transFormAnimation4Out.setDuration(400);
        originalView.startAnimation(transFormAnimation4Out);
    }

    public String getStatusText(int status)
    {
        String statusText = "";
        // Codes 1108 to 1113 each map to their own string; any other code, including the upload
        // codes 113 to 117, reads as printer not responding.
        switch (status) {
            case 1111:
                statusText = getContext().getResources().getString(R.string.SDE_COMPLETED);
                break;
            case 1112:
                statusText = getContext().getResources().getString(R.string.SDE_CANCELLED);
                break;
            case 1113:
                statusText = getContext().getResources().getString(R.string.SDE_SUBMISSION_SUCCESSFUL);
                break;
            case 1109:
                statusText = getContext().getResources().getString(R.string.SDE_PENDING);
                break;
            case 1110:
                statusText = getContext().getResources().getString(R.string.SDE_PROCESSING);
                break;
            case 1108:
                statusText = getContext().getResources().getString(R.string.SDE_PRINT_FAILED);
                break;
            default:
                statusText = getContext().getResources().getString(R.string.SDE_PRINTER_NOT_RESPONDING);
        }
        return statusText;
    }
    public String getUploadText(int status)
    {
        String uploadText = "";
        // Codes 113 to 117 map to upload or submission strings; any other code leaves the text
        // empty, so a device document with status 118 shows a blank status.
        switch (status) {
            case 113:
                uploadText = getContext().getResources().getString(R.string.SDE_UPLOADING);
                break;
            case 114:
                uploadText = getContext().getResources().getString(R.string.SDE_UPLOAD_SUCCESSFUL);
                break;
            case 115:
                uploadText = getContext().getResources().getString(R.string.SDE_UPLOAD_FAILED);
                break;
            case 116:
                uploadText = getContext().getResources().getString(R.string.SDE_SUBMISSION_SUCCESSFUL);
                break;
            case 117:
                uploadText = getContext().getResources().getString(R.string.SDE_SUBMISSION_FAILED);
                break;
            default:
                break;
        }
        return uploadText;
    }
    /**
     * A null list is ignored and the current one kept; a non-null list is stored by reference, so
     * later changes by the caller appear only after another notifyDataSetChanged.
     */
    public void setItems(List<JobListItem> items)
    {
        if (items != null)
        {
            this.items = items;
            this.notifyDataSetChanged();
        }
    }

    public static class StatusViewHolder
    {
        RelativeLayout rowContainer;
        TextView jobName;
        TextView jobStatus;
        ImageView statusColor;
        TextView jobDate;
        TextView removeButton;
    }
    /**
     * Callback for remove-button clicks, given the button's parent view and the position of the
     * row it was bound to.
     */
    public interface RemoveListener {
        public void removeItem(ViewParent viewParent, int position);
    }
}
