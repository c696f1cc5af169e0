package com.mypidion.custommanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the handheld's custom service interface, reached through
 *  ServiceManager.getService("customservice"), with the members the driver calls.
 */
public interface ICustomService extends IInterface {
    void setBBProperty(String key, String value) throws RemoteException;

    String getBBProperty(String key) throws RemoteException;

    abstract class Stub extends Binder implements ICustomService {
        private static final String DESCRIPTOR = "com.mypidion.custommanager.ICustomService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind binder, or null where the binder is null or is not this service. */
        public static ICustomService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where an AIDL-generated asInterface
            // returns a Proxy forwarding the calls.
            return local instanceof ICustomService ? (ICustomService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
