/*
 * List adapter for DeviceEntry rows in which each row is an ItemLayout built in code; bindView
 * casts the row back to ItemLayout and hands it the entry, so the holder is an empty Object and no
 * layout resource id is given.
 */
package controls;

import android.content.Context;
import android.view.View;

import com.cymelia.mobileprint.DeviceEntry;
import com.cymelia.mobileprint.utils.HolderAdapter;

import java.util.List;

public class ItemListAdapter extends HolderAdapter<DeviceEntry, Object>{
  public ItemListAdapter(Context context, List<DeviceEntry> listData) {
    super(context, listData);
  }

  @Override
  protected View newView() {
    return new ItemLayout(context);
  }

  @Override
  protected int getLayoutResId() {
    return 0;
  }

  @Override
  protected Object createHolder(View view) {
    return new Object();
  }

  @Override
  protected void bindView(View view, Object holder, DeviceEntry data){
    ItemLayout itemLayout = (ItemLayout) view;
    itemLayout.setItem(data);
  }

}
