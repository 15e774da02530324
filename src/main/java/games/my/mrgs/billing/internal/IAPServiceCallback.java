/*
 * Defines a single-method binder callback that delivers a nullable Bundle result. Stub receives
 * the transaction and calls onResult, and Proxy sends it as a one-way call that does not wait for
 * or read a reply. Nullable Bundles use the same 0/1 marker format as the connector interface.
 */
package games.my.mrgs.billing.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAPServiceCallback extends IInterface {
    String DESCRIPTOR = "com.sec.android.iap.IAPServiceCallback";

    void onResult(final Bundle bundle) throws RemoteException;

    /**
     * No-op callback. onResult ignores the Bundle, and asBinder returns null, so this object
     * cannot be sent across a binder.
     */
    class DefaultCallback implements IAPServiceCallback {
        @Override
        public void onResult(final Bundle bundle) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IAPServiceCallback {
        /**
         * The only call code. Both sides must use 1 for onResult.
         */
        static final int TRANSACTION_onResult = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface returns it directly within the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        ///Cast an IBinder object into an IAPServiceCallback interface, generating a proxy if needed.
        public static IAPServiceCallback asInterface(final IBinder obj) {
            // Null gives null. A local implementation is returned directly; otherwise a Proxy
            // wraps the binder.
            if (obj == null) {
                return null;
            }
            final IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IAPServiceCallback) {
                return (IAPServiceCallback) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User codes carry the interface token first; enforceInterface checks it and skips
            // past it before the Bundle is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onResult) {
                // Nothing is written to reply, because the Proxy sends this call one-way and never
                // reads a reply.
                final Bundle bundle = ParcelHelper.readNullableParcelable(data, Bundle.CREATOR);
                this.onResult(bundle);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IAPServiceCallback {
            private IBinder remote;

            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(final Bundle bundle) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeNullableParcelable(obtain, bundle, 0);
                    // FLAG_ONEWAY makes transact return without waiting for onResult to run. For
                    // that reason the reply parcel is null, only one parcel is obtained, and
                    // exceptions thrown by the receiver do not reach this caller.
                    this.remote.transact(TRANSACTION_onResult, obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    class ParcelHelper {
        /**
         * A non-zero marker means a Bundle follows and 0 means null; this matches the reader in
         * BillingConnector.
         */
        private static <T> T readNullableParcelable(Parcel in, final Parcelable.Creator<T> c) {
            final T r;
            if (in.readInt() != 0) {
                r = c.createFromParcel(in);
            } else {
                r = null;
            }
            return r;
        }

        private static <T extends Parcelable> void writeNullableParcelable(final Parcel p, final T v, final int f) {
            if (v != null) {
                p.writeInt(1);
                v.writeToParcel(p, f);
            }
            else {
                p.writeInt(0);
            }
        }
    }
}
