/*
 * Settings dialog for the server URL, proxy, company-code prompt and push notifications. The
 * constructor inflates the layout, and initViews binds the views and fills them from
 * SecurityHelper. Save validates the input and writes every setting back to SecurityHelper. When a
 * server URL was entered, Save also starts GetSupportInfoTask; proxyListener stores the returned
 * URLs or support details and then closes the dialog. Layout, views and strings are resolved
 * through AppStorage from a name, type and package.
 */
package com.cymelia.mobileprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.manager.AppPreferences;

public class ProxySettingsDialog extends Dialog implements View.OnClickListener{

    /**
     * Holds the proxy settings loaded at startup. saveProxy updates and stores this same object,
     * or a new one if none was loaded.
     */
    private DeviceInfo2 proxySettings;
    private SecurityHelper xrxSecurity;

    private CheckBox companyCodeCheckBox;
    private CheckBox proxyCheckBox;
    private CheckBox pushNotificationsCheckBox;
    private EditText serverEditText;
    private EditText proxyHostnameEditText;
    private EditText proxyPortEditText;
    private Button cancelButton;
    private Button saveButton;
    private View proxyLayout;
    /**
     * Receives GetSupportInfoTask events. Each state change shows a blocking progress dialog, and
     * every outcome, success or failure, dismisses both that dialog and this one.
     */
    private ProxyListener proxyListener = new ProxyListener() {

        private ProgressDialog progressDialog;

        @Override
        public void onFailure(SupportInfo result){
            if(result!=null){
                // The support contact and company name are stored only when support info is
                // present; the dialog closes either way.
                AppPreferences.setContactUs(getContext(), result.getContact());
                AppPreferences.setSupportName(getContext(), result.getCompanyName());
            }
            dismissDialog();
        }

        @Override
        public void onProxyReceived(ServerUrls urls){
            if(urls!=null){
                xrxSecurity.setPushNotificationsUrl(urls.getPushNotificationsUrl());
                xrxSecurity.setPublicPrintUrl(urls.getPublicPrintUrl());
            } else {
                // A null result clears both stored URLs rather than keeping older ones.
                xrxSecurity.setPushNotificationsUrl(null);
                xrxSecurity.setPublicPrintUrl(null);
            }
            dismissDialog();
        }

        @Override
        public void onTaskStateChanged(PendingRequest state){
            // The progress dialog is created once as non-cancelable and indeterminate, then reused
            // on later state changes.
            if(progressDialog==null){
                Context context = getContext();
                progressDialog =  new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(context.getResources().getString(getStringResource("SDE_PLEASE_WAIT1")));
            }
            progressDialog.show();
        }

        @Override
        public void onTaskFailed(PendingRequest state, ServiceError error){
            dismissDialog();
        }

        private void dismissDialog() {
            if(progressDialog!=null) progressDialog.dismiss();
            dismiss();
        }
    };

    public ProxySettingsDialog(Context context, int theme){
        super(context, theme);
        xrxSecurity = new SecurityHelper(context);
        // Window features must be requested before setContentView, so this order is required.
        this.requestWindowFeature(1);
        this.setContentView(AppStorage.getResourceId(context.getResources(), "xs_proxy_settings", "layout", AppStorage.getPackageName(context)));
        initViews();
    }

    private void bindViews(){
        int companyCodeId = getIdResource("XSPromptCompanyCode");
        int proxyCheckBoxId = getIdResource("XSProxyCheckBox");
        int pushNotificationsId = getIdResource("XSPushNotificationsCheckBox");
        int cancelButtonId = getIdResource("XSCancelButton");
        int saveButtonId = getIdResource("XSSaveButton");
        int serverId = getIdResource("XSServerTextView");
        int hostnameId = getIdResource("XSProxyHostname");
        int portId = getIdResource("XSProxyPort");
        int proxyLayoutId = getIdResource("XSProxyLayout");
        // Only the proxy checkbox and the two buttons get click handling. The other two checkboxes
        // are read only when saving.
        this.companyCodeCheckBox = ((CheckBox)this.findViewById(companyCodeId));
        this.pushNotificationsCheckBox = ((CheckBox)this.findViewById(pushNotificationsId));
        (this.proxyCheckBox = ((CheckBox)this.findViewById(proxyCheckBoxId))).setOnClickListener(this);
        this.serverEditText = ((EditText)this.findViewById(serverId));
        this.proxyHostnameEditText = ((EditText)this.findViewById(hostnameId));
        this.proxyPortEditText = ((EditText)this.findViewById(portId));
        this.proxyLayout = this.findViewById(proxyLayoutId);
        (this.cancelButton = ((Button)this.findViewById(cancelButtonId))).setOnClickListener(this);
        (this.saveButton = ((Button)this.findViewById(saveButtonId))).setOnClickListener(this);
    }

    private int getIdResource(String idString){
        Context c = getContext();
        return AppStorage.getResourceId(c.getResources(), idString, "id", AppStorage.getPackageName(c));
    }

    private int getStringResource(String idString){
        Context c = getContext();
        return AppStorage.getResourceId(c.getResources(), idString, "string", AppStorage.getPackageName(c));
    }

    private void initViews() {
        // Views are bound first because both load steps write into them.
        bindViews();
        loadSettings();
        loadServerUrl();
    }

