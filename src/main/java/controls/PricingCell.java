/*
 * A row that shows a name and a price. Both constructors inflate the layout and cache the two text
 * views. The setters change text or visibility separately for each view, so callers can show just
 * one of the two.
 */
package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

public class PricingCell extends LinearLayout {
	private TextView priceText;
	private TextView nameText;
	
	public PricingCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public PricingCell(Context context) {
		super(context);
		initViews(context);
	}
	
	private void initViews(Context context){
		LayoutInflater.from(context).inflate(R.layout.ctrl_pricing_cell, this, true);
		priceText = (TextView) findViewById(R.id.ctrl_pricing_price);
		nameText = (TextView) findViewById(R.id.ctrl_pricing_name);
	}
	
	public void setPrice(String price){
		priceText.setText(price);
	}
	
	public void setName(String name){
		nameText.setText(name);
	}
	
	/**
	 * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE and applies it to the
	 * price alone.
	 */
	public void setPriceVisible(int visibility){
		priceText.setVisibility(visibility);
	}
	
	/**
	 * Same as setPriceVisible, applied to the name view.
	 */
	public void setNameVisible(int visibility){
		nameText.setVisibility(visibility);
	}
}
