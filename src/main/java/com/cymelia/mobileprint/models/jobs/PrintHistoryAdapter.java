/*
 * PrintHistoryAdapter backs a flat list of PrintedJob rows, each shown in a JobCell with its name,
 * file type, printer, date and status. The scope set by setScope decides how status is shown: with
 * the Local filter, numeric status codes become localized text through toStatusText, and any other
 * filter shows the status string as stored. A failure while binding a row leaves that row showing
 * a placeholder instead of propagating the error.
 */
package com.cymelia.mobileprint.models.jobs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.DocumentListAdapter;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;

import controls.JobCell;

import java.util.ArrayList;
import java.util.List;

public class PrintHistoryAdapter extends BaseAdapter implements DocumentListAdapter<PrintedJob>
{
	private AppServices.ListFilter	scope	= AppServices.ListFilter.Private;
	/**
	 * Null until setItems or getItems supplies a list, and setItems ignores a null argument.
	 */
	private List<PrintedJob>	items	= null;
	private Context				context	= null;

	private static final String TAG = FPReflect.getSimpleName(PrintHistoryAdapter.class);

	public PrintHistoryAdapter(Context context)
	{
		this.context = context;
	}

	@Override
	public void setItems(List<PrintedJob> items)
	{
		if (items != null)
		{
			this.items = items;
		}
	}

	public void setScope(AppServices.ListFilter scope)
	{
		this.scope = scope;
	}

	@Override
	public List<PrintedJob> getItems()
	{
		if (items == null)
		{
			items = new ArrayList<PrintedJob>();
		}
		return items;
	}

	@Override
	public void refresh()
	{
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return getItems().size();
	}

	public PrintedJob getPrintedJob(int pos)
	{
		// A position at or past the end yields null instead of throwing.
		return pos < getCount() ? items.get(pos) : null;
	}

	@Override
	public Object getItem(int position)
	{
		return this.getPrintedJob(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so rows have no stable identity.
		return 0l;
	}

	public synchronized View getView(int position, View convertView, ViewGroup parent)
	{
		JobCell cell = null;

		// A recycled view is reused as it is, and every field of the cell is rewritten below.
		if(convertView == null)
		{
			cell = new JobCell(context, null);

		}
		else
		{
			cell = (JobCell) convertView;
		}

		try
		{
			PrintedJob item = items.get(position);

			cell.setTopText(item.getName());

			String mimeType = item.getFileType();
			cell.setFileIcon(mimeType);
			// A null file type throws here, which sends the row into the placeholder branch.
			cell.setExtension(mimeType.toUpperCase());

			// setup middle text
			cell.setMiddleText(getString(R.string.SDE_PRINTER_NAME) + " " + item.getDeviceName());

			// setup bottom text
			cell.getBottomText().setText(AppServices.formatDate(item.getSubmissionDate()));

			if(item.getStatus() != null)
			{
				Logger.i(TAG, "getView status=" + item.getStatus() + " name=" + item.getName());
				// For the Local filter, an unrecognized code converts to null, so the cell
				// receives no status text.
				cell.setStatusString(scope == AppServices.ListFilter.Local ? toStatusText(item.getStatus()) : item.getStatus());
			}
			else
			{
				Logger.i(TAG, "getView no status for name=" + item.getName());
				cell.setStatusString(null);
			}

		}
		catch(Exception ignore)
		{
			String message = ignore.getMessage();

			Logger.e(TAG, "Failed to parse Public History: " + message);

			cell.setTopText(context.getResources().getString(R.string.SDE_UNTITLED2));
			cell.setMiddleText("");
			cell.setBottomText("");
			cell.setExtension("");
			cell.setStatusString(null);
			cell.getIcon().setImageResource(R.drawable.ic_doc_unknown);
		}

		return cell;
	}

	/**
	 * Parses the code and maps known values to string resources, with 1120 to 1122 sharing one
	 * text; text that is not a number, or any other code, returns null.
	 */
	private String toStatusText(String v)
	{
		String status = null;

		int stat = 0;

		try
		{
			stat = Integer.parseInt(v);
			switch(stat)
			{
				case 1111:
					status = getString(R.string.SDE_COMPLETED);
					break;
				case 1108:
					status = getString(R.string.SDE_FAILED);
					break;
				case 1109:
					status = getString(R.string.SDE_PENDING);
					break;
				case 1110:
					status = getString(R.string.SDE_PROCESSING);
					break;
				case 1112:
					status = getString(R.string.SDE_CANCELLED);
					break;
				case 1120:
				case 1121:
				case 1122:
					status = getString(R.string.SDE_PRINTER_NOT_RESPONDING);
					break;
				default:
					break;
			}
		}
		catch(NumberFormatException ignore)
		{
		}

		return status;
	}

	private String getString(int resourceID)
	{
		return context.getResources().getString(resourceID);
	}

	/**
	 * History rows are never uploads in progress, so an upload failure has nothing to update here.
	 */
	@Override
	public void markUploadFailed(String fileName, String jobId)
	{
		// empty
	}
}
