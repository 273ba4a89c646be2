package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner whose open popup can be closed from code.
 */
public class DismissibleSpinner extends Spinner {

	public DismissibleSpinner(Context context) {
		super(context);
	}

	public DismissibleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Closes an open popup by simulating detachment from the window
	public void dismiss() {
		super.onDetachedFromWindow();
	}
}
