/*
 * A labelled radio button for one print option. It follows the same pattern as
 * PrintOptionToggleCell: inflate the layout, then, outside edit mode, cache the views, listen for
 * touches and read the label from attribute index 0 of PrinterOptions. Touches hide the soft
 * keyboard without consuming the event, and clicks go to the listener set on the inner radio
 * button.
 */
package controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;

public class PrinterOptionRadioButton extends LinearLayout implements View.OnTouchListener {

	private RadioButton radioButton;
	private TextView labelText;
	public PrinterOptionRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ctrl_printer_option_radio_button, this, true);
		
		if (!isInEditMode()){
			 initView(context,attrs);
		}
	}
	
	private void initView(Context context, AttributeSet attrs){
		radioButton = (RadioButton) findViewById(R.id.ctrl_po_radio_button);
		radioButton.setOnTouchListener(this);
		labelText= (TextView) findViewById(R.id.ctrl_po_button_label);
		
		
		 // Recycled in finally so the TypedArray is returned even if reading the label fails.
		 TypedArray a = null;
	        try {
	            a = context.obtainStyledAttributes(attrs,
	                    R.styleable.PrinterOptions);
	
	            String label = a.getString(0);
	            setLabel(label);
	
	        } finally {
	            if (a != null) {
	                a.recycle();
	            }
	        }
	}
	
	public void setLabel(String label){
		labelText.setText(label);
	}
	
	/**
	 * Enables or disables only the radio button and its label. super is not called, so this
	 * layout's own enabled state does not change.
	 */
	@Override
	public void setEnabled(boolean enabled){
		radioButton.setEnabled(enabled);
		labelText.setEnabled(enabled);
	}
	
	public boolean isRadioChecked(){
		return radioButton.isChecked();
	}
	
	public void setIsChecked(boolean checked){
		radioButton.setChecked(checked);
	}
	
	/**
	 * The listener is attached to the radio button itself, so clicks on the label or padding do
	 * not reach it.
	 */
	public void setButtonClickedListener(OnClickListener aListener){
		radioButton.setOnClickListener(aListener);
	}

	/**
	 * Returning false lets the radio button go on to handle the touch and check itself.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		AppServices.hideKeyboard(getContext(),this.getWindowToken());
		
		return false;
	}
}
