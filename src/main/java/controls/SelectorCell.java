/*
 * A two-line cell with a title and subtitle and an optional ok or attention status icon;
 * MediaSelector builds on it. The constructor inflates the layout and, outside the layout editor,
 * applies the title and subtitle from the SelectorCell styled attributes. The text views and icons
 * are looked up by id on each call rather than cached.
 */
package controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

public class SelectorCell extends LinearLayout {

	public SelectorCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ctrl_selector_cell, this,
				true);

		if (!isInEditMode()) {
			applyAttributes(attrs);
		}
	}

	/**
	 * Index 0 is the title and index 1 the subtitle. An unset attribute reads as null and is
	 * skipped, so the layout's default text stays.
	 */
	private void applyAttributes(AttributeSet attrs) {
		TypedArray a = null;

		try {
			a = getContext().obtainStyledAttributes(attrs,
					R.styleable.SelectorCell);
			String titleText = a.getString(0);
			String subtitleText = a.getString(1);

			if (titleText != null) {
				setTitle(titleText);
			}

			if (subtitleText != null) {
				setSubtitle(subtitleText);
			}
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}

	public void setSubtitle(String subtitle) {
		TextView subtext = (TextView) findViewById(R.id.ctrl_cell_subtitle);
		subtext.setText(subtitle);
	}

	public void setTitle(String title) {
		TextView titletext = (TextView) findViewById(R.id.ctrl_cell_title);
		titletext.setText(title);
	}

	// 0 = hidden, 1 = ok, 2 = attention
	public void setIconState(int state){
		View okView = findViewById(R.id.status_icon_ok);
		View attnView = findViewById(R.id.status_icon_attn);
		
		if (state == 0){
			okView.setVisibility(View.GONE);
			attnView.setVisibility(View.GONE);
			
		} else if (state == 1){
			okView.setVisibility(View.VISIBLE);
			attnView.setVisibility(View.GONE);
			
		} else if (state == 2){
			okView.setVisibility(View.GONE);
			attnView.setVisibility(View.VISIBLE);
			
		}
	}
}
