/*
 * Relays UDP datagrams between the tunnel and host sockets. input checks the UDP header of each
 * packet taken from the tunnel and hands the DNS and DHCP server ports to their own handlers. For
 * any other port it finds or opens a per-flow Connection whose DatagramSocket is connected to the
 * destination. Outgoing payloads are queued to one Writer thread, which sends them on the flow's
 * socket. Each Connection's own thread receives replies, rebuilds IP and UDP headers with
 * addresses and ports swapped, and writes them back to the tunnel.
 */
package com.misavo.bellator.engine;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

final class UDP {

	static final int HEADER_SIZE = 8;

	/**
	 * Milliseconds a flow may go without a successful send or a received reply before isClosed
	 * reports it closed and shuts its socket.
	 */
	private static final int KEEPALIVE_TIMEOUT = 20 * 1000;


	/**
	 * Open flows, looked up by source and destination address and port in input; new flows are
	 * refused while available() is not positive.
	 */
	private final PipeManager conns = new PipeManager(64);

	private final Engine.Options options;
	private final IP.Tunnel tun;

	private final DNS.Passthrough dnspassthru;
	private final DHCP.Server dhcpsrv;

	private final Writer writer;

	private volatile boolean closing;


	UDP(Engine.Options options, IP.Tunnel tun) throws IOException {
		this.options = options;
		this.tun = tun;

		this.dnspassthru = new DNS.Passthrough(tun);
		this.dhcpsrv = new DHCP.Server(options, tun);

		// The writer thread starts at construction, so input can queue datagrams as soon as the
		// object exists.
		this.writer = new Writer();
		this.writer.start();
	}


	void close() {
		// Only the first call proceeds; the flag is tested and set under the lock so concurrent
		// callers cannot shut down twice.
		synchronized (this) {
			if (closing)
				return;
			closing = true;
		}

		// The writer is stopped first so no queued datagram is sent on a flow socket that is being
		// closed.
		writer.close();

		dhcpsrv.close();
		dnspassthru.close();

		conns.close();
	}


	/**
	 * Takes a UDP segment of len bytes at off. Returns true when the buffer has been handed on,
	 * either to the DNS handler or wrapped, not copied, in a queued DatagramPacket, so the caller
	 * must not reuse buf; every rejected packet returns false.
	 */
	boolean input(int saddr, int daddr, byte[] buf, int off, int len) {
		if (len < HEADER_SIZE) {
			return false;
		}

		int sport = Packet.getUShort(buf, off + 0);
		int dport = Packet.getUShort(buf, off + 2);
		int tlen = Packet.getUShort(buf, off + 4);

		// The UDP length field must match the given length exactly; a padded or truncated segment
		// is dropped.
		if (tlen != len) {
			return false;
		}

		off += HEADER_SIZE;
		len -= HEADER_SIZE;

		switch (dport) {
		case DNS.SERVER_PORT:
			return dnspassthru.input(saddr, daddr, sport, dport, buf, off, len);
		case DHCP.SERVER_PORT:
			// The DHCP result is ignored and false is always returned for this port.
			dhcpsrv.input(saddr, daddr, sport, dport, buf, off, len);
			return false;
		default:
			Connection conn;

			try {
				// A miss throws, and the exception's hint is passed to add for the new flow.
				conn = (Connection)conns.find(saddr, daddr, sport, dport);

			} catch (PipeManager.ItemNotFoundException e) {
				// New flows are opened only for destinations that IP.classify reports as on the
				// internet; others are dropped instead of getting a socket.
				if (IP.classify(tun, saddr, daddr) != IP.TARGET_INTERNET) {
					return false;
				}

				// These checks apply only to new flows; a flow already found above keeps
				// forwarding even after the trial expires.
				if (conns.available() <= 0) {
					return false;
				}

				if (options.isTrialAndExpired()) {
					return false;
				}

				try {
					// start connects the socket and launches the receive thread; if connecting
					// fails it closes the socket itself, and nothing is added to conns.
					conn = new Connection(tun, saddr, daddr, sport, dport);
					conn.start();

				} catch (IOException e2) {
					return false;
				}

				conns.add(conn, e.hint);
			}

			// Sending happens on the writer thread, so the tunnel reader never blocks on socket
			// I/O; if the queue is full the datagram is dropped but true is still returned.
			writer.put(conn, new DatagramPacket(buf, off, len));
			return true;
		}
	}


