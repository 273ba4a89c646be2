/*
 * Array adapter of strings for a spinner used as an action menu: the closed spinner shows nothing,
 * and each drop-down row shows one string and can carry a click listener, with the row's string
 * stored under ActionSpinnerAdapter_TAG. setItemClickListener has to be called before rows are
 * first inflated for the listener to be attached.
 */
package controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

public class ActionSpinnerAdapter extends ArrayAdapter<String> {
    private View.OnClickListener itemClickListener;

    public ActionSpinnerAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A bare empty View, so the spinner's closed state displays no selected item.
        return new View(getContext());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        DropDownHolder holder = new DropDownHolder();
        View rv = convertView;
        if (rv == null) {
            rv = inflater.inflate(R.layout.spinner_dd_action_item, null);
            holder.nameView = (TextView) rv.findViewById(R.id.item_name);

            // The listener is attached only when a row is first inflated; recycled rows keep
            // whatever they got then.
            if(itemClickListener != null) {
                rv.setOnClickListener(itemClickListener);
                rv.setTag(R.id.ActionSpinnerAdapter_TAG, getItem(position));
            }

            rv.setTag(holder);
        } else {
            holder = (DropDownHolder) rv.getTag();
            // Recycled rows get the string for their new position, so a click handler reading this
            // tag sees the row now shown.
            rv.setTag(R.id.ActionSpinnerAdapter_TAG, getItem(position));
        }

        String item = getItem(position);
        holder.nameView.setText(item);

        return rv;
    }

    public void setItemClickListener(View.OnClickListener listener)
    {
        this.itemClickListener = listener;
    }

    private class DropDownHolder {
        TextView nameView;
    }
}
