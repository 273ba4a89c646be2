/*
 * Text field whose four compound drawables act as buttons. The field listens to its own touches;
 * on each finger lift it builds a hit area per side, widens each by fuzz pixels, and reports to
 * the listener the first side, in left, top, right, bottom order, whose drawable is present and
 * whose area holds the touch.
 */
package controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * A text field whose compound drawables act as buttons. A touch that ends inside a drawable's
 * bounds, widened by fuzz pixels, is reported to the DrawableClickListener with its side.
 */
public class ActionableEditText extends EditText implements View.OnTouchListener {

	public interface DrawableClickListener {
		enum DrawableSide { LEFT, TOP, RIGHT, BOTTOM }

		void onClick(DrawableSide side);
	}

	private DrawableClickListener listener;
	private int fuzz = 0;
	private boolean consumeEvent = false;

	public ActionableEditText(Context context) {
		super(context);
		setupActions();
	}

	public ActionableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupActions();
	}

	public void setDrawableClickListener(DrawableClickListener listener) {
		this.listener = listener;
	}

	public void setFuzz(int fuzz) {
		this.fuzz = fuzz;
	}

	public void setConsumeEvent(boolean consumeEvent) {
		this.consumeEvent = consumeEvent;
	}

	/** Installs the touch handling of the drawables. */
	public void setupActions() {
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (listener == null || event.getAction() != MotionEvent.ACTION_UP) {
			return false;
		}
		Drawable[] drawables = getCompoundDrawables();
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Each area spans the padding plus the drawable's bounds inward from its edge, across the
		// field's whole other dimension; padding 8 and a 24-wide left drawable give x from 0 to
		// 32.
		Rect[] areas = new Rect[] {
				new Rect(0, 0, getPaddingLeft() + width(drawables[0]), getHeight()),
				new Rect(0, 0, getWidth(), getPaddingTop() + height(drawables[1])),
				new Rect(getWidth() - getPaddingRight() - width(drawables[2]), 0, getWidth(), getHeight()),
				new Rect(0, getHeight() - getPaddingBottom() - height(drawables[3]), getWidth(), getHeight()) };
		for (int i = 0; i < 4; i++) {
			if (drawables[i] == null) {
				continue;
			}
			Rect area = areas[i];
			// A negative inset grows the area by fuzz on every side: fuzz 5 turns that left area
			// into x from -5 to 37.
			area.inset(-fuzz, -fuzz);
			if (area.contains(x, y)) {
				// The areas are built in DrawableSide's declared order, so index i maps to its
				// side.
				listener.onClick(DrawableClickListener.DrawableSide.values()[i]);
				// With consumeEvent false the touch is not consumed, so the field still handles
				// the lift as normal text input.
				return consumeEvent;
			}
		}
		return false;
	}

	private static int width(Drawable d) {
		return d == null ? 0 : d.getBounds().width();
	}

	private static int height(Drawable d) {
		return d == null ? 0 : d.getBounds().height();
	}
}
