/*
 * Shows a passcode entry dialog whose field is capped at the maximum length by an input filter,
 * with a hint built from the minimum and maximum lengths. Pressing the save button stores the
 * typed text and dismisses only when the text reaches the minimum length, or is empty while empty
 * input is allowed; otherwise the dialog stays open. getPasscode returns null until a save
 * succeeds or setPasscode is called.
 */
package controls;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

/** A dialog that allows the user to enter a secure print passcode. */
public class SecurePrintDialog extends Dialog implements View.OnClickListener {

    private EditText passcodeField;
    private String passcode = null;
    private final int minLength;
    private final int maxLength;
    private boolean allowEmpty;

    public SecurePrintDialog(Context aContext, int anAutoPasscodeType, int aMinLength, int aMaxLength, boolean anAllowEmpty) {
        super(aContext);
        minLength = aMinLength;
        maxLength = aMaxLength;
        allowEmpty = anAllowEmpty;
        setCanceledOnTouchOutside(true);
        setTitle(R.string.SDE_SECURE_PRINT2);
        setContentView(R.layout.ctrl_secure_print);

        passcodeField = (EditText) findViewById(R.id.ctrl_secure_code);
        String minMaxChars = getContext().getString(R.string.SDE_HINT_MINMAX_CHARS);
        // Type 1 picks the digits hint; every other value picks the characters hint. Either one is
        // used as a format string filled with the minimum and maximum at the end of the
        // constructor.
        String hint = anAutoPasscodeType == 1 ? getContext().getString(R.string.SDE_HINT_MINMAX_DIGITS) : minMaxChars;

        passcodeField.setFilters(createLengthFilters(maxLength));
        passcodeField.setHint(getContext().getString(R.string.SDE_PASSCODEX));

        findViewById(R.id.ctrl_secure_save).setOnClickListener(this);
        setHintText(String.format(hint, aMinLength, aMaxLength));
    }

    private void setHintText(String aText) {
        TextView textView = (TextView) findViewById(R.id.ctrl_secure_hint);
        textView.setText(aText);
    }

    /** Create input filters that limit the length of a field */
    private InputFilter[] createLengthFilters(int aLength) {
        return new InputFilter[] { new InputFilter.LengthFilter(aLength) };
    }


    /** Save/close the dialog when the save button is clicked */
    @Override
    public void onClick(View v) {
        String inputtedText = passcodeField.getText().toString();
        // Only a minimum is checked here because the length filter already stops typing past the
        // maximum. With minLength 4 and allowEmpty false, "123" keeps the dialog open and "1234"
        // saves; with allowEmpty true, empty text saves even when minLength is above zero.
        if ((allowEmpty && (inputtedText.length() == 0)) || !(inputtedText.length() < minLength)) {
            passcode = inputtedText;
            dismiss();
        }
    }

    /** Get the entered passcode */
    public String getPasscode() {
        return passcode;
    }

    /**
     * Sets the stored value as well as the field, so getPasscode returns it even if the dialog is
     * never saved.
     */
    public void setPasscode(String aPasscode) {
        passcodeField.setText(aPasscode);
        passcode = aPasscode;
    }
}
