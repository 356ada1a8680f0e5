// Stand-in for the Knox attestation service's AIDL interface (bound by action BIND_KNOX_ATTESTATION_SERVICE).
package com.sec.enterprise.knox.attestation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAttestation extends IInterface {
    String DESCRIPTOR = "com.sec.enterprise.knox.attestation.IAttestation";

    /**
     * Starts attestation of the nonce; the result comes as the KNOX_ATTESTATION_RESULT broadcast.
     */
    void startAttestation(String nonce) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one never calls attachInterface or overrides onTransact,
     * so a local subclass gets wrapped in the proxy and its startAttestation is never reached.
     */
    abstract class Stub extends Binder implements IAttestation {
        static final int TRANSACTION_startAttestation = IBinder.FIRST_CALL_TRANSACTION;

        public static IAttestation asInterface(final IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAttestation) return (IAttestation) local;
            return new IAttestation() {
                public void startAttestation(String nonce) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(nonce);
                        binder.transact(TRANSACTION_startAttestation, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
