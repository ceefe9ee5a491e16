/*
 * Bridges a stream of framed Ethernet packets to the engine's IP stack. A TCPPort thread accepts
 * one socket at a time, has the Arbiter mark the link connected, and runs a Connection over the
 * socket's streams. Within it a Reader decodes frames and passes IP and ARP packets to their
 * handlers, while a Writer thread drains the Tunnel's output queue and writes framed packets back.
 * The Arbiter allows a single established link and reports connect and disconnect events to the
 * listener.
 */
package com.misavo.bellator.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

final class USBPort {

	private static final int SIG0 = 0xe5;
	private static final int SIG1_ETH = 0x9c;
	/**
	 * Frames carry the signature XORed with the length, so one check validates both: the decoder's
	 * sig ^ plen must equal this value.
	 */
	private static final int SIGX_ETH = (SIG0 << 8) + SIG1_ETH;


	private static final long HWADDR = 0x02006d736262L;
	private static final int ADDR = (192 << 24) | (168 << 16) | (117 << 8) | 1;
	private static final int NETMASK = (255 << 24) | (255 << 16) | (255 << 8) | (0 << 0);

	/**
	 * Unused bytes at the start of each output buffer, so the IP header after them, the 4-byte
	 * prefix and the 14-byte Ethernet header starts at offset 20.
	 */
	private static final int ALIGNMENT = 2;


	private final Arbiter arbiter;
	private final TCPPort legacyport;
	private final Thread legacythread;


	/**
	 * The listening socket is bound here, so construction fails if the port cannot be bound.
	 */
	USBPort(Engine.Options options, Engine.ConnectionListener listener) throws IOException {
		this.arbiter = new Arbiter(options, listener);
		this.legacyport = new TCPPort(arbiter);
		this.legacythread = new Thread(legacyport, "usb_main_legacy");
	}


	/*
	 *  open-close
	 */

	void start() {
		legacythread.start();
	}


	/**
	 * The arbiter is marked closing first so no new link can register; closing the listening and
	 * client sockets then ends the accept loop before the join.
	 */
	void close() {
		arbiter.close();
		legacyport.close0();

		try {
			legacythread.join();
		} catch (InterruptedException e) {
		}
	}


	boolean isConnected() {
		return arbiter.isConnected();
	}


	/*
	 *  Arbiter
	 */

	private static final class Arbiter {

		private final Engine.Options options;
		private final Engine.ConnectionListener listener;

		private boolean closing;
		/**
		 * established is true between a successful connected call and the matching disconnected;
		 * closing is never cleared.
		 */
		private boolean established;


		Arbiter(Engine.Options options, Engine.ConnectionListener listener) {
			this.options = options;
			this.listener = listener;
		}


		synchronized Engine.Options getOptions() {
			return options;
		}


		/*
		 *  connection
		 */

		synchronized void close() {
			closing = true;
		}


		synchronized boolean isConnected() {
			return closing ? false : established;
		}


		/**
		 * Claims the single link: throws when closing or already established, otherwise records it
		 * and tells the listener whether the legacy path connected.
		 */
		synchronized void connected(boolean legacy) throws IOException {
			if (closing) {
				throw new IOException("arbiter: closing");
			}

			if (established) {
				throw new IOException("arbiter: connected");
			}

			established = true;

			listener.onUSBEvent(legacy
			                    ? Engine.USB_CONNECTED_LEGACY
			                    : Engine.USB_CONNECTED);
		}


		/**
		 * USB_READY is sent only for a link that was established and only while not closing, so a
		 * rejected link or one ending after close sends no event.
		 */
		synchronized void disconnected() {
			if (!closing) {
				if (established) {
					established = false;
					listener.onUSBEvent(Engine.USB_READY);
				}
			}
		}

	}


	/*
	 *  Connection
	 */

	private static final class Connection {

		/**
		 * Shared by the tunnel's output lookups and the ARP handler.
		 */
		final ARP.Table db;
		final Tunnel tun;
		final ARP.Handler arp;
		final IP ip;

		/**
		 * Checked by the Reader between frames; set only by close.
		 */
		volatile boolean closing;


		Connection(Engine.Options options) throws IOException {
			this.db = new ARP.Table();
			this.tun = new Tunnel(db);
			this.arp = new ARP.Handler(tun, db);
			this.ip = new IP(options, tun);
		}


		synchronized void close() {
			if (!closing) {
				closing = true;

				tun.close();
				ip.close();
			}
		}


		/**
		 * Runs the reader on the calling thread and the writer on its own thread. When the reader
		 * returns, inputStopped closes the tunnel, which makes the writer's get throw so the join
		 * can finish.
		 */
		void doIO(InputStream is, OutputStream os) throws IOException {
			Reader reader = new Reader(this, is);
			Writer writer = new Writer(this, os);

			Thread wthread = new Thread(writer, "usb_tx");
			wthread.start();

			reader.run();

			try {
				wthread.join();
			} catch (InterruptedException e) {
			}
		}


