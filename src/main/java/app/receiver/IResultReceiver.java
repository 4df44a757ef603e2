/*
 * Declares a binder interface for returning a result, with a Stub that receives incoming
 * transactions and a Proxy that wraps a binder from another process. The Stub registers itself
 * under DESCRIPTOR when constructed, so a same-process lookup finds the object itself. onTransact
 * answers descriptor queries and decodes receive calls as an int result code followed by an
 * optional Bundle, then hands them to send. The Proxy only exposes its remote binder.
 */
package app.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which a result is returned to the caller.
 */
public interface IResultReceiver extends IInterface {

    abstract class Stub extends Binder implements IResultReceiver {
        /**
         * Both sides must use the same token: enforceInterface checks it, and ResultParcel looks
         * the binder up by this same literal.
         */
        private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";
        /**
         * FIRST_CALL_TRANSACTION is the lowest code Binder leaves to user-defined calls, so
         * receive is the first and only one here.
         */
        static final int TRANSACTION_receive = IBinder.FIRST_CALL_TRANSACTION + 0;
        public static final int DEFAULT_VALUE;

        static {
            DEFAULT_VALUE = 0;
        }

        public Stub() {
            // Attaching lets queryLocalInterface(DESCRIPTOR) return this object in the same
            // process, so callers skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static class Proxy implements IResultReceiver {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code){
                // Binder's interface query; replying with DESCRIPTOR lets a caller identify the
                // interface.
                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_receive:{
                    // Throws SecurityException if the token the caller wrote differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    final int resultCode = data.readInt();
                    Bundle resultData;
                    // A zero int marks a null Bundle; for example, the stream [5, 0] yields
                    // resultCode 5 and resultData null.
                    if (0 != data.readInt()) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }
                    // the only implementation is ResultParcel.LocalReceiver
                    ((ResultParcel.LocalReceiver) this).send(resultCode, resultData);
                    return true;
                }
            }
            // Other codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
