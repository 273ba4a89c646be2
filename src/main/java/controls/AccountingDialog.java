/*
 * Builds a form from a UiParamContainer, with one labelled text field per ParamItem grouped under
 * each UiParamGroup's description, and writes the typed text back into those ParamItems when
 * confirm is pressed. setAccounting must run before the dialog is used: it fills
 * accounting_content, sets the first confirm state and attaches the click listener, and both
 * onClick and allRequiredFilled read the container it stores. Each row is tagged with its
 * ParamItem, so the same param objects later serve as keys to find their EditText. Required fields
 * report every edit back to this dialog, which then re-checks all required fields.
 */
package controls;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.ParamItem;
import com.cymelia.mobileprint.UiParamContainer;
import com.cymelia.mobileprint.UiParamGroup;

public class AccountingDialog extends Dialog implements TextWatcher, View.OnClickListener {

  /**
   * Set by setAccounting and null until then, so onClick and the text callbacks depend on that
   * call having happened first.
   */
  private UiParamContainer accounting = null;

  public AccountingDialog(Context context) {
    super(context);

    setTitle(R.string.SDE_ACCOUNTING);

    // Setting the content view in the constructor lets setAccounting find accounting_content
    // before the dialog is shown.
    setContentView(R.layout.ctrl_accounting);
  }

  private View findConfirmView() {
    return findViewById(R.id.accounting_confirm);
  }

  public void setAccounting(UiParamContainer accounting) {
    this.accounting = accounting;

    LinearLayout ll = (LinearLayout)findViewById(R.id.accounting_content);

    for (UiParamGroup group : accounting.getUiParamGroups()) {
      addGroup(ll, group);
    }

    // Runs after all rows exist, so prefilled values count: if every required param already holds
    // text, confirm starts enabled.
    updateConfirm(allRequiredFilled());

    findConfirmView().setOnClickListener(this);
  }

  private int enabledColor(boolean enabled) {
    Resources resources = getContext().getResources();

    return resources.getColor(enabled ? R.color.custom_theme_color : R.color.neg_text_color);
  }

  /**
   * Enabled paints the text custom_window_color on a custom_theme_color background; disabled uses
   * button_background_disabled text on neg_text_color, and the view also stops taking clicks.
   */
  private void updateConfirm(boolean enabled) {
    ((TextView)findViewById(R.id.btn_confirm_text)).setTextColor(backgroundColor(enabled));
    ((RelativeLayout)findViewById(R.id.accounting_confirm)).setBackgroundColor(enabledColor(enabled));
    findConfirmView().setEnabled(enabled);
  }

  private int backgroundColor(boolean enabled) {
    Resources resources = getContext().getResources();

    return resources.getColor(enabled ? R.color.custom_window_color : R.color.button_background_disabled);
  }

  private void addGroup(ViewGroup parent, UiParamGroup group) {
    LayoutInflater vi = LayoutInflater.from(getContext());

    LinearLayout uiGroup = (LinearLayout)vi.inflate(R.layout.ui_param_group, parent, false);
    parent.addView(uiGroup);

    ((TextView)uiGroup.findViewById(R.id.ui_group_description)).setText(group.getDescription());

    for (ParamItem param : group.getUiParams()) {
      vi = LayoutInflater.from(getContext());

      // Create group item
      LinearLayout uiParam = (LinearLayout)vi.inflate(R.layout.ui_param_item, uiGroup, false);

      // The ParamItem itself is the tag, so onClick and hasValue find this row with
      // findViewWithTag(param).
      uiParam.setTag(param);

      // Set the description label
      ((TextView)uiParam.findViewById(R.id.ui_param_label)).setText(param.getLabel());

      // Set the current value
      EditText value = (EditText)uiParam.findViewById(R.id.ui_param_value);
      String v = param.getValue();
      // Only non-empty values are written, so an empty value leaves the hint showing.
      if (v != null && v.length() > 0) {
        value.setText(v);
      }

      value.setHint(param.getHint());

      // Set the masking if needed
      if (param.isMasked()) {
        value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      }

      if (param.isRequired()) {
        // Only required fields are watched, since only they decide whether confirm is enabled.
        value.addTextChangedListener(this);
      }

      // Need to make sure all items are added so we can know when there is enough info to enable confirm
      // and so we can pick up all values to return.
      uiParam.setVisibility(param.isVisible() ? View.VISIBLE : View.INVISIBLE);

      uiGroup.addView(uiParam);
    }
  }

  @Override
  public void onClick(View v) {
    LinearLayout uiGroups = (LinearLayout)findViewById(R.id.accounting_content);
    // Copy back into the data structure the current value of each param VALUE
    for (UiParamGroup paramGroup : accounting.getUiParamGroups()) {
      for (ParamItem param : paramGroup.getUiParams()) {
        View item = uiGroups.findViewWithTag(param);
        EditText value = (EditText)item.findViewById(R.id.ui_param_value);
        // Every param, visible or not, receives the field's current text; an empty field stores an
        // empty string.
        param.setValue(value.getText().toString());
      }
    }

    dismiss();
  }

  private boolean hasValue(LinearLayout parent, ParamItem param) {
    View item = parent.findViewWithTag(param);
    EditText value = (EditText)item.findViewById(R.id.ui_param_value);
    return value.getText().toString().length() > 0;
  }

  /**
   * ANDs hasValue over required params only; with two required params where the second field is
   * empty, result goes true, then false, and confirm stays disabled. With no required params it
   * returns true.
   */
  private boolean allRequiredFilled() {
    boolean result = true;

    LinearLayout uiGroups = (LinearLayout)findViewById(R.id.accounting_content);

    for (UiParamGroup paramGroup : accounting.getUiParamGroups()) {
      for (ParamItem param : paramGroup.getUiParams()) {
        if (param.isRequired()) {
          result &= hasValue(uiGroups, param);
        }
      }
    }

    return result;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Re-checks all required fields on each change rather than just the edited one, because the
    // callback does not say which param changed.
    updateConfirm(allRequiredFilled());
  }

  @Override
  public void afterTextChanged(Editable s) {
  }
}
