/*
 * Carries the engine's calls across a Binder: Proxy turns each method call into a transaction, and
 * Stub.onTransact unpacks it and calls the engine-side implementation. Both sides must agree on
 * the descriptor, the transaction numbers and the order of values in each parcel. Each
 * transaction's reply is a no-exception header followed by the boolean result written as an int.
 */
package com.misavo.bellator.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The engine's interface across a Binder: clients register a listener, ask for the current state
 * and change the engine's settings. Every call returns whether the engine accepted it.
 */
public interface IEngine extends IInterface {

    /**
     * Activate sends its plain checksum here.
     */
    public boolean activate(int code) throws RemoteException;

    public boolean register(IEngineListener listener) throws RemoteException;

    public boolean unregister(IEngineListener listener) throws RemoteException;

    public boolean sense() throws RemoteException;

    public boolean disable(int services) throws RemoteException;

    public boolean setResolver(String resolver) throws RemoteException;

    abstract class Stub extends Binder implements IEngine {

        private static final String DESCRIPTOR = "com.misavo.bellator.engine.IEngine";

        public Stub()
        {
            // Attaching the interface lets asInterface find this object locally in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.misavo.bellator.engine.IEngine interface, generating
         * a proxy if needed.
         */
        public static IEngine asInterface(IBinder obj) {
            // A null binder gives null, which callers such as Activate keep as having no engine.
            if ((obj == null)) {
                return null;
            }
            // In the same process the query finds the Stub, and calls go straight to it without
            // parcels; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IEngine))) {
                return ((IEngine) iin);
            }
            return new Stub.Proxy(obj);
        }
        /**
         * The Stub is its own binder.
         */
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                // Answers the framework's descriptor query, which carries no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_activate: {
                    // enforceInterface throws if the parcel's token is not this descriptor, so
                    // each case reads its arguments only after the token Proxy wrote.
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.activate(data.readInt());
                    break;
                }
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener's binder is turned back into an IEngineListener, local or
                    // proxied, before the engine sees it.
                    _result = this.register(IEngineListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_unregister: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.unregister(IEngineListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_sense: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.sense();
                    break;
                }
                case TRANSACTION_disable: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.disable(data.readInt());
                    break;
                }
                case TRANSACTION_setResolver: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.setResolver(data.readString());
                    break;
                }
                // Codes not listed here go to Binder, which handles its own and returns false for
                // the rest.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // The header must precede the result, matching readException then readInt in
            // Proxy.call.
            reply.writeNoException();
            reply.writeInt(_result ? 1 : 0);
            return true;
        }

        /**
         * Numbering starts at 1, Binder's first call code; Proxy and Stub both use these
         * constants, so each number must stay unique.
         */
        static final int TRANSACTION_activate = 1;
        static final int TRANSACTION_register = 2;
        static final int TRANSACTION_unregister = 3;
        static final int TRANSACTION_sense = 4;
        static final int TRANSACTION_disable = 5;
        static final int TRANSACTION_setResolver = 6;

        /**
         * Client side: writes each call as the token plus its arguments, in the order onTransact
         * reads them.
         */
        private static class Proxy implements IEngine {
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
            public boolean activate(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(code);
                return call(Stub.TRANSACTION_activate, _data);
            }
            public boolean register(IEngineListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                // A null listener is sent as a null binder, which asInterface on the engine side
                // turns back into null.
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return call(Stub.TRANSACTION_register, _data);
            }
            public boolean unregister(IEngineListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return call(Stub.TRANSACTION_unregister, _data);
            }
            public boolean sense() throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return call(Stub.TRANSACTION_sense, _data);
            }
            public boolean disable(int services) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(services);
                return call(Stub.TRANSACTION_disable, _data);
            }
            public boolean setResolver(String resolver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(resolver);
                return call(Stub.TRANSACTION_setResolver, _data);
            }
            /**
             * Unlike the listener's one-way calls, each call waits for the engine's reply.
             */
            private boolean call(int code, Parcel _data) throws RemoteException {
                // Both parcels are recycled in finally, even when readException rethrows, so a
                // caller must not use _data after passing it in.
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the engine side wrote; onTransact here only writes the
                    // no-exception header.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
