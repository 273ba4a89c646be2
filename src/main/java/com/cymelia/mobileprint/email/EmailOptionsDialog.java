package com.cymelia.mobileprint.email;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.R;

import java.util.List;

/**
 * Presents options to the user for processing an email.
 */
public class EmailOptionsDialog extends Dialog {
    
    /**
     * Stores the clicked button's tag and closes the dialog. Read the result with
     * getSelectedOption after the dialog is dismissed.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Logger.i("Clicker", " click tag=" + v.getTag());
            selectedOption = (Integer) v.getTag();
            dismiss();
        }
    };
    
    private LinearLayout optionsLayout = null;
    /**
     * Stays null if the dialog is closed without a click.
     */
    private Integer selectedOption = null;

    /**
     * Standard constructor
     * @param context Android Context
     */
    public EmailOptionsDialog(Context context) {
        super(context);
        setTitle(R.string.SDE_SELECT);
        setContentView(R.layout.ctrl_email_options);
        optionsLayout = (LinearLayout) findViewById(R.id.email_options_layout);
    }

    /**
     * Set the options which will be presented by the dialog.  Note that this method should only be called at most one time
     * as there is no clean up of the UI performed.
     * @param options list of display options to present to the user
     */
    public void setOptions(List<String> options) {
        int i;
        // Counts the special options seen so far, so ordinary options are numbered from 0 without
        // gaps.
        int adjust = 0;
        for (i = 0; i < options.size(); i++) {
            String text = options.get(i);
            Button button = new Button(getContext());
            button.setText(text);
            button.setOnClickListener(clickListener);
            // the special options get negative tags, the others their position among the remaining options
            if (getContext().getString(R.string.SDE_EMAIL_ONLY).equals(text)) {
                button.setTag(Integer.valueOf(-1));
                adjust++;
            } else if (getContext().getString(R.string.SDE_ALL_ATTACHMENTS).equals(text)) {
                button.setTag(Integer.valueOf(-2));
                adjust++;
            } else if (getContext().getString(R.string.SDE_ALL).equals(text)) { 
                button.setTag(Integer.valueOf(-3));
                adjust++;
            } else {
                // Example: options [email only, a.pdf, all attachments, b.doc] get the tags -1, 0,
                // -2, 1. Special options are matched by their displayed text, so callers must pass
                // the same string resources.
                button.setTag(Integer.valueOf(i - adjust));
            }
            optionsLayout.addView(button);
        }
    }
    
    /**
     * Get the option selected by the user.
     * @return option selected by the user
     */
    public Integer getSelectedOption() {
        return selectedOption;
    }
}