	/**
	 * Fills the IP template and UDP ports and returns the partial pseudo-header sum. Example: with
	 * saddr 0x0a000001 and daddr 0x0a000002 the address words add 0x0a00 + 0x0001 + 0x0a00 +
	 * 0x0002 = 0x1403 to PROTO_UDP.
	 */
	static int prepareHeaders(byte[] buf, int saddr, int daddr, int sport, int dport) {
		int off = IP.prepareHeader(buf, IP.PROTO_UDP, saddr, daddr);
		Packet.putShort(buf, off + 0, sport);
		Packet.putShort(buf, off + 2, dport);

		// pseudo-header sum without the length, which is added on output
		int sum = IP.PROTO_UDP;
		sum += (saddr >> 16) & 0xffff;
		sum += (saddr      ) & 0xffff;
		sum += (daddr >> 16) & 0xffff;
		sum += (daddr      ) & 0xffff;
		return sum;
	}

	/**
	 * Finishes a packet whose headers came from prepareHeaders: len is the payload size, sum the
	 * partial pseudo-header sum, and addr goes to the tunnel as the next hop. The UDP length is
	 * written before the checksum is computed because the checksum covers it.
	 */
	static void output(IP.Tunnel tun, int addr, byte[] buf, int len, int sum) {
		final int tlen = len + HEADER_SIZE;
		final int off = IP.completeHeader(buf, tun.hlen, tlen);

		Packet.putShort(buf, off + 4, tlen);

		// correct sum for actual length
		sum = IP.calculateChecksum(sum + tlen, buf, off, tlen);
		// A zero checksum field means no checksum in UDP, so when the sum is 0xffff, whose
		// complement is zero, 0xffff is written instead.
		Packet.putShort(buf, off + 6,
		                          (sum == 0xffff)
		                        ? (sum          )
		                        : (~sum         ));

		tun.output(addr, buf, off + tlen);
	}

	/**
	 * Builds the whole IP and UDP packet in one pass; it computes the same pseudo-header sum as
	 * prepareHeaders plus the UDP length, and hands the packet to the tunnel toward daddr.
	 */
	static void output(IP.Tunnel tun, byte[] buf, int len, int saddr, int daddr, int sport, int dport) {
		final int tlen = len + HEADER_SIZE;
		final int off = IP.putHeader(buf, tun.hlen, tlen, IP.PROTO_UDP, saddr, daddr);

		Packet.putShort(buf, off + 0, sport);
		Packet.putShort(buf, off + 2, dport);
		Packet.putShort(buf, off + 4, tlen);

		int sum = IP.PROTO_UDP;
		sum += (saddr >> 16) & 0xffff;
		sum += (saddr      ) & 0xffff;
		sum += (daddr >> 16) & 0xffff;
		sum += (daddr      ) & 0xffff;
		sum += tlen;
		sum = IP.calculateChecksum(sum, buf, off, tlen);
		Packet.putShort(buf, off + 6,
		                          (sum == 0xffff)
		                        ? (sum          )
		                        : (~sum         ));

		tun.output(daddr, buf, off + tlen);
	}


	/**
	 * One thread drains a 64-entry ring of flow and datagram pairs and sends each on its flow's
	 * socket.
	 */
	private static class Writer implements Runnable {

		private static final int QUEUE_SIZE = 64;


		private final Connection[] conns = new Connection[QUEUE_SIZE];
		private final DatagramPacket[] dgrams = new DatagramPacket[QUEUE_SIZE];

		private final Thread thread = new Thread(this, "udp_tx");

		private volatile boolean closing;

		/**
		 * head is the next slot to take, and entries are stored at head - used modulo QUEUE_SIZE,
		 * so the ring fills downward. Example: from head 0, puts land at 0 then 63; run takes slot
		 * 0 and moves head to 63.
		 */
		private int head;
		private int used;


		Writer() {
		}


		/*
		 *  open-close
		 */

		void start() {
			thread.start();
		}


		/**
		 * Sets the flag and wakes run, then waits for the thread to end; an interrupt while
		 * joining is ignored.
		 */
		void close() {
			close0();

			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}

