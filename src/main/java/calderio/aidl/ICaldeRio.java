/*
 * Declares a Binder interface for sending requests and byte payloads to a remote service and for
 * registering report callbacks. A client-side proxy turns each call into a Parcel transaction.
 * asInterface turns an IBinder into an ICaldeRio: it returns the local object when it lives in the
 * same process, or a Proxy that forwards calls otherwise. Each proxy call writes the interface
 * token and its arguments, then makes a synchronous transact with a fixed code. It rethrows any
 * exception the service reported before reading the reply.
 */
package calderio.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICaldeRio extends IInterface {

    /**
     * Sends a request plus raw bytes and returns the service's byte reply; the proxy sends it as
     * transaction code 1.
     */
    byte[] exchange(CaldeRioRequest request, byte[] in) throws RemoteException;

    /**
     * Asks the service whether it accepts the request; the proxy uses code 2 and reads the answer
     * as an int.
     */
    boolean isAccepted(CaldeRioRequest request) throws RemoteException;

    void registerListener(IRemoteReportListener listener) throws RemoteException;

    void unregisterListener(IRemoteReportListener listener) throws RemoteException;


    abstract class Stub extends Binder implements ICaldeRio {

        /**
         * A null binder gives null, so callers must check the result before use.
         */
        public static ICaldeRio asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when this binder had the descriptor attached in this process, which
            // lets calls skip marshalling entirely.
            android.os.IInterface iin = obj.queryLocalInterface("com.paxsz.calderio.aidl.ICaldeRio");
            if (((iin != null) && (iin instanceof ICaldeRio))) {
                return ((ICaldeRio) iin);
            }
            return new ICaldeRio.Stub.Proxy(obj);
        }

        /**
         * Holds only the remote binder. Each method obtains two fresh parcels and recycles both in
         * finally, even when transact or readException throws.
         */
        private static class Proxy implements ICaldeRio {

            private IBinder binder;

            Proxy(android.os.IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public byte[] exchange(CaldeRioRequest request, byte[] in) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel result = android.os.Parcel.obtain();
                byte[] ret;
                try {
                    // The token goes first so the receiving side can reject a transaction meant
                    // for another interface.
                    data.writeInterfaceToken("com.paxsz.calderio.aidl.ICaldeRio");
                    // The leading int flag lets the receiver tell a null request (0) from a
                    // present one (1) before it reads any fields.
                    if ((request != null)) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeByteArray(in);
                    binder.transact(1, data, result, 0);
                    // Rethrows an exception that the remote side wrote into the reply, before any
                    // result is read.
                    result.readException();
                    ret = result.createByteArray();
                } finally {
                    result.recycle();
                    data.recycle();
                }
                return ret;
            }

            @Override
            public boolean isAccepted(CaldeRioRequest request) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel result = android.os.Parcel.obtain();
                boolean ret;
                try {
                    data.writeInterfaceToken("com.paxsz.calderio.aidl.ICaldeRio");
                    if ((request != null)) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    binder.transact(2, data, result, 0);
                    result.readException();
                    // Any non-zero int counts as true, for example 1 becomes true and 0 becomes
                    // false.
                    ret = (0 != result.readInt());
                } finally {
                    result.recycle();
                    data.recycle();
                }
                return ret;
            }

            @Override
            public void registerListener(IRemoteReportListener listener) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel result = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.paxsz.calderio.aidl.ICaldeRio");
                    // A null listener is sent as a null binder, not as an error.
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // Register uses code 4 and unregister uses code 3, so the service's dispatch
                    // must map the same numbers.
                    binder.transact(4, data, result, 0);
                    result.readException();
                } finally {
                    result.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterListener(IRemoteReportListener listener) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel result = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.paxsz.calderio.aidl.ICaldeRio");
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    binder.transact(3, data, result, 0);
                    result.readException();
                } finally {
                    result.recycle();
                    data.recycle();
                }
            }
        }
    }
}
