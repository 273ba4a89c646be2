/*
 * Settings row with a title, a content line and an image, inflated from ctrl_settings_cell into
 * this LinearLayout. When created from XML it reads the title and whether the content line shows
 * from the Settings styleable; after that the setters change text and visibility directly.
 */
package controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

public class SettingsCell extends LinearLayout {

    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    private boolean contentShown;

    public SettingsCell(Context context) {
        super(context);

        this.init(context, null);
    }

    public SettingsCell(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {

        // Attaching to this view puts the inflated children inside the cell, so findViewById on
        // this finds them.
        LayoutInflater.from(context).inflate(R.layout.ctrl_settings_cell, this, true);

        titleView = (TextView)findViewById(R.id.ctrl_settings_title);
        contentView = (TextView)findViewById(R.id.ctrl_settings_content);
        imageView = (ImageView) findViewById(R.id.ctrl_settings_image);

        // Without XML attributes the title stays empty and the content keeps the layout's own
        // visibility.
        if (attrs == null) return;

        TypedArray ta = null;
        // Read the title and the content visibility from the XML attributes
        try {
            ta = context.obtainStyledAttributes(attrs, R.styleable.Settings);
            // Index 0 holds the title and index 1 the show-content flag, which defaults to true
            // when absent.
            this.setTitle(ta.getString(0));
            contentShown = ta.getBoolean(1, true);
            if (contentShown) {
                contentView.setVisibility(VISIBLE);
            } else {
                contentView.setVisibility(GONE);
            }
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading an attribute
            // throws.
            if (ta != null) ta.recycle();
        }

    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Takes a string resource id rather than literal text.
     */
    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void setContent(String content) {

        contentView.setText(content);

    }

    public void setContent(Spanned content) {

        contentView.setText(content);

    }

    public void setTitleVisible(int visibility) { titleView.setVisibility(visibility); }

    public void setContentVisible(int visibility) { contentView.setVisibility(visibility); }

    public void setImageVisibility(int visibility) {
        imageView.setVisibility(visibility);
    }

    public void setImageClickable(boolean isClickable) {
        imageView.setClickable(isClickable);
    }

}