    private void loadSettings(){
        final boolean promptCompanyCode = xrxSecurity.isPromptCompanyCode();
        companyCodeCheckBox.setChecked(promptCompanyCode);
        pushNotificationsCheckBox.setChecked(xrxSecurity.isPushNotificationsEnabled());
        proxySettings = xrxSecurity.getProxySettings();
        // With no stored proxy settings, the proxy fields keep the layout's initial visibility and
        // stay empty.
        if(proxySettings!=null){
            final boolean proxyEnabled = proxySettings.isUseProxy();
            final String hostname = proxySettings.getHostname();
            final Integer port = proxySettings.getPort();
            proxyCheckBox.setChecked(proxyEnabled);
            updateProxyFields();
            if(hostname!=null) proxyHostnameEditText.setText(hostname);
            if(port!=null) proxyPortEditText.setText(Integer.toString(port.intValue()));
        }
    }

    private void loadServerUrl(){
        final String s = xrxSecurity.getServerUrl();
        // The field stays empty when the stored URL matches the default, ignoring case. An
        // untouched field therefore saves as empty text, and no upload follows.
        if(s!=null && !s.equalsIgnoreCase(xrxSecurity.getDefaultServerUrl())){
            serverEditText.setText(s);
        }
    }

    private void updateProxyFields() {
        setProxyFieldsVisible(proxyCheckBox.isChecked());
    }
    
    private void closeDialog(){
        dismiss();
    }

    private void saveSettings(){
        final String serverUrl = this.serverEditText.getText().toString();
        final String proxyHostname = this.proxyHostnameEditText.getText().toString();
        Integer proxyPort = null;
        try{
            // Bad port text is fatal only when the proxy is on and the field is not empty. An
            // empty field leaves the port null for validateProxyInput to report. With the proxy
            // off, text such as "abc" is ignored and a null port is saved.
            proxyPort = Integer.parseInt(this.proxyPortEditText.getText().toString());
        } catch (Exception e){
            Logger.printStackTrace(e); 
            if(proxyCheckBox.isChecked() && this.proxyPortEditText.getText().length()>0){
                showError("Please enter a valid proxy port.");
                return;
            }
        }
        if(validateProxyInput()){
            // All four settings are written before the upload starts, so they persist even if the
            // later support lookup fails.
            saveProxy(proxyHostname, proxyPort, proxyCheckBox.isChecked());
            storeServerUrl(serverUrl);
            setCompanyCodeRequired(companyCodeCheckBox.isChecked());
            setPushNotifications(pushNotificationsCheckBox.isChecked());
            // With an empty server URL the dialog closes at once; otherwise it stays open until
            // proxyListener dismisses it.
            if(serverUrl==null || serverUrl.length()==0){
                this.dismiss();
            } else {
                uploadSettings();
            }
        }
    }

    private void uploadSettings(){
        new GetSupportInfoTask(xrxSecurity.getClientInfo(), null, proxyListener).execute(new Void[0]);
    }
    
    private void setProxyFieldsVisible(boolean visible) {
        proxyLayout.setVisibility(visible?View.VISIBLE:View.GONE);
    }
    
    private boolean validateProxyInput(){
        boolean isValid = true;
        if(proxyCheckBox.isChecked()){
            final String hostname = this.proxyHostnameEditText.getText().toString();
            final String port = this.proxyPortEditText.getText().toString();
            // Hostname is checked before port, so at most one error is shown per save. With the
            // proxy off, nothing is checked.
            if(hostname==null || hostname.length()==0){
                showError("Please enter a valid proxy hostname");
                isValid = false;
            } else if (port==null || port.length()==0){
                showError("Please enter a proxy port.");
                isValid = false;
            }
        }
        return isValid;
    }

    private String storeServerUrl(String s){
        return xrxSecurity.setServerUrl(s);
    }

    private void setCompanyCodeRequired(boolean value){
        xrxSecurity.setPromptCompanyCode(value);
    }

    private void setPushNotifications(boolean value){
        xrxSecurity.setPushNotificationsEnabled(value);
    }

    private void saveProxy(String s, Integer port, boolean value){
        // Hostname and port are stored even when the proxy is disabled, so loadSettings fills them
        // in again when the dialog reopens.
        if(proxySettings==null) proxySettings = new DeviceInfo2();
        proxySettings.setHostname(s);
        proxySettings.setPort(port);
        proxySettings.setUseProxy(value);
        xrxSecurity.setProxySettings(proxySettings);
    }
    
    private void showError(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        // The neutral button's label is looked up by resource name. The button closes only this
        // alert, leaving the settings dialog open.
        builder.setNeutralButton(getStringResource("SDE_OK"), new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View view){
        final int id = view.getId();
        // Toggling the proxy checkbox shows or hides the proxy fields immediately, and Cancel
        // closes without saving anything.
        if(id==proxyCheckBox.getId()){
            updateProxyFields();
        } else if (id==cancelButton.getId()){
            closeDialog();
        } else if (id==saveButton.getId()){
            saveSettings();
        }
    }

    public void setProxyCheckBoxVisible(boolean visible) {
        View proxyCheckBoxLayout = this.findViewById(getIdResource("XSProxyCheckBoxLayout"));
        if(proxyCheckBoxLayout!=null){
            proxyCheckBoxLayout.setVisibility(visible?View.VISIBLE:View.GONE);
        }
        // Hiding the checkbox also hides the proxy fields even when the box is checked. Showing it
        // again restores the fields only if the box is checked.
        setProxyFieldsVisible(proxyCheckBox.isChecked() && visible);
    }
}
