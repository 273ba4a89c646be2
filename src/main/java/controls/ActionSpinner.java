/*
 * After each programmatic setSelection, this Spinner may also call a second listener kept in its
 * own public field, apart from the framework's OnItemSelectedListener.
 */
package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class ActionSpinner extends Spinner {

	public AdapterView.OnItemSelectedListener itemSelectedListener;

	public ActionSpinner(Context context) {
		super(context);
	}

	public ActionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Notify the listener even when the same item is selected again
		boolean sameSelected = position == getSelectedItemPosition();
		if (sameSelected) {
			itemSelectedListener.onItemSelected(this, getSelectedView(),
					position, getSelectedItemId());
		}
	}

	public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		this.itemSelectedListener = listener;
	}
}