		/*
		 *  connection callbacks
		 */

		synchronized void inputStopped() {
			tun.close();
		}

		synchronized void outputStopped() {
			tun.close();
		}

	}


	/**
	 * Drains the tunnel queue until get throws on close or a write fails, then closes the tunnel.
	 */
	private static final class Writer implements Runnable {

		private final Connection conn;
		private final OutputStream os;


		Writer(Connection conn, OutputStream os) {
			this.conn = conn;
			this.os = os;
		}


		/*
		 *  thread, encoder
		 */

		@Override
		public void run() {
			try {
				Tunnel tun = conn.tun;

				for (;;) {
					final byte[] buf;
					final int len;

					// get waits on the tunnel's monitor, so it must be called holding the tunnel
					// lock; the slot is cleared under that lock before the write.
					synchronized (tun) {
						int i = tun.get();

						buf = tun.bufs[i];
						len = tun.lens[i];
						tun.bufs[i] = null;
					}

					// len counts the whole buffer, so the bytes written are the prefix, Ethernet
					// header and payload without the leading alignment.
					os.write(buf, ALIGNMENT, len - ALIGNMENT);
				}

			} catch (IOException e) {
			} finally {
				conn.outputStopped();
			}
		}

	}


	/**
	 * Decodes frames until end of stream, a bad signature or close.
	 */
	private static final class Reader implements Runnable {

		private final Connection conn;
		private final InputStream is;


		Reader(Connection conn, InputStream is) {
			this.conn = conn;
			this.is = is;
		}


		/*
		 *  thread, decoder
		 */

		@Override
		public void run() {
			try {
				// signature and length, followed by the Ethernet header
				byte[] head = new byte[18];
				byte[] buf = new byte[Tunnel.MTU];
				int off = 0;

				while (!conn.closing) {
					for (;;) {
						// Partial reads accumulate in off until the header is full; a read of zero
						// or less ends the reader.
						int len = is.read(head, off, head.length - off);

						if (len != head.length - off) {
							if (len <= 0) {
								return;
							}
						} else {
							break;
						}

						off += len;
					}

					// The length is little-endian in bytes 2 and 3 and counts the Ethernet header
					// plus payload; a failed signature check means the stream is out of step, and
					// reading stops.
					int plen = (head[3] & 0xff) << 8 | (head[2] & 0xff);
					int sig = (head[0] & 0xff) << 8 | (head[1] & 0xff);
					if ((plen ^ sig) != SIGX_ETH) {
						return;
					}

					// A length shorter than the Ethernet header means head already holds the start
					// of the next frame. Example: plen 10 gives -4, so the last 4 bytes of head
					// move to the front and the next header read starts at offset 4.
					if ((plen -= Ethernet.HEADER_SIZE) >= 0) {
						off = 0;
					} else {
						off = -plen;
						System.arraycopy(head, head.length + plen, head, 0, off);
						continue;
					}

					// Payloads larger than the buffer are skipped rather than read, and the next
					// frame is decoded.
					if (plen > buf.length) {
						for (;;) {
							int len = (int)is.skip(plen);

							if (len != plen) {
								if (len <= 0) {
									return;
								}
							} else {
								break;
							}

							plen -= len;
						}
						continue;
					}

					// Destination MAC follows the 4-byte prefix, and the EtherType is at offset
					// 16.
					long dhwaddr = Packet.getMAC48(head, 4);
					int proto = Packet.getShort(head, 16);

					for (;;) {
						int len = is.read(buf, off, plen - off);

						if (len != plen - off) {
							if (len <= 0) {
								return;
							}
						} else {
							break;
						}

						off += len;
					}

					off = 0;

					// Frames for other hardware addresses are read in full and then dropped.
					if ((dhwaddr == Ethernet.ADDR_BROADCAST) || (dhwaddr == HWADDR)) {
						switch (proto) {
						case Ethernet.PROTO_IP:
							// true means the IP layer kept the buffer, so a fresh one is allocated
							// for the next frame.
							if (conn.ip.input(buf, 0, plen)) {
								buf = new byte[Tunnel.MTU];
							}
							break;
						case Ethernet.PROTO_ARP:
							conn.arp.input(buf, 0, plen);
							break;
						}
					}
				}

			} catch (IOException e) {
			} finally {
				conn.inputStopped();
			}
		}

	}


	/*
	 *  TCPPort
	 */

	private static final class TCPPort implements Runnable {

		/**
		 * Listened on with a backlog of one.
		 */
		private static final int PORT = 33333;


		private final Arbiter arbiter;
		private final ServerSocket port;

		/**
		 * Current client socket, guarded by this object's lock so close0 on another thread can
		 * shut it.
		 */
		private Socket sock;


		TCPPort(Arbiter arbiter) throws IOException {
			this.arbiter = arbiter;
			this.port = new ServerSocket(PORT, 1);
		}


		/*
		 *  open-close
		 */

		synchronized void close0() {
			closePort();
			closeSocket();
		}

