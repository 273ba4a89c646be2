/*
 * Dots for a ViewPager's pages are laid out in a row, one CircleView per page. It colours the
 * selected dot and lets a tap on a dot switch pages. setView registers this class as the pager's
 * listener, and page events are passed on to the caller's listener before the dots are recoloured.
 */
package controls;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cymelia.mobileprint.R;

public class CircularPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private int pageCount;
	private ViewPager viewPager;

	private ViewPager.OnPageChangeListener pageChangeListener;

	private Context context;
	private int selectedColor;
	private int unselectedColor;

	public CircularPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		selectedColor = context.getResources().getColor(R.color.title_bar);
		unselectedColor = context.getResources().getColor(R.color.model_grey);
	}

	/**
	 * A null pager returns early, and a pager whose adapter has no pages adds no dots; getAdapter
	 * must not return null.
	 */
	public void setView(ViewPager viewPager, ViewPager.OnPageChangeListener pageChangeListener) {
		this.viewPager = viewPager;
		this.pageChangeListener = pageChangeListener;

		if (this.viewPager == null)
			return;

		if (viewPager.getAdapter().getCount() > 0) {
			pageCount = viewPager.getAdapter().getCount();
			this.viewPager.setOnPageChangeListener(this);
			addCircles(pageCount);
		}
	}

	private void addCircles(int c) {
		for (int i = 0; i < c; i++) {
			View v = getViewCircle();
			// The index stored as a string tag is parsed back in onClick to pick the page.
			v.setTag(String.valueOf(i));
			v.setOnClickListener(this);
			addView(v);
		}
	}

	/**
	 * Only the given dot is recoloured; the others keep their colours.
	 */
	public void setViewColor(int viewIndex) {
		setCircleColor(viewIndex, selectedColor);
	}

	private void setCircleColor(int viewIndex, int color) {
		CircleView view = getCircleAt(viewIndex);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		view.setColor(paint);
	}

	/**
	 * The cast assumes every child is a CircleView added by addCircles.
	 */
	private CircleView getCircleAt(int index) {
		return (CircleView) getChildAt(index);
	}

	private View getViewCircle() {
		return new CircleView(context);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Every forwarded callback needs a non-null listener from setView.
		pageChangeListener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		pageChangeListener.onPageSelected(position);
		updateSelection(position);
	}

	private void updateSelection(int position) {
		// With pageCount 3 and position 1, dots 0 and 2 get the unselected colour, then dot 1 gets
		// the selected colour; each gets a new Paint.
		for (int i = 0; i < pageCount; i++) {
			if (i != position) {
				setCircleColor(i, unselectedColor);
			}
		}

		setCircleColor(position, selectedColor);

	}

	@Override
	public void onClick(View v) {
		int position = Integer.parseInt((String) v.getTag());
		viewPager.setCurrentItem(position);
	}
}
