/*
 * Serves one Bluetooth RFCOMM client at a time on its own thread. Each accepted socket's streams
 * drive a Modem until it returns, then the listener is notified and the loop accepts again.
 * close() closes the server socket and the current socket under the object lock, then joins the
 * thread.
 */
package com.misavo.bellator.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

final class BluetoothPort implements Runnable {

    private static final int ADDR = 0xC0A87701;
    private static final int NETMASK = 0xFFFFFF00;

    private volatile boolean closing;
    private BluetoothSocket sock;

    private final Engine.ConnectionListener listener;
    private final BluetoothServerSocket port;
    private final Thread thread;

    BluetoothPort(Engine.ConnectionListener listener) throws IOException {
        this.listener = listener;
		port = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("BellaTor dial-up networking",
    			UUID.fromString("00001103-0000-1000-8000-00805F9B34FB"));
        thread = new Thread(this, "dun_main");
    }

    void start() {
        thread.start();
    }

    /**
     * Closing the server socket makes accept throw, which ends run; an interrupted join is
     * swallowed, so this can return before the thread ends.
     */
    void close() {
        close0();
        try {
            thread.join();
        } catch (InterruptedException e) {}
    }

    /**
     * Idempotent: only the first call closes the port and socket.
     */
    private synchronized void close0() {
        if (!closing) {
            closing = true;
            try { port.close(); } catch (IOException e) {}
            closeSocket();
        }
    }

    private synchronized void closeSocket() {
        if (sock != null) try { 
        	sock.close(); 
    	} catch (IOException e) {
		} finally {
			sock = null;
        }
    }

    @Override
	public void run() {
        Modem modem = null;
        try {
            while (true) {
                BluetoothSocket sock = port.accept();
                try {
                    synchronized(this) {
                        // The socket is published before closing is checked, so a close racing
                        // with accept still reaches it; the break runs the inner finally, which
                        // closes it.
                        this.sock = sock;
                        if (closing) break;
                        if (modem == null) {
                            modem = new Modem(ADDR, NETMASK, sock.getInputStream(), sock.getOutputStream());
                        }
                    }
                    modem.run();
                } catch(IOException e) {
                } finally {
		    	    listener.onBluetoothEvent(Engine.BT_READY);
                	closeSocket();
                    // The modem is discarded after every session, so each connection gets a fresh
                    // one.
                    if (modem != null) {
                        modem.close();
                        modem = null;
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            // Marks the port closed when the loop exits because accept failed.
            close0();
        }
    }
}
