/*
 * Wraps three REST calls in AsyncTasks on the thread pool. fetchPrinters and fetchPrinterQueue
 * adapt the task callbacks to a caller's listener, and submitPrintJob sends settings with no
 * listener at all. Each adapter reports onTaskFinish before it hands over the result or a
 * CallFailure built from the ServiceError.
 */
package com.cymelia.mobileprint.manager;

import android.os.AsyncTask;

import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.ServiceEndpoints;
import com.cymelia.mobileprint.PrintPreferences;
import com.cymelia.mobileprint.GetPrinterTask;
import com.cymelia.mobileprint.LoadPreferencesTask;
import com.cymelia.mobileprint.GetUserPreferencesTask;
import com.cymelia.mobileprint.TaskType;
import com.cymelia.mobileprint.ItemListener;
import com.cymelia.mobileprint.ConfigListener;
import com.cymelia.mobileprint.PrinterListener;
import com.cymelia.mobileprint.PreferencesListener;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.MimeTypeInfo;
import com.cymelia.mobileprint.PrinterInfo;
import com.cymelia.mobileprint.FlagSet;

import xerox.cloudprint.RestService;

public class PrinterManager extends RestServiceManager {
    
    public PrinterManager(RestService client) {
        super(client);
    }

    /**
     * Fetches the printer specifications
     * @param listener Printer Listener
     */
    public void fetchPrinters(final PrinterListener listener) {
        ItemListener taskListener = new ItemListener() {

            @Override
            public void onTaskStart(TaskType taskType) {
                listener.onTaskStart();
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                listener.onTaskFinish();
                listener.onCallFailed(new CallFailure(error));
            }

            @Override
            public void onItemRetrieved(ServiceEndpoints details) {
                // One ServiceEndpoints answer yields two callbacks from the same details:
                // onPrinterReceived first, then onMimeTypesReceived built from its features.
                listener.onTaskFinish();
                PrinterInfo printer = new PrinterInfo(details);
                listener.onPrinterReceived(printer);
                
                MimeTypeInfo mimeTypes = new MimeTypeInfo(details.getFeatures());
                listener.onMimeTypesReceived(mimeTypes);
            }
            
        };
        
        GetPrinterTask task = new GetPrinterTask(client, taskListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Fetches the printer's settings
     * @param listener Print Queue Listener
     */
    public void fetchPrinterQueue(final PreferencesListener listener) {
        ConfigListener taskListener = new ConfigListener() {

            @Override
            public void onTaskStart(TaskType taskType) {
                listener.onTaskStart();
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                listener.onTaskFinish();
                listener.onCallFailed(new CallFailure(error));
            }

            @Override
            public void onConfigReady(PrintPreferences printPreferences) {
                listener.onTaskFinish();
                // toJobResult returns null when the task delivers no preferences, so
                // onPreferencesReceived can receive null.
                listener.onPreferencesReceived(toJobResult(printPreferences));
            }
            
        };
        
        LoadPreferencesTask task = new LoadPreferencesTask(client, taskListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Protected so that subclasses can change how preferences map to a FlagSet; null in gives null
     * out.
     */
    protected FlagSet toJobResult(PrintPreferences printPreferences) {
        FlagSet flagSet = null;
        if (printPreferences != null) {
            flagSet = new FlagSet(printPreferences);
        }
        return flagSet;
    }
    
    /**
     * Sends the given settings to the service
     */
    public void submitPrintJob(FlagSet jobResult) {
        // The hidden flag becomes an int, 1 for true and 0 for false. jobResult must be non-null
        // because its getters are called directly.
        PrintPreferences printPreferences = new PrintPreferences(
                jobResult.isEnabled(), jobResult.isMultiple(), (jobResult.isHidden() ? 1 : 0));

        // The task is started but not returned, so the caller can neither cancel it nor learn
        // whether the send succeeded.
        new GetUserPreferencesTask(client, printPreferences).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
