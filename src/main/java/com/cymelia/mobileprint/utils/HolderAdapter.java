/*
 * Base list adapter built on the view-holder pattern: a row view is made once, its holder is
 * stored as the view's tag, and recycled views reuse that holder. Subclasses supply the holder
 * type, how a holder is created and bound, and either a layout resource or a ready-made view
 * through newView.
 */
package com.cymelia.mobileprint.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valmelix.locksmith.LockSmithWrapper;

import java.util.List;

public abstract class HolderAdapter<Obj, Holder> extends BaseAdapter {

	protected Context context;
	protected List<Obj> items;
	protected LayoutInflater inflater;
	
	public HolderAdapter(Context context, List<Obj> items) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater)LockSmithWrapper.getSystemServiceCompat(context, Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {		
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View newView;
		Holder holder;
        if (convertView == null) {
            newView = newView();
            if (newView == null) {
            	newView = inflater.inflate(getLayoutResId(), parent, false);
            }
            holder = createHolder(newView);            
            newView.setTag(holder);
        } else {
            newView = convertView;
            // Relies on each recycled view having come from this method, so that its tag is a
            // Holder; any other tag makes the cast fail.
            holder = (Holder) convertView.getTag();            
        }        
       // Binding runs for new and recycled views alike, so bindView must set every field the row
       // shows.
       bindView(newView, holder, items.get(position));        
       return newView;
	}
	
	// Subclasses may supply their own view; null means the layout from getLayoutResId() is inflated
	protected View newView() {
		return null;
	}
	
	protected abstract Holder createHolder(View v);
	
	protected abstract void bindView(View v, Holder h, Obj item);
	
	protected abstract int getLayoutResId();

}
