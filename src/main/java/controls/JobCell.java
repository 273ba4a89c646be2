/*
 * A list row for one print job that inflates its own layout and shows a file icon, name, date,
 * expiry, status, release code and upload progress. Both constructors call initViews, which caches
 * the child views that most setters then write into. setUploadMode switches between the upload
 * panel with its progress bar and the file-details panel. Most text setters that take a String
 * hide their view when given null instead of writing text. setExpiryText compares a date with the
 * current clock to choose the wording and colour.
 */
package controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class JobCell extends LinearLayout {

	private ImageView icon;
	private TextView extension;
	private TextView topText;
	private TextView middleText;
	private TextView bottomText;

	private ProgressBar progressBar;
	private TextView progressText;
	private RelativeLayout fileDetails;
	private LinearLayout fileUpload;

	public JobCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public JobCell(Context context) {
		super(context);
		initViews();
	}

	/**
	 * Inflating with attachToRoot true makes the inflated children part of this view, so the
	 * findViewById calls below can find them; the lookups must come after the inflate.
	 */
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.ctrl_job_cell, this,
				true);

		icon = (ImageView) findViewById(R.id.ivIcon);
		extension = (TextView) findViewById(R.id.extension);
		topText = (TextView) findViewById(R.id.txtFilename);
		middleText = (TextView) findViewById(R.id.txtFileDateTime);
		bottomText = (TextView) findViewById(R.id.expDate);

		progressBar = (ProgressBar) findViewById(R.id.upload_progress);
		progressText = (TextView) findViewById(R.id.upload_text_status);
		fileDetails = (RelativeLayout) findViewById(R.id.file_details);
		fileUpload = (LinearLayout) findViewById(R.id.file_upload);
	}

	public ImageView getIcon() {
		return icon;
	}

	/**
	 * Only the cached reference is replaced, and the inflated ImageView stays in the layout. Later
	 * setIconResource and setFileIcon calls then draw into the view passed here.
	 */
	public void setIcon(ImageView icon) {
		this.icon = icon;
	}

	/**
	 * Like setFileIcon, this writes into whatever view the icon field currently holds.
	 */
	public void setIconResource(int resourceID) {
		this.icon.setImageResource(resourceID);
	}

	public TextView getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension.setText(extension);
	}

	public TextView getTopText() {
		return topText;
	}

	public void setTopText(String topText) {
		this.topText.setText(topText);
	}

	public void setTopTextColor(int color) {
		this.topText.setTextColor(color);
	}

	public TextView getMiddleText() {
		return middleText;
	}

	/**
	 * Null hides the row with GONE, so it takes no space, and keeps the old text. A later non-null
	 * value makes it visible again.
	 */
	public void setMiddleText(String middleText) {
		if (middleText != null) {
			this.middleText.setVisibility(View.VISIBLE);
			this.middleText.setText(middleText);
		} else {
			this.middleText.setVisibility(View.GONE);
		}
	}

	public void setMiddleTextColor(int color) {
		this.middleText.setTextColor(color);
	}

	public TextView getBottomText() {
		return bottomText;
	}

	/**
	 * Same null handling as setMiddleText, applied to the bottom line.
	 */
	public void setBottomText(String bottomText) {
		if (bottomText != null) {
			this.bottomText.setVisibility(View.VISIBLE);
			this.bottomText.setText(bottomText);
		} else {
			this.bottomText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Takes a View visibility constant directly, so a caller can hide the line without clearing
	 * its text.
	 */
	public void setBottomVisibility(int visibility){
		this.bottomText.setVisibility(visibility);
	}

	/**
	 * The drawable is chosen by AppServices.getFileIcon from the tag; JobInfo4NoDefaultPrinterMode
	 * passes the file extension here.
	 */
	public void setFileIcon(String tag) {
		this.icon.setImageResource(AppServices.getFileIcon(tag));
	}

	public TextView getProgressText() {
		return progressText;
	}

	/**
	 * Visibility is switched on the progress bar, not on the text view. A null value hides the bar
	 * and leaves the old text in place. Use setProgressTextVisibility to hide the text itself.
	 */
	public void setProgressText(String progressText) {
		if (progressText != null) {
			this.progressBar.setVisibility(View.VISIBLE);
			this.progressText.setText(progressText);
		} else {
			this.progressBar.setVisibility(View.GONE);
		}
	}

	public void setProgressTextVisibility(int visibility) {
		this.progressText.setVisibility(visibility);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * Writes into the bottom line without changing its visibility, unlike setBottomText.
	 */
	public void setPro(String pro) {
		bottomText.setText(pro);
	}

	/**
	 * Exactly one of the two panels is visible after this call. For example, true shows the upload
	 * panel and removes the details panel from the layout.
	 */
	public void setUploadMode(boolean isUpload) {
		fileUpload.setVisibility(isUpload ? View.VISIBLE : View.GONE);
		fileDetails.setVisibility(isUpload ? View.GONE : View.VISIBLE);
	}

	/**
	 * Sets a 0-of-100 scale with the secondary progress full, so the track looks fully filled
	 * before any primary progress is drawn.
	 */
	public void resetProgress() {
		if (progressBar != null) {
			progressBar.setMax(100);
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(100);
		}
	}

	/**
	 * maxProgress is narrowed to int, so callers must keep it within int range for the bar's scale
	 * to match.
	 */
	public void setProgress(int currentProgress, long maxProgress) {
		if (progressBar != null) {
			progressBar.setMax((int) maxProgress);
			progressBar.setProgress(currentProgress);
		}
	}

	/**
	 * The target view is a parameter rather than a field, so any TextView can be filled. A null
	 * date makes it INVISIBLE, which keeps its space; a past date shows the expired string in red.
	 */
	public void setExpiryText(Date expiryDate, TextView expiryTextView,
			DateFormat expiryDateFormat) {

		if (expiryDate != null) {

			long minutesLeftDelta = 0;
			long hoursLeftDelta = 0;
			long daysLeftDelta = 0;

			if (expiryDate.getTime() < Calendar.getInstance()
					.getTimeInMillis()) {
				expiryTextView.setText(getContext().getString(
						R.string.SDE_EXPIRED));
				expiryTextView.setTextColor(getContext().getResources()
						.getColor(android.R.color.holo_red_dark));

			} else { // not expired yet
				// Integer division truncates each unit separately. For example, 90 minutes left is
				// 5,400,000 ms, which gives minutes 90, hours 1 and days 0. That picks the hours
				// branch, the one-hour string and red.
				long deltaM = expiryDate.getTime()
						- Calendar.getInstance().getTimeInMillis();

				minutesLeftDelta = deltaM / (60 * 1000);
				hoursLeftDelta = deltaM / (60 * 1000 * 60);
				daysLeftDelta = deltaM / (60 * 1000 * 60 * 24);

				// When a format is given, the text is the formatted date. The branches below then
				// only set the colour, because each wording step is skipped when the format is
				// non-null.
				if (expiryDateFormat != null) {
					// occasionally we may want to override the string and use
					// the
					// format provided.
					expiryTextView.setText(expiryDateFormat.format(expiryDate));
				}

				// A full day or more is shown in grey. For example, 47 hours left truncates to 1
				// day and uses the one-day string.
				if (daysLeftDelta >= 1) {
					// grey NUM DAYS REMAINING
					if (expiryDateFormat == null) {
						if (daysLeftDelta == 1) {
							expiryTextView
									.setText(String.format(getContext()
											.getString(R.string.SDE_EXPIRES_1_DAY)));
						} else {
							expiryTextView
									.setText(String.format(
											getContext().getString(
													R.string.SDE_EXPIRES_PCTDAYS),
											daysLeftDelta));
						}
					}
					expiryTextView.setTextColor(getContext().getResources()
							.getColor(R.color.model_grey));

				} else if (hoursLeftDelta >= 1) { // less than 1 day
					// red NUM HOURS REMAINING
					if (expiryDateFormat == null) {
						if (hoursLeftDelta == 1) {
							expiryTextView
									.setText(String.format(getContext()
											.getString(R.string.SDE_EXPIRES_1_HOUR)));
						} else {
							expiryTextView
									.setText(String.format(
											getContext().getString(
													R.string.SDE_EXPIRES_PCTHOURS),
											hoursLeftDelta));
						}
					}
					expiryTextView.setTextColor(getContext().getResources()
							.getColor(android.R.color.holo_red_dark));

				} else { // less than 1 hour
					// Less than an hour is red. With under 60 seconds left the minute count
					// truncates to 0, which goes to the plural string with 0.
					if (expiryDateFormat == null) {
						if (minutesLeftDelta == 1) {
							expiryTextView
									.setText(String.format(getContext()
											.getString(R.string.SDE_EXPIRES_1_MINUTE)));
						} else {
							expiryTextView
									.setText(String.format(
											getContext().getString(
													R.string.SDE_EXPIRES_PCTMINUTES),
											minutesLeftDelta));
						}
					}
					expiryTextView.setTextColor(getContext().getResources()
							.getColor(android.R.color.holo_red_dark));
				}
			}
			expiryTextView.setVisibility(View.VISIBLE);
		} else {
			expiryTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The status view is looked up on each call. The value is compared with the localized failed
	 * and deleted strings, and a match turns it red and bold. Any other text is black and normal,
	 * and null hides the view.
	 */
	public void setStatusString(String status) {
		TextView txt = (TextView) findViewById(R.id.text_status);

		if (status != null) {
			txt.setVisibility(View.VISIBLE);

			if (status.equals(getContext().getString(R.string.SDE_FAILED))
					|| status
							.equals(getContext().getString(R.string.SDE_DELETED))) {
				txt.setTextColor(getContext().getResources().getColor(
						android.R.color.holo_red_dark));
				txt.setTypeface(null, Typeface.BOLD);

			} else {
				txt.setTextColor(getContext().getResources().getColor(
						android.R.color.black));
				txt.setTypeface(null, Typeface.NORMAL);
			}

			txt.setText(status);
		} else {
			txt.setVisibility(View.GONE);

		}
	}

	/**
	 * Shows the localized release-code label, a colon and the code, for example "label: 1234".
	 * Null hides the view.
	 */
	public void setConfirmationCode(String confCode) {
		TextView txt = (TextView) findViewById(R.id.text_conf_code);

		if (confCode != null) {
			txt.setVisibility(View.VISIBLE);
			txt.setText(String.format("%s: %s",
					getContext().getString(R.string.SDE_RELEASE_CODE),
					confCode));
		} else {
			txt.setVisibility(View.GONE);

		}
	}

}
