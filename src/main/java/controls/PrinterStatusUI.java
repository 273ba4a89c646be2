/*
 * A status strip with an icon, a text and a progress bar. showProgress hides the icon and text and
 * shows the bar while a status is loading. setStatus and setLocalPrinterStatus show the icon and
 * text, hide the bar and map an integer code to a drawable. tagTxt is a caller-owned string that
 * is never displayed. In edit mode nothing is inflated and the view fields stay null.
 */
package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

public class PrinterStatusUI extends RelativeLayout {

	private Context context;
	private ImageView statusIcon;
	private TextView statusText;
	private ProgressBar progressBar;
	
	private String tagTxt;
	

	public PrinterStatusUI(Context context) {
		super(context);
		this.context = context;
		this.initViews();
	}

	public PrinterStatusUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.initViews();
	}

	public PrinterStatusUI(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.initViews();
	}

	/**
	 * The layout is inflated unattached and then added explicitly, which makes it a single child
	 * of this RelativeLayout.
	 */
	private void initViews() {
		if (!this.isInEditMode()) {
			LayoutInflater view = LayoutInflater.from(this.context);
			View statUi = view.inflate(R.layout.printer_status_layout, this,
					false);

			this.addView(statUi);

			this.statusIcon = (ImageView) this.findViewById(R.id.status_ic_cstm_lay);
			this.statusText = (TextView) this.findViewById(R.id.status_textV_cstm_lay);
			this.progressBar = (ProgressBar) this.findViewById(R.id.status_progb_cstm_lay);
		}
	}

	public void showProgress() {
		this.statusIcon.setVisibility(View.INVISIBLE);
		this.statusText.setVisibility(View.INVISIBLE);
		this.progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * hideProgress and hideProgressIndicator do the same thing. Neither brings back the icon or
	 * text, so after showProgress they stay invisible until a status setter runs.
	 */
	public void hideProgress() {
		this.progressBar.setVisibility(View.INVISIBLE);
	}
	
	public void hideProgressIndicator(){
		this.progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * The text is shown as given. Codes 2, 3 and 4 pick the up-running, caution and no-go icons,
	 * and any other code shows the unknown icon. For example, setStatus(3, text) shows the caution
	 * icon with that text.
	 */
	public void setStatus(int status, String text) {
		this.statusIcon.setVisibility(View.VISIBLE);
		this.statusText.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.INVISIBLE);

		this.statusText.setText(text);

		switch (status) {

		case 2:
			this.statusIcon.setImageResource(R.drawable.ic_status_uprun);
			break;
		case 3:
			this.statusIcon.setImageResource(R.drawable.ic_status_caution);
			break;
		case 4:
			this.statusIcon.setImageResource(R.drawable.ic_status_nogo);
			break;
		default:
			this.statusIcon.setImageResource(R.drawable.ic_status_unknown);
			break;
		}
	}

	/**
	 * Uses its own mapping, different from setStatus. Codes 3 and 4 both show the up-running icon
	 * with their own strings, 5 shows stopped, and anything else shows unknown. The bar here is
	 * GONE rather than INVISIBLE.
	 */
	public void setLocalPrinterStatus(int status) {
		this.statusIcon.setVisibility(View.VISIBLE);
		this.statusText.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.GONE);

		switch (status) {

		case 3: // idle
			this.statusIcon.setImageResource(R.drawable.ic_status_uprun);
			this.statusText.setText(R.string.SDE_UP_RUNNING);
			break;
		case 4: // processing
			this.statusIcon.setImageResource(R.drawable.ic_status_uprun);
			this.statusText.setText(R.string.SDE_PROCESSING);
			break;
		case 5: // stopped
			this.statusIcon.setImageResource(R.drawable.ic_status_stopped);
			this.statusText.setText(R.string.SDE_STOPPED1);
			break;
		default:
			this.statusIcon.setImageResource(R.drawable.ic_status_unknown);
			this.statusText.setText(R.string.SDE_UNKNOWN);
			break;
		}
	}

	/**
	 * Hiding uses INVISIBLE, so the bar keeps its space.
	 */
	public void setPgVisible(boolean visible) {
		this.progressBar.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
	}
	
	/**
	 * All three views become INVISIBLE, so the strip keeps its size while empty.
	 */
	public void hideStatus(){
		this.statusIcon.setVisibility(View.INVISIBLE);
		this.statusText.setVisibility(View.INVISIBLE);
		this.progressBar.setVisibility(View.INVISIBLE);
	}

	public String getTagTxt() {
		return tagTxt;
	}

	public void setTagTxt(String tagTxt) {
		this.tagTxt = tagTxt;
	}
}
