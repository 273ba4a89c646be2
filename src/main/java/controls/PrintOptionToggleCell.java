/*
 * A labelled on/off switch for one print option. The constructor inflates the layout. Outside the
 * layout editor it also caches the switch, registers this cell as the switch's touch listener and
 * reads the label from the PrinterOptions styled attributes. In edit mode the toggle stays null,
 * so the toggle methods work only at runtime. Touching the switch hides the soft keyboard without
 * consuming the touch.
 */
package controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;

public class PrintOptionToggleCell extends LinearLayout implements View.OnTouchListener {

	private Switch toggle;
	public PrintOptionToggleCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ctrl_printer_option_toggle_cell, this, true);

		if (!isInEditMode()){
			initToggle(context, attrs);
		}
	}
	
	private void initToggle(Context context, AttributeSet attrs){
		toggle = (Switch) findViewById(R.id.ctrl_po_toggle);
		toggle.setOnTouchListener(this);
		
		// The TypedArray is recycled in finally, so it is returned even if reading the label
		// throws.
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs,
					R.styleable.PrinterOptions);

			// Index 0 is the first attribute of the PrinterOptions styleable; if it is not set,
			// the label is null.
			String label = a.getString(0);
			setLabel(label);

		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}
	
	/**
	 * The label view is looked up on each call rather than cached.
	 */
	public void setTextAppearance(Context context, int aResId){
		TextView text = (TextView) findViewById(R.id.ctrl_po_label);
		text.setTextAppearance(context, aResId);
	}
	
	public void setLabel(String label){
		TextView text = (TextView) findViewById(R.id.ctrl_po_label);
		text.setText(label);
	}
	
	public boolean isToggleChecked(){
		return toggle.isChecked();
	}
	
	public void setIsChecked(boolean isChecked){
		toggle.setChecked(isChecked);
	}
	
	public CompoundButton getButton(){
		return toggle;
	}

	/**
	 * Returning false leaves the event unconsumed, so the switch still toggles after the keyboard
	 * is hidden.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
	
		AppServices.hideKeyboard(getContext(),this.getWindowToken());
		return false;
	}
	
	/**
	 * The listener goes on the switch itself, so it fires for programmatic setIsChecked calls as
	 * well as user taps.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		toggle.setOnCheckedChangeListener(listener);
	}
	
}
