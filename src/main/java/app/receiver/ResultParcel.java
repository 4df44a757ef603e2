/*
 * Carries a result receiver binder inside a Parcel. Writing creates a LocalReceiver under the
 * object's lock if none is set, then writes its binder. Reading resolves the binder to the local
 * Stub in the same process, or wraps it in a Proxy otherwise. Incoming receive calls reach
 * LocalReceiver.send, which calls deliverResult on the enclosing instance.
 */
package app.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultParcel implements Parcelable {

    /**
     * Parcelable requires a static CREATOR; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<ResultParcel> CREATOR = new Creator() {
        @Override
        public ResultParcel createFromParcel(Parcel in) {
            return new ResultParcel(in);
        }

        @Override
        public ResultParcel[] newArray(int size) {
            return new ResultParcel[size];
        }
    };
    /**
     * Null until set by the Parcel constructor or by the first writeToParcel.
     */
    public IResultReceiver receiver;

    public ResultParcel(Parcel in) {
        // Null when a null binder was written, which leaves receiver null.
        IBinder binder = in.readStrongBinder();
        int stubInit = IResultReceiver.Stub.DEFAULT_VALUE;
        IResultReceiver result;
        if (binder == null) {
            result = null;
        } else {
            // In the same process this returns the Stub attached in its constructor, so calls skip
            // Binder transactions.
            IInterface local = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            result = local != null && local instanceof IResultReceiver
                    ? (IResultReceiver) local : new IResultReceiver.Stub.Proxy(binder);
        }
        receiver = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The lock makes concurrent writes share one LocalReceiver rather than each creating one.
        synchronized (this) {
            if (receiver == null) {
                receiver = new LocalReceiver();
            }

            out.writeStrongBinder(receiver.asBinder());
        }
    }

    public void deliverResult(int resultCode, Bundle resultData){

    }

    /**
     * Inner class so send can reach the enclosing ResultParcel; onTransact casts the Stub to this
     * type.
     */
    public class LocalReceiver extends IResultReceiver.Stub {
        void send(int resultCode, Bundle resultData) {
            ResultParcel.this.deliverResult(resultCode, resultData);
        }
    }
}
