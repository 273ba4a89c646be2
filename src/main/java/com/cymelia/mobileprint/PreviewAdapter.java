/*
 * Supplies a grid or list with one PreviewCell per preview page, where the page count comes from
 * the CodedText set by setData and is zero until then. getView reuses a recycled cell or creates
 * one, then asks PrintActions to load that page's image into the cell, using the stored query and
 * the data's text. The adapter is that load's callback, and it reports failures as error dialogs.
 */
package com.cymelia.mobileprint;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.PrintActions;

import controls.PreviewCell;

/**
 * Adapter that shows the images of a preview.
 *
 */
public class PreviewAdapter extends BaseAdapter implements PreviewImageCallback {
	private Context context;
	private PrintActions loader;
	private CodedText data;
	private String query;
	
	/**
	 * Creates the adapter using the context.
	 * @param c context
	 */
	public PreviewAdapter(Context c, final int width, int sp) {
		context = c;
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	public void setData(CodedText data) {
		this.data = data;
	}
	
	@Override
	public int getCount() {
		if (data != null) {
			// The code value is used as the number of pages.
			return data.getCode();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PreviewCell v;
		if (convertView == null) {  // if it's not recycled, create a new cell
			v = new PreviewCell(context, null);
    	
		} else {
			v = (PreviewCell) convertView;
		}
		MobilePrintApplication app = (MobilePrintApplication)AppStorage.getApplicationContext(context);
		// Each call builds a fresh PrintActions and replaces the one held before.
		loader = new PrintActions(app.getRestService());
    	// Positions start at zero but page numbers start at one, so position 0 loads page 1.
    	loader.loadPreviewImage(query, data.getText(), position + 1, v.getImageView(), this);
		return v;
	}

	@Override
	public void onTaskStart() {
	}

	@Override
	public void onTaskFinish() {
	}

	@Override
	public void onCallFailed(CallFailure error) {
		// Shown on the context given to the constructor.
		ErrorDialogs.showErrorDialog(context, error);
	}
}