		private synchronized void closePort() {
			try {
				port.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Shutting down output and input before close releases a reader or writer blocked on the
		 * streams; each error is ignored and sock is cleared even if a step throws.
		 */
		private synchronized void closeSocket() {
			try {
				if (sock != null) {
					try {
						sock.shutdownOutput();
					} catch (IOException e) {
					}

					try {
						sock.shutdownInput();
					} catch (IOException e) {
					}

					try {
						sock.close();
					} catch (IOException e) {
					}
				}
			} finally {
				sock = null;
			}
		}


		/*
		 *  thread
		 */

		@Override
		public void run() {
			Connection conn = null;

			try {
				for (;;) {
					// Blocks until a client connects or close0 closes the server socket, which
					// makes accept throw and ends the loop.
					Socket sock = port.accept();

					try {
						try {
							synchronized (this) {
								this.sock = sock;
							}

							sock.setTcpNoDelay(true);
							// Throws if a link is already established or the arbiter is closing;
							// the finally block still closes the socket.
							arbiter.connected(true);

							if (conn == null)
								conn = new Connection(arbiter.getOptions());

							// Blocks for the whole session; a new Connection is built for each
							// socket because the finally block closes and drops it.
							conn.doIO(sock.getInputStream(), sock.getOutputStream());

						} finally {
							// Teardown order: report the disconnect, close the socket, then the IP
							// stack; an IOException from the session is swallowed so the next
							// client can be accepted.
							arbiter.disconnected();
							closeSocket();

							if (conn != null) {
								conn.close();
								conn = null;
							}
						}

					} catch (IOException e) {
						// wait for the next connection
					}
				}

			} catch (IOException e) {
				close0();
			}
		}

	}


	/*
	 *  Tunnel
	 */

	private static final class Tunnel extends Ethernet.Tunnel {

		/**
		 * Size of the Reader's receive buffer and the MTU given to the base tunnel.
		 */
		private static final int MTU = 1500;

		/**
		 * Outgoing frames beyond this many waiting for the Writer are dropped.
		 */
		private static final int QUEUE_SIZE = 256;


		private final ARP.Table arp;

		final byte[][] bufs = new byte[QUEUE_SIZE][];
		final int[] lens = new int[QUEUE_SIZE];

		private volatile boolean closing;

		/**
		 * Same downward ring as the UDP writer: head is the next frame to write, and new frames go
		 * to head - used modulo QUEUE_SIZE.
		 */
		private int head;
		private int used;


		Tunnel(ARP.Table arp) {
			// alignment, signature and length, Ethernet header
			super(20, MTU, ADDR, NETMASK, HWADDR);
			this.arp = arp;
		}


		/*
		 *  open-close
		 */

		@Override
		synchronized void close() {
			if (!closing) {
				closing = true;

				clear();
				notifyAll();
			}
		}


		private synchronized void clear() {
			used = 0;

			Utilities.clear(bufs);
		}


		/*
		 *  thread callbacks
		 */

		@Override
		void output(int addr, byte[] buf, int len) {
			// The destination hardware address comes from the ARP table for the next-hop IP
			// address.
			putHeader(buf, len, arp.lookup(addr), hwaddr, Ethernet.PROTO_IP);
			put(buf, len);
		}

		@Override
		void output(long hwaddr, int proto, byte[] buf, int len) {
			putHeader(buf, len, hwaddr, this.hwaddr, proto);
			put(buf, len);
		}

		private static void putHeader(byte[] buf, int len, long dhwaddr, long shwaddr, int proto) {
			// The frame length excludes the alignment and the 4-byte prefix. Example: a 62-byte
			// buffer gives 56, written low byte first, with each signature byte XORed with one
			// length byte.
			len -= ALIGNMENT + 4;

			int off = ALIGNMENT;
			buf[off++] = (byte)(SIG0 ^ (len >> 8));
			buf[off++] = (byte)(SIG1_ETH ^ (len));
			buf[off++] = (byte)(len);
			buf[off++] = (byte)(len >> 8);
			off = Packet.putMAC48(buf, off, dhwaddr);
			off = Packet.putMAC48(buf, off, shwaddr);
			Packet.putShort(buf, off, proto);
		}


		/**
		 * Drops the frame if closing or full; notifyAll wakes the Writer waiting in get.
		 */
		private synchronized void put(byte[] buf, int len) {
			if (!closing) {
				if (used < QUEUE_SIZE) {
					int tail = head - used;
					used++;
					if (tail < 0)
						tail += QUEUE_SIZE;

					bufs[tail] = buf;
					lens[tail] = len;
					notifyAll();
				}
			}
		}


		/*
		 *  worker thread decoder callbacks
		 */

		int get() throws IOException {
			for (;;) {
				if (closing) {
					throw new IOException();
				}

				if (used > 0) {
					break;
				}

				try {
					wait();
				} catch (InterruptedException e) {
				}
			}

			used--;

			int i = head;
			if (--head < 0) {
				head += QUEUE_SIZE;
			}

			return i;
		}

	}

}
