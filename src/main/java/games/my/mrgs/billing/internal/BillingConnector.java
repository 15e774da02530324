/*
 * Defines a binder interface for a billing service with five calls: start a payment, register a
 * callback, get status, get items and get purchases. Stub is the receiving side. It unpacks each
 * incoming transaction code into a call on its own abstract methods and writes the result into the
 * reply. Proxy is the sending side. For each method it writes the interface token and the
 * arguments into a parcel, runs a blocking transact and reads back the exception header and the
 * result. Both sides must agree on the descriptor, the transaction codes and the order of each
 * argument, and ParcelHelper gives both the same 0/1 marker format for nullable Bundles.
 */
package games.my.mrgs.billing.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface BillingConnector extends IInterface {
    /**
     * Interface token. Every Proxy call writes it first, and onTransact checks it through
     * enforceInterface, which throws a SecurityException on a mismatch. Both ends must use the
     * identical string.
     */
    String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

    /**
     * Passes the callback's binder and a nullable Bundle to the service. The boolean comes back as
     * an int in the reply.
     */
    boolean startPayment(final IAPServiceCallback callback, final Bundle bundle) throws RemoteException;

    boolean registerCallback(final IAPServiceCallback callback) throws RemoteException;

    /**
     * Sends a single int and returns the service's Bundle, which may be null when the reply marker
     * is 0.
     */
    Bundle getStatus(final int billingVersion) throws RemoteException;

    /**
     * Arguments go over the wire in this order: version, query, startDate, begin, end, callback.
     * Stub reads them in the same order.
     */
    Bundle getItems(final int version, final String query, final String startDate, final int begin, final int end, final String callback) throws RemoteException;

    /**
     * Unlike getItems there is no leading int version; apiVersion is sent last as a string.
     */
    Bundle getPurchases(final String query, final String startDate, final int begin, final int end, final String callback, final String apiVersion) throws RemoteException;

    /**
     * No-op implementation. Every call returns false or null without any IPC. asBinder returns
     * null, so this object cannot be handed across a binder.
     */
    class DefaultConnector implements BillingConnector {
        @Override
        public boolean startPayment(final IAPServiceCallback callback, final Bundle bundle) throws RemoteException {
            return false;
        }

        @Override
        public boolean registerCallback(final IAPServiceCallback callback) throws RemoteException {
            return false;
        }

        @Override
        public Bundle getStatus(final int billingVersion) throws RemoteException {
            return null;
        }

        @Override
        public Bundle getItems(final int version, final String query, final String startDate, final int begin, final int end, final String callback) throws RemoteException {
            return null;
        }

        @Override
        public Bundle getPurchases(final String query, final String startDate, final int begin, final int end, final String callback, final String apiVersion) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }


    abstract class Stub extends Binder implements BillingConnector {
        /**
         * Codes start at 1, the first user transaction code. Both processes must use the same
         * numbering, and renumbering or reordering these would send calls to the wrong method in
         * the peer.
         */
        static final int TRANSACTION_startPayment = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_getStatus = 3;
        static final int TRANSACTION_getItems = 4;
        static final int TRANSACTION_getPurchases = 5;

        public Stub() {
            // Registers this object as the local interface for DESCRIPTOR, so queryLocalInterface
            // in asInterface finds it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /// Cast an IBinder object into a BillingConnector interface, generating a proxy if needed.
        public static BillingConnector asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the local object is returned as is, with no parceling. For
            // another process a Proxy wraps the binder.
            final IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof BillingConnector) {
                return (BillingConnector) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 are the user transaction range, and their data starts with
            // the interface token. enforceInterface checks the token and moves the read position
            // past it before any argument is read. System codes such as INTERFACE_TRANSACTION lie
            // outside this range and carry no token.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Answers the framework's descriptor query with the interface name.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // In each case the reads must mirror the write order in the matching Proxy method.
            switch (code) {
                case TRANSACTION_startPayment: {
                    // A null binder in the parcel becomes a null callback here, because
                    // asInterface maps null to null.
                    final IAPServiceCallback callback = IAPServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // Reads the 0/1 marker first and builds a Bundle only when the marker is
                    // non-zero, mirroring writeNullableParcelable in Proxy.startPayment.
                    final Bundle query = ParcelHelper.readNullableParcelable(data, Bundle.CREATOR);
                    final boolean result = this.startPayment(callback, query);
                    // The exception header goes before the result because Proxy calls
                    // readException() before it reads anything else.
                    reply.writeNoException();
                    // A boolean travels as an int. Proxy treats any non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    final IAPServiceCallback callback = IAPServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = this.registerCallback(callback);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getStatus: {
                    // getStatus carries one int after the token.
                    final int billingVersion = data.readInt();
                    final Bundle result = this.getStatus(billingVersion);
                    reply.writeNoException();
                    // Flag 1 is the Parcelable return-value flag, telling the Bundle it is being
                    // written as a call's result. A null result is written as a lone 0 marker.
                    ParcelHelper.writeNullableParcelable(reply, result, 1);
                    return true;
                }
                case TRANSACTION_getItems: {
                    final int version = data.readInt();
                    final String query = data.readString();
                    final String startDate = data.readString();
                    final int begin = data.readInt();
                    final int end = data.readInt();
                    final String callback = data.readString();
                    final Bundle result = this.getItems(version, query, startDate, begin, end, callback);
                    reply.writeNoException();
                    ParcelHelper.writeNullableParcelable(reply, result, 1);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    // There is no version int here, unlike getItems, so reading one would shift
                    // every later field.
                    final String query = data.readString();
                    final String startDate = data.readString();
                    final int begin = data.readInt();
                    final int end = data.readInt();
                    final String callback = data.readString();
                    final String apiVersion = data.readString();
                    final Bundle result = this.getPurchases(query, startDate, begin, end, callback, apiVersion);
                    reply.writeNoException();
                    ParcelHelper.writeNullableParcelable(reply, result, 1);
                    return true;
                }
                default: {
                    // Codes that are not handled above go to Binder.onTransact, which handles the
                    // remaining system codes and returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the binder, so passing it to another process exposes these
            // onTransact handlers.
            return this;
        }

        /**
         * Client-side wrapper around a remote binder. Each method obtains a data and a reply
         * parcel, writes the token and the arguments, calls transact with flags 0 so the call
         * blocks until the reply arrives, calls readException, then reads the result. Both parcels
         * are recycled in finally, so they are returned to the pool even if transact or
         * readException throws.
         */
        private static class Proxy implements BillingConnector {
            private IBinder remote;

            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean startPayment(final IAPServiceCallback callback, final Bundle bundle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the callback's binder, or null when callback is null. Stub turns it
                    // back into an IAPServiceCallback with asInterface.
                    data.writeStrongInterface( callback);
                    // Flag 0 marks the Bundle as an argument rather than a return value.
                    ParcelHelper.writeNullableParcelable(data, bundle, 0);
                    remote.transact(TRANSACTION_startPayment, data, reply, 0);
                    // Rethrows any exception recorded in the reply header, so the result is only
                    // read after a successful remote call.
                    reply.readException();
                    // For example, a reply int of 1 gives true and 0 gives false; any other
                    // non-zero value also counts as true.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean registerCallback(final IAPServiceCallback callback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public Bundle getStatus(final int billingVersion) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                Bundle result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(billingVersion);
                    remote.transact(TRANSACTION_getStatus, data, reply, 0);
                    reply.readException();
                    // Returns null when the service replied with a 0 marker, for example when its
                    // getStatus returned null.
                    result = ParcelHelper.readNullableParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public Bundle getItems(final int version, final String query, final String startDate, final int begin, final int end, final String callback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                Bundle result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(version);
                    data.writeString(query);
                    data.writeString(startDate);
                    data.writeInt(begin);
                    data.writeInt(end);
                    data.writeString(callback);
                    remote.transact(TRANSACTION_getItems, data, reply, 0);
                    reply.readException();
                    result = ParcelHelper.readNullableParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public Bundle getPurchases(final String query, final String startDate, final int begin, final int end, final String callback, final String apiVersion) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                Bundle result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(query);
                    data.writeString(startDate);
                    data.writeInt(begin);
                    data.writeInt(end);
                    data.writeString(callback);
                    data.writeString(apiVersion);
                    remote.transact(TRANSACTION_getPurchases, data, reply, 0);
                    reply.readException();
                    result = ParcelHelper.readNullableParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /**
     * Nullable parcelable format: an int 0 for null, or an int 1 followed by the object.
     * IAPServiceCallback uses the same scheme.
     */
    class ParcelHelper {
        /**
         * Reads the int marker, and for any non-zero value hands the rest of the parcel to the
         * creator. For example, the sequence 1 followed by Bundle data yields a Bundle, while a
         * lone 0 yields null and consumes only that int.
         */
        private static <T> T readNullableParcelable(Parcel p, final Parcelable.Creator<T> c) {
            final T r;
            if (p.readInt() != 0) {
                r = c.createFromParcel(p);
            } else {
                r = null;
            }
            return r;
        }

        /**
         * The flag f is forwarded unchanged to writeToParcel. Callers pass 0 for arguments and 1
         * for return values.
         */
        private static <T extends Parcelable> void writeNullableParcelable(final Parcel p, final T v, final int f) {
            if (v != null) {
                p.writeInt(1);
                v.writeToParcel(p, f);
            } else {
                p.writeInt(0);
            }
        }
    }
}
