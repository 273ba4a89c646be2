/*
 * A selector cell that also remembers a MediaEntry. setMedia shows the entry's display name as the
 * subtitle and stores its media tag on the subtitle view's tag, which getMediaTag reads back.
 */
package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.MediaEntry;

public class MediaSelector extends SelectorCell {
	
	private TextView subtitleView;
	private MediaEntry mediaProperties;
	public MediaSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		subtitleView = (TextView) findViewById(R.id.ctrl_cell_subtitle);
	}
	
	/**
	 * Returns null before setMedia is called. The cast assumes that only setMedia has set this
	 * view's tag.
	 */
	public String getMediaTag(){
		return (String)subtitleView.getTag();
	}
	
	public MediaEntry getMediaProperties() {
		return mediaProperties;
	}

	public void setMedia(MediaEntry etry){
		mediaProperties = etry;
		subtitleView.setText(etry.getDisplayName());
		subtitleView.setTag(etry.getMediaTag());
	}
}
