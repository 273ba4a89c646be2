/*
 * A fixed-size dot is drawn filled gray at first, with size, margin and radius all read from
 * dimension resources. The colour is swapped by passing in a whole Paint.
 */
package controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.cymelia.mobileprint.R;

public class CircleView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int viewSize;
	private int layoutSize;
	private int margin;
	private int radius;

	public CircleView(Context context) {
		super(context);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);


		viewSize = getContext().getResources().getDimensionPixelSize(R.dimen.margin20);
		layoutSize = viewSize;
		radius = getContext().getResources().getDimensionPixelSize(R.dimen.margin7);
		// The margin equals the radius, so each side gets the same space as the dot's radius.
		margin = radius;


		// LinearLayout params are set here, so the view expects a LinearLayout parent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutSize, layoutSize);
		params.setMargins(margin, margin, margin, margin);

		setLayoutParams(params);
	}

	/**
	 * The given Paint replaces the gray one outright, and invalidate makes onDraw run again with
	 * it.
	 */
	public void setColor(Paint paint) {
		this.paint = paint;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Integer division sets the centre: a size of 21 pixels puts it at 10.
		canvas.drawCircle(viewSize/2, layoutSize/2, radius, paint);
	}
}