		private synchronized void close0() {
			if (!closing) {
				closing = true;

				// Pending datagrams are discarded, not sent.
				clear();
				notifyAll();
			}
		}


		private synchronized void clear() {
			used = 0;

			Utilities.clear(conns);
			Utilities.clear(dgrams);
		}


		/*
		 *  thread
		 */

		synchronized void put(Connection conn, DatagramPacket dgram) {
			// A full ring or a closing writer drops the datagram without telling the caller.
			if (!closing) {
				if (used < QUEUE_SIZE) {
					int tail = head - used;
					used++;
					if (tail < 0)
						tail += QUEUE_SIZE;

					conns[tail] = conn;
					dgrams[tail] = dgram;
					notify();
				}
			}
		}


		@Override
		public void run() {
			// closing is rechecked after every wake-up, so close ends the loop even when the queue
			// is empty.
			while (!closing) {
				Connection conn;
				DatagramPacket dgram;

				synchronized (this) {
					if (used <= 0) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
						continue;
					}

					used--;

					conn = conns[head];
					conns[head] = null;

					dgram = dgrams[head];
					dgrams[head] = null;

					if (--head < 0) {
						head += QUEUE_SIZE;
					}
				}

				// The send runs outside the lock so put can keep queuing while a send blocks.
				conn.input(dgram);
			}
		}

	}


	/**
	 * One flow: a connected DatagramSocket carries the client's datagrams out, and a thread turns
	 * replies into tunnel packets. timestamp is refreshed by each successful send and each reply.
	 */
	private static final class Connection extends PipeManager.Item implements Runnable {

		private final Thread thread;
		private final DatagramSocket sock;

		private final IP.Tunnel tun;

		private volatile boolean closing;

		private long timestamp;


		Connection(IP.Tunnel tun, int saddr, int daddr, int sport, int dport) throws IOException {
			super(saddr, daddr, sport, dport);

			this.tun = tun;

			this.thread = new Thread(this);
			this.sock = new DatagramSocket();
		}


		/*
		 *  open-close
		 */

		void start() throws IOException {
			try {
				sock.connect(new InetSocketAddress(Utilities.toAddr(daddr), dport));
			} catch (IOException e) {
				sock.close();
				throw e;
			}
			thread.start();
		}


		@Override
		synchronized boolean isClosed() {
			if (closing) {
				return true;
			}

			if (timestamp + KEEPALIVE_TIMEOUT > System.currentTimeMillis()) {
				return false;
			}

			close0();
			return true;
		}


		@Override
		void close() {
			close0();

			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Closing the socket makes a blocked receive throw, which ends run.
		 */
		private synchronized void close0() {
			if (!closing) {
				closing = true;
				sock.close();
			}
		}


		private synchronized void updateTimestamp() {
			timestamp = System.currentTimeMillis();
		}


		/*
		 *  thread
		 */

		void input(DatagramPacket dgram) {
			try {
				sock.send(dgram);
				updateTimestamp();

			} catch (IOException e) {
			}
		}


		@Override
		public void run() {
			// Reply headers are built once per flow with the remote side as source and the client
			// as destination, so each reply appears to come from the original destination.
			byte[] head = new byte[IP.HEADER_SIZE + HEADER_SIZE];
			int hlen = tun.hlen + head.length;
			int sum = prepareHeaders(head, daddr, saddr, dport, sport);

			// Sized so the IP and UDP headers plus payload fit within the tunnel MTU.
			byte[] rxbuf = new byte[tun.mtu - head.length];
			DatagramPacket dgram = new DatagramPacket(rxbuf, rxbuf.length);

			try {
				while (!closing) {
					sock.receive(dgram);

					int len = dgram.getLength();

					if (len > 0) {
						// A new buffer per reply holds the tunnel prefix, the copied headers and
						// the payload, since rxbuf is reused by the next receive.
						byte[] buf = new byte[hlen + len];

						System.arraycopy(head, 0, buf, tun.hlen, head.length);
						System.arraycopy(dgram.getData(), dgram.getOffset(), buf, hlen, len);

						output(tun, saddr, buf, len, sum);
						updateTimestamp();
					}

					// receive shrinks the packet length to the data received; setting the data
					// again restores the full length for the next receive.
					dgram.setData(rxbuf);
				}

			} catch (IOException e) {
			}
		}


	}

}
