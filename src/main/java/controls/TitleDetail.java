/*
 * Compound view pairing a title and a detail line with a divider, inflated from ctrl_title_detail.
 * Both constructors share init, so the views exist whether the control is built in code or from
 * XML, and the setters only change text or visibility.
 */
package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

public class TitleDetail extends LinearLayout {

    private TextView titleView;
    private TextView detailView;
    private LinearLayout dividerView;

    public TitleDetail(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public TitleDetail(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        // Inflated with attachToRoot true so the three views become children of this layout and
        // findViewById can reach them.
        LayoutInflater.from(context).inflate(R.layout.ctrl_title_detail, this, true);

        titleView = (TextView) findViewById(R.id.title);
        detailView = (TextView) findViewById(R.id.detail);
        dividerView = (LinearLayout) findViewById(R.id.detail_divider);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setDetail(String detail) {
        detailView.setText(detail);
    }

    public void setTitleVisible(int visibility) { titleView.setVisibility(visibility); }

    public void setDetailVisible(int visibility) { detailView.setVisibility(visibility); }

    /**
     * Takes a View visibility constant, such as GONE to remove the divider and its space.
     */
    public void setDividerVisible(int visibility) { dividerView.setVisibility(visibility); }
}
