/*
 * Defines a Binder callback interface through which the engine reports activation, USB and
 * Bluetooth state changes and resolver changes across processes. Stub is the receiving side: it
 * attaches itself under DESCRIPTOR, and onTransact maps each transaction code to the matching
 * method after checking the interface token. Proxy is the sending side: each call writes the token
 * and one argument into a Parcel and sends it as a one-way transaction, so callers do not wait for
 * the receiver and no reply is written.
 */
package com.misavo.bellator.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each callback carries a single int state or a resolver string; the meaning of the int values is
 * not defined here.
 */
public interface IEngineListener extends IInterface{

    public void onActivationChange(int state) throws RemoteException;

    public void onUSBEvent(int state) throws RemoteException;

    public void onBluetoothEvent(int state) throws RemoteException;

    public void onResolverChange(String resolver) throws RemoteException;

    /**
     * Subclasses implement the four callbacks, and Binder calls arrive through onTransact.
     */
    abstract class Stub extends Binder implements IEngineListener {

        /**
         * The same string is written as the token by Proxy, checked by enforceInterface in
         * onTransact and used for the local lookup, so all three must agree.
         */
        private static final String DESCRIPTOR = "com.misavo.bellator.engine.IEngineListener";
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.misavo.bellator.engine.IEngineListener interface,
         * generating a proxy if needed.
         */
        public static IEngineListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A Binder in the same process returns this object itself, so calls go straight to it
            // without being marshalled.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IEngineListener))) {
                return ((IEngineListener) iin);
            }
            // For a remote Binder a new Proxy is returned on each call.
            return new Stub.Proxy(obj);
        }
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query that Binder uses to identify the
                    // interface.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onActivationChange: {
                    // Rejects a Parcel whose token does not match DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onActivationChange(_arg0);
                    // No reply is written because Proxy sends every call with FLAG_ONEWAY and a
                    // null reply Parcel.
                    return true;
                }
                case TRANSACTION_onUSBEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onUSBEvent(_arg0);
                    return true;
                }
                case TRANSACTION_onBluetoothEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onBluetoothEvent(_arg0);
                    return true;
                }
                case TRANSACTION_onResolverChange: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onResolverChange(_arg0);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * Proxy and Stub share these codes, so renumbering one changes both ends of the protocol.
         */
        static final int TRANSACTION_onActivationChange = 1;
        static final int TRANSACTION_onUSBEvent = 2;
        static final int TRANSACTION_onBluetoothEvent = 3;
        static final int TRANSACTION_onResolverChange = 4;

        /**
         * Sends each listener call to a remote Binder as a one-way transaction.
         */
        private static class Proxy implements IEngineListener {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            public void onActivationChange(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token has to come first because enforceInterface reads it before the
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // With FLAG_ONEWAY the call returns once the transaction is sent, without
                    // waiting for the remote method to finish.
                    mRemote.transact(Stub.TRANSACTION_onActivationChange, _data, null, FLAG_ONEWAY);
                } finally {
                    // The Parcel goes back to the pool even when transact throws.
                    _data.recycle();
                }
            }
            public void onUSBEvent(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_onUSBEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            public void onBluetoothEvent(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_onBluetoothEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            public void onResolverChange(String resolver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string may be null; readString on the Stub side reads it back as
                    // written.
                    _data.writeString(resolver);
                    mRemote.transact(Stub.TRANSACTION_onResolverChange, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
