/*
 * Sizes a ListView to show every row at once. It measures each adapter view and sets the list
 * height to their total plus the dividers.
 */
package com.cymelia.mobileprint;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {

    
    
    public static void setListViewHeightBasedOnChildren(ListView listView) 
    {
        
        ListAdapter listAdapter = listView.getAdapter(); 
            if (listAdapter != null) 
            {
                // If the list has not been laid out yet, its width is 0, so rows are measured
                // against an at-most-zero width.
                int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
           
                
                // Dividers sit only between rows, so 3 rows with a 2px divider add 2 * 2 = 4px.
                // The max keeps an empty list at 0 instead of a negative count.
                int spacingBetweenStory = listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1);
               
                int totalHeight =0;
                
                for (int i = 0; i < listAdapter.getCount(); i++) 
                {
                    View listItem = listAdapter.getView(i, null, listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight(); 
                }
      
                ViewGroup.LayoutParams params = listView.getLayoutParams();

                params.height = totalHeight + spacingBetweenStory;           
                listView.setLayoutParams(params);
                listView.requestLayout();
            }       
    }
}
