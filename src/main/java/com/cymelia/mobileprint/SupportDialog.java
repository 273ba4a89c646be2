package com.cymelia.mobileprint;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.XrxSecurity.SecurityHelper;

import java.net.URL;

/**
 * Support dialog which shows information from supportInfo link
 * <br><br>*/
public class SupportDialog extends Dialog implements ProxyListener, View.OnClickListener {
    /**
     * The context passed in, used for resources and strings. Layout inflation uses getContext()
     * instead.
     */
    private Context context;
    private Resources resources;
    private SupportInfo supportInfo;
    /**
     * These hold 0 until populateViews finds the matching layout. onClick picks the action by
     * comparing the clicked view's id against them.
     */
    private int supportLayoutId;
    private int phoneLayoutId;
    private int contactLayoutId;
    private int faqLayoutId;
    private int helpLayoutId;
    private int feedbackLayoutId;
    private SecurityHelper securityHelper;
    private IntentCallback actionHandler;
    private ProgressBar progressBar;

    /**
     * Constructor
     *
     * @param context the context object to use
     * @param theme   the dialog theme to use
     *                <br><br>*/
    public SupportDialog(Context context, int theme, String supportInfoUrl) {
        super(context, theme);
        // Dialog.getContext() returns the dialog's themed context, so the layout is resolved with
        // it.
        final Context context2 = getContext();
        // The content view must be set before any findViewById call below, or the lookups return
        // null.
        setContentView(AppStorage.getResourceId(context2.getResources(), "xs_support", "layout", AppStorage.getPackageName(context2)));
        this.context = context;
        resources = this.context.getResources();

        progressBar = (ProgressBar) findViewById(AppStorage.getResourceId(resources, "xsProgressIndicator", "id", AppStorage.getPackageName(this.context)));

        securityHelper = new SecurityHelper(context);

        int versionStringId = AppStorage.getResourceId(resources, "SDE_VERSION", "string", AppStorage.getPackageName(context));

        String version = null;

        // A zero resource id counts as missing, and the version text is then set to null.
        if (versionStringId != 0) {
            version = String.format("%s %s", this.context.getString(versionStringId), getAppVersion(this.context));
        }
        setVersionText(version);
        // The fetch starts as soon as the dialog is built, with this dialog as its listener.
        fetchSupportInfo(supportInfoUrl);
    }

