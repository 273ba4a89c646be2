package com.valmelix.transformer.wrapper;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binders handed to the account manager for the app's authenticator service.
 */
public final class AccountBinders {

    private AccountBinders() {}

    /**
     * Stands for the authenticator binder while no key is there; once the service has bound, calls
     * go on to its binder.
     */
    public static class ProxyAccountBinder extends Binder {

        private final Context context;
        private final Intent intent;
        private Binder accountBinder;

        public ProxyAccountBinder(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        public synchronized void setAccountBinder(Binder binder) {
            accountBinder = binder;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Binder binder;
            synchronized (this) {
                binder = accountBinder;
            }
            return binder != null ? binder.transact(code, data, reply, flags) : super.onTransact(code, data, reply, flags);
        }
    }
}
