/*
 * A drawer row is inflated with a header, an item and a divider section, and setItem picks which
 * to show from whether the entry has a title and a non-zero icon resource. The helpers set each
 * section to VISIBLE or GONE.
 */
package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.DeviceEntry;
import com.cymelia.mobileprint.R;

public class ItemLayout extends LinearLayout {

	public ItemLayout(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.drawer_menu_item, this, true);
		headerIcon = (ImageView) findViewById(R.id.drawer_header_icon);
		itemIcon = (ImageView) findViewById(R.id.drawer_item_icon);
		titleView = (TextView) findViewById(R.id.drawer_item_title);
	}

	// Icon only: header, title only: item, neither: divider, both: item with icon
	public void setItem(DeviceEntry item) {
		if (item != null) {
			// Each branch touches only some sections: the header case leaves the divider alone,
			// and the title-only case leaves header, divider and item icon as they were, so a
			// reused row can keep state from an earlier entry.
			if (item.getTitle() == null && item.getIconResId() != 0) {
				setHeaderVisible(true);
				setItemVisible(false);
				headerIcon.setImageResource(item.getIconResId());
			} else if (item.getTitle() != null && item.getIconResId() == 0) {
				setItemVisible(true);
				titleView.setText(item.getTitle());
			} else if (item.getTitle() == null && item.getIconResId() == 0) {
				setItemVisible(false);
				setDividerVisible(true);
			} else {
				setItemVisible(true);
				setDividerVisible(false);
				itemIcon.setImageResource(item.getIconResId());
				titleView.setText(item.getTitle());
			}
		}
	}

	/**
	 * GONE takes the section out of the layout, so it uses no space, unlike INVISIBLE.
	 */
	private void setHeaderVisible(boolean isVisible) {
		findViewById(R.id.drawer_header).setVisibility(isVisible ? VISIBLE : GONE);
	}

	private void setItemVisible(boolean isVisible) {
		findViewById(R.id.drawer_item).setVisibility(isVisible ? VISIBLE : GONE);
	}

	private void setDividerVisible(boolean isVisible) {
		findViewById(R.id.drawer_divider).setVisibility(isVisible ? VISIBLE : GONE);
	}

	public ItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private ImageView headerIcon;
	private ImageView itemIcon;
	private TextView titleView;

}