    /**
     * Gets the version name of this app's package.
     *
     * @param context The context object to use
     * @return The app version string
     */
    @SuppressWarnings("ConstantConditions")
    public static String getAppVersion(Context context) {
        // Returns null when the package lookup throws. Formatting that null with %s prints "null".
        String appVersion = null;

        try {
            appVersion = AppStorage.getPackageInfo(context.getPackageManager(), AppStorage.getPackageName(context), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            com.valmelix.logger.Logger.printStackTrace(e);
        }

        return appVersion;
    }

    /**
     * Sets the handler that launches the intents started from this dialog
     */
    public void setActionHandler(IntentCallback intentCallback) {
        // Without a handler, clicks on the email, link and phone sections do nothing.
        actionHandler = intentCallback;
    }

    /**
     * Sets the app name to be used
     *
     * @param appName the app name to use
     *                <br><br>*/
    public void setAppName(String appName) {
        // Does nothing when the layout has no appName view.
        TextView textView = (TextView) findViewById(AppStorage.getResourceId(resources, "appName", "id", AppStorage.getPackageName(context)));

        if (textView != null) {
            textView.setText(appName);
        }
    }

    /**
     * Function to fetch the connection details
     *
     * @param supportInfoUrl The support info url to be used to fetch the support information
     */
    public void fetchSupportInfo(String supportInfoUrl) {
        new GetSupportInfoTask(securityHelper.getClientInfo(), supportInfoUrl, this).execute();
    }

    @Override
    public void onTaskStateChanged(PendingRequest task) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskFailed(PendingRequest task, ServiceError error) {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFailure(SupportInfo supportInfo) {
        this.supportInfo = supportInfo;

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        populateViews();
    }

    @Override
    public void onProxyReceived(ServerUrls serverUrls) {
    }

    private int findId(String name) {
        return AppStorage.getResourceId(resources, name, "id", AppStorage.getPackageName(context));
    }

    /**
     * Each section is touched only when its value is non-empty. Contact, FAQ and help also need a
     * parseable URL, otherwise their layout is hidden. Email, feedback and phone are shown without
     * a URL check.
     */
    private void populateViews() {
        // let's populate the views here
        if (supportInfo != null) {
            // populate the company name
            String companyName = supportInfo.getCompanyName();
            if (companyName != null && companyName.length() > 0) {
                int companyNameLayoutId = findId("company_name_layout");
                int companyNameId = findId("company_name");

                if (companyNameLayoutId != 0 && companyNameId != 0) {
                    showText(companyNameLayoutId, companyNameId, companyName);
                }
            }

            // populate the contact info
            String contact = supportInfo.getContact();
            if (contact != null && contact.length() > 0) {
                // The id is stored even when the section ends up hidden. A hidden layout gets no
                // click listener, so it never reaches onClick.
                contactLayoutId = findId("contactus_layout");

                if (isValidUrl(supportInfo.getContact())) {
                    int contactId = findId("contact_us");

                    showLink(contactLayoutId, contactId, contact);
                } else {
                    findViewById(contactLayoutId).setVisibility(View.GONE);
                }
            }

            // populate the faq link
            String faq = supportInfo.getFaq();
            if (faq != null && faq.length() > 0) {
                faqLayoutId = findId("faq_layout");

                if (isValidUrl(supportInfo.getFaq())) {
                    int faqId = findId("faq");

                    showLink(faqLayoutId, faqId, faq);
                } else {
                    findViewById(faqLayoutId).setVisibility(View.GONE);
                }
            }

            // populate the support email link
            String email = supportInfo.getEmail();
            if (email != null && email.length() > 0) {
                supportLayoutId = findId("support_layout");
                int supportEmailId = findId("support_email");

                showLink(supportLayoutId, supportEmailId, email);
            }


            // populate the feedback email link
            String feedback = supportInfo.getFeedback();
            if (feedback != null && feedback.length() > 0) {
                feedbackLayoutId = findId("feedback_layout");
                int feedbackEmailId = findId("feedback_email");

                showLink(feedbackLayoutId, feedbackEmailId, feedback);
            }

            // populate the support phone number
            String phone = supportInfo.getPhone();
            if (phone != null && phone.length() > 0) {
                phoneLayoutId = findId("phone_support_layout");
                int phoneId = findId("phone_support");

                showLink(phoneLayoutId, phoneId, phone);
            }

            // populate the help url link
            String help = supportInfo.getHelp();
            if (help != null && help.length() > 0) {
                helpLayoutId = findId("help_layout");

                if (isValidUrl(help)) {
                    int helpUrlId = findId("help_url");

                    showLink(helpLayoutId, helpUrlId, help);
                } else {
                    findViewById(helpLayoutId).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Function to check if the url of the link is valid or not
     *
     * @param url the url to check
     * @return True if the url is valid and False otherwise.
     */
    private boolean isValidUrl(String url) {
        boolean isValid = false;
        try {
            new URL(url);

            isValid = true;
        } catch (Exception e) {
        }

        return isValid;
    }

    /**
     * Function to set the app version to the dialog
     *
     * @param version the app version string to show
     */
    private void setVersionText(String version) {
        // A null version leaves the text view empty.
        TextView versionTextView = (TextView) findViewById(AppStorage.getResourceId(resources, "version", "id", AppStorage.getPackageName(context)));
        if (versionTextView != null) {
            versionTextView.setText(version);
        }
    }

    /**
     * Shows information about an item without applying any effects to it
     *
     * @param layoutId  The ID of the layout containing the item
     * @param textViewId The ID of the TextView where the text is shown
     * @param text The text to be populated
     */
    private void showText(int layoutId, int textViewId, String text) {
        // Callers must check the ids first, because the layout lookup here has no zero check. The
        // layout becomes visible only for non-empty text.
        TextView textView = (TextView) findViewById(textViewId);
        if (textView != null && text != null && text.length() > 0) {
            textView.setText(text);
            findViewById(layoutId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Function to show link on the dialog
     *
     * @param layoutId   The ID of the layout containing the link
     * @param textViewId The ID of the TextView where the link is shown
     * @param text       The text to be populated
     */
    private void showLink(int layoutId, int textViewId, String text) {
        // A zero id leaves the section untouched and without a click listener.
        if (layoutId != 0 && textViewId != 0) {
            TextView textView = (TextView) findViewById(textViewId);
            if (textView != null && text != null && text.length() > 0) {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new UnderlineSpan(), 0, text.length(), 0);

                textView.setText(spannableString);

                findViewById(layoutId).setVisibility(View.VISIBLE);
                // The listener goes on the layout rather than the text view, which is why onClick
                // compares layout ids.
                findViewById(layoutId).setOnClickListener(this);
            }
        }
    }

    /**
     * Send an email to the required address given in the parameters
     *
     * @param sendTo          The email address of the receiver
     * @param emailSubjectIdx The string index of the subject
     */
    private void sendEmail(String sendTo, int emailSubjectIdx) {
        // Does nothing without a handler or a non-empty address.
        if (actionHandler != null && sendTo != null && sendTo.length() > 0) {
            final String packageName = AppStorage.getPackageName(context);

            int appVersionStringId = AppStorage.getResourceId(resources, "SDE_VERSION1", "string", packageName);
            int senderStringId = AppStorage.getResourceId(resources, "SDE_SEND_EMAIL1", "string", packageName);

            // Retrieving the app version
            String appVersion = getAppVersion(context);
            // Body text is the SDE_VERSION1 string, a space and the version name. The version name
            // prints as "null" when the lookup failed.
            String version = String.format("%s %s", context.getString(appVersionStringId), appVersion);

            String sendToAddrs[] = {sendTo, ""};

            FPIntent emailIntent = new FPIntent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            // EXTRA_EMAIL expects a String array of addresses.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, sendToAddrs);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(emailSubjectIdx));
            emailIntent.putExtra(Intent.EXTRA_TEXT, version);

            Intent chooseIntent = FPIntent.a(emailIntent, context.getString(senderStringId));

            actionHandler.onIntentResult(chooseIntent);
        }
    }

    /**
     * Function to open the url from the link in the ActionHandler
     *
     * @param url the URL of the link to be opened
     */
    private void openUrl(String url) {
        // A null URL is ignored. Exceptions from building or handing over the intent are logged,
        // not rethrown.
        if (actionHandler != null && url != null) {
            try {
                FPIntent intent = new FPIntent(Intent.ACTION_VIEW, Uri.parse(url));
                actionHandler.onIntentResult(intent);
            } catch (Exception e) {
                com.valmelix.logger.Logger.printStackTrace(e);
            }
        }
    }

    /**
     * Opens the default dial screen with the phone number to be dialled,
     * if the call permission has been granted.
     * @param phone
     * The phone number to be dialled
     */
    private void dialPhone(String phone) {
        // Surrounding spaces are trimmed, so " 555 " becomes "tel:555". Without CALL_PHONE
        // granted, nothing is sent.
        String dial = "tel:" + phone.trim();
        int ret = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE);
        if(ret == PackageManager.PERMISSION_GRANTED){
            FPIntent callIntent = new FPIntent(Intent.ACTION_DIAL, Uri.parse(dial));

            if (actionHandler != null) {
                actionHandler.onIntentResult(callIntent);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // supportInfo is non-null here, because only populateViews adds click listeners and it
        // runs only after supportInfo is set.
        if (view.getId() == supportLayoutId) {
            sendEmail(supportInfo.getEmail(), AppStorage.getResourceId(resources, "SDE_ANDROID_APPLICATION_SUPPORT", "string", AppStorage.getPackageName(context)));
        }
        else if (view.getId() == feedbackLayoutId) {
            sendEmail(supportInfo.getFeedback(), AppStorage.getResourceId(resources, "SDE_ANDROID_APPLICATION_FEEDBACK", "string", AppStorage.getPackageName(context)));
        }
        else if (view.getId() == phoneLayoutId) {
            int ret = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE);
            // If Permission for Phone call is not granted
            if (ret != PackageManager.PERMISSION_GRANTED) {
                // Asks for the permission with request code 1 and does not dial on this click. The
                // user has to tap again once it is granted.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.CALL_PHONE},
                        1);
            }
            else {
                dialPhone(supportInfo.getPhone());
            }
        }
        else if (view.getId() == faqLayoutId) {
            openUrl(supportInfo.getFaq());
        }
        else if (view.getId() == contactLayoutId) {
            openUrl(supportInfo.getContact());
        }
        else if (view.getId() == helpLayoutId) {
            openUrl(supportInfo.getHelp());
        }
    }
}
