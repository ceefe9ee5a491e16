/*
 * Wraps an IP instance for the session that Modem creates on CONNECT and closes on hang-up, reset
 * or close. The constructor receives Modem's address, netmask, output stream and lock. input
 * receives the offset in Modem's read buffer where unparsed bytes begin and returns the offset it
 * is given, leaving every byte to Modem's command parser. The integer constants are named for
 * events, states and protocol numbers; only MRU is used here, passed by Tunnel to the IP.Tunnel
 * constructor.
 */
package com.misavo.bellator.engine;

import java.io.IOException;
import java.io.OutputStream;

final class PPP {

	static final int E_Up = 0;
	static final int E_Down = 1;
	static final int E_Open = 2;
	static final int E_Close = 3;
	static final int E_TOp = 4;
	static final int E_TOm = 5;
	static final int E_RCRp = 6;
	static final int E_RCRm = 7;
	static final int E_RCA = 8;
	static final int E_RCN = 9;
	static final int E_RTR = 10;
	static final int E_RTA = 11;
	static final int E_RUC = 12;
	static final int E_RXJp = 13;
	static final int E_RXJm = 14;
	static final int E_RXR = 15;
	static final int A_IllegalEvent = 0;
	static final int A_TTU = 0;
	static final int A_IRC = 0;
	static final int S_Initial = 0;
	static final int S_Starting = 1;
	static final int S_Closed = 2;
	static final int S_Stopped = 3;
	static final int S_Closing = 4;
	static final int S_Stopping = 5;
	static final int S_ReqSent = 6;
	static final int S_AckRcvd = 7;
	static final int S_AckSent = 8;
	static final int S_Opened = 9;
	static final int PROTO_IP = 0x0021;
	static final int PROTO_LCP = 0xc021;
	static final int PROTO_PAP = 0xc023;
	static final int PROTO_IPCP = 0x8021;
	static final int PROTO_CHAP = 0xc223;
	static final int MRU = 1500;

	private static abstract class Tunnel extends IP.Tunnel {

		Tunnel(int addr, int netmask) {
			super(0, MRU, addr, netmask);
		}
	}
	
	/**
	 * Holds an output stream and the lock object that Modem synchronizes its own writes on.
	 */
	static final class Writer implements Runnable {

		private final OutputStream os;
		private final Object olock;

		Writer(OutputStream os, Object olock) {
			this.os = os;
			this.olock = olock;
		}

		@Override
		public void run() {
		}
	}

	private final Tunnel tun = null;
	private final IP ip = new IP(null, tun);

	PPP(int addr, int netmask, OutputStream os, Object olock) throws IOException {
	}

	/**
	 * Closes the tunnel when one is set, then ip.
	 */
	void close() {
		if (tun != null) {
			tun.close();
		}
		ip.close();
	}

	int input(byte[] buf, int off, int end) {
		return off;
	}
}
