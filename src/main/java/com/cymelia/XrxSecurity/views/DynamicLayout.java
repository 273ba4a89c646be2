/*
 * Lays out a form in a RelativeLayout from a UserProfile: an optional title showing the profile's
 * email, then for each parameter group a header, one DynamicItem per visible DeviceInfo and a
 * footer. Each added view takes the next integer id and is placed below the view holding the
 * previous id, so the rows form one vertical chain. Visible items are also kept in order in items,
 * hidden ones in hiddenItems, and getRequiredItems returns both. setOnLastEnterPressedListener has
 * to be called before populate, because addSection hands the stored listener to the last visible
 * item while building.
 */
package com.cymelia.XrxSecurity.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.DeviceGroup;
import com.cymelia.mobileprint.DeviceInfo;
import com.cymelia.mobileprint.IntCallback;
import com.cymelia.mobileprint.LayoutParamsFactory;
import com.cymelia.mobileprint.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class DynamicLayout extends RelativeLayout {
	private IntCallback lastEnterPressedListener;
	private PleaseWaitViewController waitView;
	
	private final int titleBottomMargin = 10;
	private final int itemBottomMargin = 6;
	
	private List<DynamicItem> items;
	private List<DynamicItem> hiddenItems;
	
	private int textColor = 0x0;
	
	/**
	 * Makes the first visible item built by populate request delayed focus; cleared on that item
	 * and set again at the end of populate.
	 */
	private boolean firstFocusPending = true;
	/**
	 * Number of groups in the current profile; addSection compares the group index against it to
	 * find the last group.
	 */
	private int itemCount = 0;
	
	public DynamicLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		textColor = context.getResources().getColor(android.R.color.white);
	}
	
	public void setOnLastEnterPressedListener(IntCallback listener) {
		lastEnterPressedListener = listener;
	}

	public void populate(UserProfile profile) {
		if (profile != null && profile.getParamGroups() != null) {
			items = new ArrayList<DynamicItem>();
			hiddenItems = new ArrayList<DynamicItem>();
			// Ids start at 1; when a title exists it takes 1, and the first row is placed below
			// it.
			int currentViewId = 1;
			List<DeviceGroup> groups = profile.getParamGroups();
			
			View titleView = this.createTitleView(profile.getEmailAddress(), currentViewId);
			if (titleView != null) {
				this.addView(titleView);
				++currentViewId;
			}
			
			itemCount = groups.size();
			
			for (int groupId = 0; groupId < itemCount; ++groupId) {
				// addSection returns the next free id, which is threaded through the groups.
				// Example: title 1, header 2, two visible items 3 and 4, footer 5, so the next
				// group starts at 6.
				currentViewId = this.addSection(groups.get(groupId), currentViewId, groupId);
			}
			firstFocusPending = true;
		}
	}
	
	private View createTitleView(String title, int viewId) {
		TextView titleView = null;
		if (title != null && title.length() > 0) {
			titleView = new TextView(getContext());
			titleView.setId(viewId);
			titleView.setText(title);
			titleView.setTextSize(20);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			titleView.setTextColor(textColor);

			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rp.setMargins(2, 0, 0, titleBottomMargin);
			titleView.setLayoutParams(rp);
		}
		return titleView;
	}
	
	/**
	 * sectionId is the next free view id, not a group index; hidden items consume no id.
	 */
	private int addSection(DeviceGroup section, int sectionId, int groupId) {
		if (section != null) {
			View headerView = this.createHeaderView(section.getDescription(), sectionId);
			if (headerView != null) {
				sectionId = this.addRow(sectionId, headerView);
			}
						
			// getParams is iterated without a null check, so every non-null group needs a
			// parameter list.
			List<DeviceInfo> devices = section.getParams();
			for (int i = 0; i < devices.size(); ++i) {
				DeviceInfo deviceInfo = devices.get(i);
				if (deviceInfo != null) {
					DynamicItem item = new DynamicItem(getContext(), deviceInfo);
					if (item != null) {
						if (deviceInfo.isVisible()) {
							item.setId(sectionId);
							
							// Position is the index among visible items across all groups, and it
							// is reported back through the item's Enter listener.
							item.setPosition(items.size());
							// Points focus-down at whatever view takes the next id: the following
							// item, a footer, or the next group's header.
							item.setNextFocus(sectionId + 1);
							if (firstFocusPending) {
								firstFocusPending = false;
								item.setPrimaryFocus();
							}
							items.add(item);							
							// Placed below the view holding id sectionId - 1, the previous row in
							// the chain.
							this.addView(item, LayoutParamsFactory.createBelowParams(sectionId - 1));
							++sectionId;
						} else {
							hiddenItems.add(item);
						}
					}
				}
			}

			// Nothing is attached when no item is visible. The listener goes to
			// the last visible item overall, which may sit in an earlier group.
			if (groupId == itemCount - 1 && !items.isEmpty()) { // only add listener to the last input box
				items.get(items.size() - 1).setOnEnterPressedListener(lastEnterPressedListener); 
			}
			
			View footerView = this.createFooterView(section.getNote(), sectionId);
			if (footerView != null) {
				sectionId = this.addRow(sectionId, footerView);
			}
		}
		return sectionId;
	}
	
	/**
	 * Places a header or footer below the previous id with a 2-pixel left and 6-pixel bottom
	 * margin, then returns the id after the one it used.
	 */
	private int addRow(int sectionId, View header) {
		RelativeLayout.LayoutParams rp = LayoutParamsFactory.createBelowParams(sectionId - 1);
		rp.setMargins(2, 0, 0, itemBottomMargin);
		this.addView(header, rp);
		return sectionId + 1;
	}
	
	/**
	 * Returns null for a null or empty description, so no id is used and the next row chains to
	 * the view before it.
	 */
	private View createHeaderView(String header, Integer headerId) {
		TextView headerView = null;
		if (header != null && header.length() != 0) {
			headerView = new TextView(getContext());
			headerView.setId(headerId);
			headerView.setText(header);
			headerView.setTextSize(15);
			headerView.setTypeface(Typeface.DEFAULT_BOLD);
			headerView.setTextColor(textColor);
		}
		return headerView;
	}
	
	private View createFooterView(String footer, Integer footerId) {
		TextView footerView = null;
		if (footer != null && footer.length() != 0) {
			footerView = new TextView(getContext());
			footerView.setId(footerId);
			footerView.setText(footer);
			footerView.setTextSize(10);
			footerView.setTextColor(textColor);
		}
		return footerView;
	}
	
	/**
	 * VISIBLE while busy and GONE otherwise, so the wait view takes no space when idle; nothing
	 * happens while waitView is null.
	 */
	public void setIsBusy(boolean isBusy) {
		if (waitView != null) {
			if (isBusy) {
				waitView.setVisibility(View.VISIBLE);
			}
			else {
				waitView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds a new list on each call, with visible items first and hidden ones after; the list is
	 * empty before populate has run.
	 */
	public List<DynamicItem> getRequiredItems() {
		List<DynamicItem> returnValue = new ArrayList<DynamicItem>();
		if (items != null) {
			returnValue.addAll(items);
		}
		
		if (hiddenItems != null) {
			returnValue.addAll(hiddenItems);
		}
		
		return returnValue;
	}
}
