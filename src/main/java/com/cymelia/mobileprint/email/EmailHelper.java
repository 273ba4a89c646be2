package com.cymelia.mobileprint.email;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.chilkatsoft.CkEmail;
import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.mobileprint.AttachmentTask;
import com.cymelia.mobileprint.AttachmentTaskCallback;
import com.cymelia.mobileprint.EmailListListener;
import com.cymelia.mobileprint.PrintJobActivity;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.EmailManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Convenience for email functionality.
 */
public class EmailHelper {
    
    private Context context = null;
    
    /**
     * Standard constructor
     * @param context Android Context
     */
    public EmailHelper(Context context) {
        this.context = context;
    }

    /**
     * Run the email task of the manager for a message of the account.
     * @param emailManager manager
     * @param account account
     * @param messageId messageId
     * @param now date passed to the task
     * @param hasAttachments whether the message has attachments
     * @param listener listener to notify when done
     */
    public void sendEmail(EmailManager emailManager, EmailAccount account, String messageId, Date now, boolean hasAttachments, EmailListListener listener) {
        // SendEmailTask is an inner class of EmailManager, so it is created through this manager
        // instance.
        emailManager.new SendEmailTask(account, messageId, now, hasAttachments, listener).execute();
    }

    /**
     * Saves the email as an .eml file in the attachment directory, named after its subject.
     * Returns the saved path, or null if saving fails.
     */
    public static String saveEml(CkEmail email, Context context) {
        // the file is named after at most the first 15 characters of the subject
        int subjectLength = (email.subject().length() <= 15) ? email.subject().length() : 15;
        // Example: the subject "Quarterly report draft" gives "Quarterly repor.eml", and
        // Uri.encode turns the space into %20. Subjects sharing their first 15 characters get the
        // same file name.
        String emlName  = email.subject().substring(0, subjectLength) + ".eml";
        String emlUri   = String.format("%s/%s", AppServices.getAttachmentDirectory(context), Uri.encode(emlName));
        if (email.SaveEml(emlUri)) {
            return emlUri;
        }
        return null;
    }

    /**
     * Create an Intent to invoke the PrintJob routine
     * @param pathname pathname to use as a starting point
     * @return an Intent to invoke the PrintJob routine
     */
    public Intent createPrintIntent(String pathname) {
        return createPrintIntent(pathname, null);
    }
    
    /**
     * Create an Intent to invoke the PrintJob routine
     * @param pathname pathname to use as a starting point
     * @param name name to use for display purposes
     * @return an Intent to invoke the PrintJob routine
     */
    public Intent createPrintIntent(String pathname, String name) {
        Intent intent = new FPIntent(context, PrintJobActivity.class);
        PathWrapper file = new PathWrapper(pathname);
        // PrintJobActivity reads these extra keys, so they must match the keys it reads.
        intent.putExtra("_new_job", file.getAbsolutePath());
        if (name != null) {
            intent.putExtra("_new_job_name", name);
        } else {    
            intent.putExtra("_new_job_name", file.getName());
        }
        intent.putExtra("_new_job_size", file.length());
        return intent;
    }

    /**
     * Create an Intent to invoke the PrintJob routine
     * @param pathnames list of pathnames to use as jobs
     * @param name name to display
     * @return an Intent to invoke the PrintJob routine
     */
    public Intent createMultipartPrintIntent(ArrayList<String> pathnames, String name) {
        Intent intent = new FPIntent(context, PrintJobActivity.class);
        intent.putExtra("_new_job_name", name);
        // An ArrayList is put as a Serializable extra, so the receiver must read it with
        // getSerializableExtra. Multipart jobs carry no size extra.
        intent.putExtra("_new_multipart_job", pathnames);
        return intent;
    }

    /**
     * Download the selected attachments of a copy of the email
     * @param email email
     * @param positions positions of the attachments to download
     * @param callback callback to notify when done
     */
    @SuppressLint("DefaultLocale")
    public void downloadAttachments(CkEmail email, List<Integer> positions, AttachmentTaskCallback callback) {
        
        // Works on a clone, so the task never touches the caller's email object.
        CkEmail newEmail = email.Clone();
        // Each download goes into its own subdirectory of the attachment directory, named by
        // generateFilename.
        String dirname  = newEmail.generateFilename();
        String dirUri   = String.format("%s/%s", AppServices.getAttachmentDirectory(context), dirname);

        AttachmentTask task = new AttachmentTask(newEmail, positions, dirUri, callback, context);
        task.execute();
    }
    
    /**
     * The new account gets an empty server info, so getEmailServerInfo does not return null for
     * it.
     */
    public static EmailAccount newAccount(String ownerId) {
        EmailAccount account = new EmailAccount(ownerId);
        account.setEmailServerInfo(new EmailServerInfo());
        return account;
    }
}
