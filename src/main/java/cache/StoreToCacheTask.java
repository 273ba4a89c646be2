package cache;

import android.os.AsyncTask;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.cymelia.mobileprint.DataCallback;
import com.cymelia.mobileprint.ResultCallback;

import java.util.concurrent.Callable;

/**
 * Async task for calling top level call that will happen in the background.
 */
public class StoreToCacheTask<T> extends AsyncTask<ConnectionSource, Void, T>{
    private static final String TAG = FPReflect.getSimpleName(StoreToCacheTask.class);
    /**
     * Only one of the two callbacks is set, depending on which constructor was used.
     */
    private ResultCallback call;
    private DataCallback<T> callback;
    private Callable<T> callable;

    /**
     * Constructor for providing a listener that is notified when the task finishes
     * @param call listener notified on finish
     * @param cc the work to run in a transaction
     */
    public StoreToCacheTask(ResultCallback call, Callable<T> cc){
        this.callable = cc;
        this.call = call;
    }

    public StoreToCacheTask(Callable<T> cc, DataCallback<T> callback){
        this.callable = cc;
        this.callback = callback;
    }

    @Override
    protected T doInBackground(ConnectionSource... params) {
        T callableResult = null;
        // The connection source comes from execute(); without one the callable is not run and null
        // is delivered.
        if (params != null && params.length > 0 && params[0] != null) {
            try {
                // Runs the callable in one transaction, so a thrown exception rolls back all its
                // writes. Callables that catch their own errors commit whatever they stored.
                callableResult = TransactionManager.callInTransaction(params[0], callable);
            } catch (Exception e) {
                Logger.e(TAG, "Error: ", e);
            }
        } else {
            Logger.e(TAG, "Error: ConnectionSource is null");
        }
        return callableResult;
    }

    @Override
    protected void onPostExecute(T result) {
        // The data callback takes priority; it receives the result even when that is null.
        if(callback!=null){
            callback.onCallback(result);
        } else if(call != null) {
            call.onTaskFinish();
        }
    }
}
