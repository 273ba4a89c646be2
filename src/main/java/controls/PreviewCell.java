/*
 * A cell that inflates a preview layout holding one ImageView. Callers can set a bitmap on it or
 * use the image view directly. Only the XML-attribute constructor exists, so instances come from
 * layouts.
 */
package controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cymelia.mobileprint.R;

public class PreviewCell extends LinearLayout {
	private ImageView imageView = null;
	Context context = null; 

	public PreviewCell(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.ctrl_preview_cell, this,
				true);
		this.context =context;
		imageView = (ImageView) findViewById(R.id.image);
		
	}
	
	/**
	 * The bitmap is handed to the ImageView as it is; no scaling is done here.
	 */
	public void setBitMap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		
	}
	public ImageView getImageView() {
		return imageView;
	}

}
