/*
 * Defines a callback that receives report bytes and returns bytes in reply. Its Stub base class
 * unpacks incoming Binder transactions and hands each one to onReport.
 */
package calderio.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteReportListener extends IInterface {

    byte[] onReport(byte[] in);

    abstract class Stub extends Binder implements IRemoteReportListener {

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface return this object in the same
            // process, so local callers bypass Binder.
            this.attachInterface(this, "com.paxsz.calderio.aidl.IRemoteReportListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.paxsz.calderio.aidl.IRemoteReportListener");
                    return true;
                }
                case 1: {
                    // Rejects a transaction whose interface token does not match, before any
                    // argument is read.
                    data.enforceInterface("com.paxsz.calderio.aidl.IRemoteReportListener");
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    byte[] _result = onReport(_arg0);
                    // The no-exception marker must come before the result, because the caller
                    // reads the exception status first.
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
