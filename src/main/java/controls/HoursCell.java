/*
 * A cell of two text views, one for days and one for hours, is inflated from a layout, with
 * setters for the text and the visibility of each. Both constructors run the same
 * inflate-and-lookup steps, so either way the fields are set before any setter is called.
 */
package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

public class HoursCell extends LinearLayout {

	public HoursCell(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.ctrl_hours_cell, this, true);
		this.daysView = (TextView) findViewById(R.id.ctrl_hours_days);
		this.hoursView = (TextView) findViewById(R.id.ctrl_hours_hours);
	}

	public HoursCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ctrl_hours_cell, this, true);
		this.daysView = (TextView) findViewById(R.id.ctrl_hours_days);
		this.hoursView = (TextView) findViewById(R.id.ctrl_hours_hours);
	}

	public void setDays(String days) {
		daysView.setText(days);
	}

	public void setHours(String hours) {
		hoursView.setText(hours);
	}

	/**
	 * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
	 */
	public void setDaysVisible(int visibility) {
		daysView.setVisibility(visibility);
	}

	public void setHoursVisible(int visibility) {
		hoursView.setVisibility(visibility);
	}

	/**
	 * These are declared after the methods but assigned in both constructors, so they are never
	 * null after construction unless the layout lacks those ids.
	 */
	private TextView daysView;
	private TextView hoursView;

}
