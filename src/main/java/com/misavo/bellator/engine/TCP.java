package com.misavo.bellator.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

final class TCP {

	static final int HEADER_SIZE = 20;
	
	static final int O_END = 0;
	static final int O_NOP = 1;
	static final int O_MSS = 2;
	static final int O_WS = 3;
	static final int O_SACKP = 4;
	static final int O_SACK = 5;
	
	static final int DEFAULT_MSS = 536;
	
	static final int F_FIN = 1;
	static final int F_SYN = 2;
	static final int F_RST = 4;
	static final int F_PSH = 8;
	static final int F_ACK = 16;
	static final int F_URG = 32;
	static final int F_ECE = 64; // RFC3168 (ECN)
	static final int F_CWR = 128; // RFC3168 (ECN)

	static final int S_CLOSED = 0;
	static final int S_LISTEN = 1;
	static final int S_SYN_SENT = 2;
	static final int S_SYN_RECEIVED = 3;
	static final int S_ESTABLISHED = 4;
	static final int S_FIN_WAIT_1 = 5;
	static final int S_FIN_WAIT_2 = 6;
	static final int S_CLOSE_WAIT = 7;
	static final int S_CLOSING = 8;
	static final int S_TIME_WAIT = 9;
	static final int S_LAST_ACK = 10;
	
	private final Engine.Options options;
	private final IP.Tunnel tun;
	private final PipeManager conns;
	private final Timer timer;
	
	private volatile boolean closing;
	
	TCP(Engine.Options options, IP.Tunnel tun) {
		this.conns = new PipeManager(128);
		this.options = options;
		this.tun = tun;
		this.timer = new Timer();
	}
	
	void close() {
		synchronized (this) {
			if (closing) {
				return;
			}
			closing = true;
		}
		conns.close();
		timer.cancel();
	}
	
	boolean input(int saddr, int daddr, byte[] buf, int offset, int count) {
		if (count < HEADER_SIZE) {
			return false;
		}
		final int sport = Packet.getUShort(buf, offset + 0);
		final int dport = Packet.getUShort(buf, offset + 2);
		final int seq = Packet.getInt(buf, offset + 4);
		final int ack = Packet.getInt(buf, offset + 8);
		// Data offset is the high nibble counted in 32-bit words; shifting right by 2 and masking
		// with 60 gives bytes, e.g. 0x50 gives 20.
		final int hlen = (buf[offset + 12] >> 2) & 60;
		if (count < hlen) {
			return false;
		}
		final int flags = buf[offset + 13];
		final int win = Packet.getUShort(buf, offset + 14);
		final Connection conn;
		try {
			conn = (Connection) conns.find(saddr, daddr, sport, dport);
			return conn.input(seq, ack, flags, win, buf,
					offset + hlen, count - hlen);
		} catch (PipeManager.ItemNotFoundException e) {
			// Decide by address class: create new connection, reset or ignore
			switch (IP.classify(tun, saddr, daddr)) {
			default:
				return false;
			
			case IP.TARGET_INTERNET:
				// Create new connection
				break;
			
			case IP.TARGET_LOCAL:
				// Ports and addresses are swapped so the reset goes back to the sender.
				outputRST(tun, daddr, saddr, dport, sport, seq, ack, flags, count - hlen);
				return false;
			}
			// Accept new connection only for SYN segment without RST or ACK
			if ((flags & (F_SYN | F_RST | F_ACK)) != F_SYN) {
				// Only a stray ACK without RST gets a reset, and it uses the peer's ack as our
				// sequence number.
				if ((flags & (F_RST | F_ACK)) == F_ACK) {
					output(tun, daddr, saddr, dport, sport, ack, 0, F_RST, 0);
				}
				return false;
			}
			// Create new connection only if there is still free space
			if (conns.available() <= 0) {
				return false;
			}
			// Get MSS or abort creating new connection if options are malformed
			final int smss = getMSS(buf, offset + HEADER_SIZE, offset + hlen);
			if (smss < 0) {
				return false;
			}
			final Connection newConn;
			// Expired trial allows port 443 only to whitelisted addresses
			if (dport == 443 && options.isTrialAndExpired()
					&& !IP.isMobihandAddress(daddr)) {
				return false;
			}
			try {
				// Initial send sequence comes from the clock; the int cast keeps only the low 32
				// bits. A FIN on the SYN counts one octet in the receive length.
				newConn = new Connection(tun, timer, saddr, daddr, sport,
						dport, (int) (System.currentTimeMillis() * 250L),
						seq, count - hlen + (flags & F_FIN), smss);
				newConn.start();
				// Added only after start() returned without an exception; if the socket cannot be
				// created the SYN is dropped silently.
				conns.add(newConn, e.hint);
			} catch (IOException ioe) {
			}
			return false;
		}
	}
	
	/**
	 * Returns the MSS option value or DEFAULT_MSS; options that are cut short or malformed stop
	 * parsing and keep the value found so far. Options 0 and 1 have no length byte.
	 */
	private static int getMSS(byte[] buf, int offset, int end) {
		int mss = DEFAULT_MSS;
		while (offset < end) {
			final int opt = buf[offset++] & 0xFF;
			if (opt > 1) {
				if (offset >= end) {
					return mss;
				}
				final int olen = buf[offset++] & 0xFF;
				// Skips the option body; a length running past end stops parsing.
				if ((offset += olen - 2) > end) {
					return mss;
				}
				switch (opt) {
				case O_MSS:
					if (olen != 4) {
						return mss;
					}
					mss = Packet.getUShort(buf, offset - 2);
					continue;
				default:
					if (olen >= 2) {
						continue;
					}
					return mss;
				}
			} else if (opt == O_END) {
				return mss;
			}
		}
		return mss;
	}
	
	/**
	 * Prepares header of new segment before filling and calculating its checksum.
	 */
	private static int prepareHeaders(byte[] buf, int saddr, int daddr, int sport, int dport) {
		final int offset = IP.prepareHeader(buf, IP.PROTO_TCP, saddr, daddr);
		Packet.putShort(buf, offset + 0, sport);
		Packet.putShort(buf, offset + 2, dport);
		// Data offset of 5 words (20 bytes) with no options.
		buf[offset + 12] = (HEADER_SIZE >> 2) << 4;
		// calculate and return pseudo-header's checksum
		return IP.PROTO_TCP
				+ ((saddr >> 16) & 0xFFFF) + (saddr & 0xFFFF)
				+ ((daddr >> 16) & 0xFFFF) + (daddr & 0xFFFF);
	}
	
	/**
	 * Sends segment. Header must be prepared using {@link #prepareHeaders(byte[], int, int, int, int)}.
	 * @param addr destination IP address in {@code int} format
	 * @param buf buffer containing header and data
	 * @param count length of the data following the TCP header
	 * @param seq sequence number to write to packet header
	 * @param ack acknowledge number to write to packet header
	 * @param flags TCP flags to write to packet header
	 * @param win receive window size to write to packet header
	 * @param sum pseudo-header's checksum
	 */
	private static void output(IP.Tunnel tun, int addr, byte[] buf, int count, int seq, int ack, int flags, int win, int sum) {
		// fill TCP header and calculate its checksum
		int headerOffset = tun.hlen;
		headerOffset += IP.getHeaderLength(buf, headerOffset);
		// Adds the TCP header length, which may include options, so count covers the whole
		// segment.
		count += (buf[headerOffset + 12] >> 2) & 60;
		IP.completeHeader(buf, tun.hlen, count);
		Packet.putInt(buf, headerOffset + 4, seq);
		Packet.putInt(buf, headerOffset + 8, ack);
		buf[headerOffset + 13] = (byte) flags;
		Packet.putShort(buf, headerOffset + 14, win);
		// TCP length is part of the pseudo-header sum.
		sum += count; // pseudo-header's checksum already contains protocol number
		Packet.putShort(buf, headerOffset + 16, ~IP.calculateChecksum(sum, buf, headerOffset, count));
		// write packet to the tunnel
		tun.output(addr, buf, headerOffset + count);
	}
	
	/**
	 * Sends new segment, allocating buffer first. For sending data use {@link #output(IP.Tunnel, int, byte[], int, int, int, int, int, int)}.
	 * @param saddr source IP address
	 * @param daddr destination IP address
	 * @param sport source port
	 * @param dport destination port
	 * @param seq sequence number to write to packet header
	 * @param ack acknowledge number to write to packet header
	 * @param flags TCP flags to write to packet header
	 * @param win receive window size to write to packet header
	 */
	private static void output(IP.Tunnel tun, int saddr, int daddr, int sport, int dport, int seq, int ack, int flags, int win) {
		
		// Room for the tunnel header, a 20-byte IP header and a bare TCP header.
		final byte[] buffer = new byte[tun.hlen + IP.HEADER_SIZE + HEADER_SIZE];
		
		final int headerOffset = IP.putHeader(buffer, tun.hlen, HEADER_SIZE, IP.PROTO_TCP, saddr, daddr);
		Packet.putShort(buffer, headerOffset + 0, sport);
		Packet.putShort(buffer, headerOffset + 2, dport);
		Packet.putInt(buffer, headerOffset + 4, seq);
		Packet.putInt(buffer, headerOffset + 8, ack);
		buffer[headerOffset + 12] = (HEADER_SIZE >> 2) << 4;
		buffer[headerOffset + 13] = (byte) flags;
		Packet.putShort(buffer, headerOffset + 14, win);
		
		final int sum = IP.PROTO_TCP
			+ ((saddr >> 16) & 0xFFFF) + (saddr & 0xFFFF)
			+ ((daddr >> 16) & 0xFFFF) + (daddr & 0xFFFF) + HEADER_SIZE;
		Packet.putShort(buffer, headerOffset + 16,
				~IP.calculateChecksum(sum, buffer, headerOffset, HEADER_SIZE));
		tun.output(daddr, buffer, buffer.length);
	}
	
	private static void outputRST(IP.Tunnel tun, int saddr, int daddr, int sport, int dport, int seq, int ack, int flags, int count) {
		if ((flags & F_RST) == 0) {
			if ((flags & F_ACK) == 0) {
				// Per the reset rules, an ACK-less segment gets a reset acknowledging everything
				// it took: data plus one each for SYN and FIN.
				output(tun, saddr, daddr, sport, dport, 0,
						seq + count + (flags & F_FIN) + ((flags & F_SYN) >> 1),
						F_RST | F_ACK, 0);
			} else {
				output(tun, saddr, daddr, sport, dport, ack, 0, F_RST, 0);
			}
		}
	}
	
	private static final class Connection
			extends PipeManager.Item
			implements Runnable {
		
		/**
		 * Bit masks indexed by state number; a state is in a set when (1 << state) & mask is
		 * nonzero.
		 */
		private static final int RESET_STATES = (1 << S_LISTEN)
			| (1 << S_SYN_RECEIVED) | (1 << S_ESTABLISHED)
			| (1 << S_FIN_WAIT_1) | (1 << S_FIN_WAIT_2)
			| (1 << S_CLOSE_WAIT);
		
		private static final int OUTPUT_SYN_STATES = 1 << S_LISTEN;
		
		private static final int OUTPUT_FIN_STATES =
			(1 << S_SYN_RECEIVED) | (1 << S_ESTABLISHED) | (1 << S_CLOSE_WAIT);
		
		private static final int OUTPUT_DATA_STATES =
			(1 << S_ESTABLISHED) | (1 << S_CLOSE_WAIT);
		
		private static final int OUTPUTQ_SIZE = 16;
		
		private static final int DEFAULT_RTO = 3000;
		private static final int MAXIMUM_RTO = 60000;
		
		private final IP.Tunnel tun;
		private final Timer timer;
		private final Thread thread;
		private final Socket sock;
		private final int sum;
		private final byte[] head;
		private final int hlen;
		
		private final int iss; // initial send sequence number
		private final int irs; // initial receive sequence number
		
		private final int smss; // sender maximum segment size
		private final int rmss; // receiver maximum segment size
		
		private int suna; // lowest unacknowledged sequence number
		private int snxt; // next sequence number
		private int rnxt; // next receiving sequence number
		
		private int swnd; // sender receive window size
		private int rwnd; // receiver receive window size
		private int swl1; // segment sequence number used in last window update
		private int swl2; // segment acknowledge number used in last window update
		
		volatile boolean closing;
		private int state;
		private volatile OutputStream os;
		private int rto;
		private TimeoutTask rtask;
		
		private final byte[][] outbufs;
		private final int[] outacks;
		private final long[] outtimes;
		private int outhead;
		private int outwin;
		private int outused;
		
		Connection(IP.Tunnel tun, Timer timer, int saddr, int daddr,
				int sport, int dport, int iss, int irs, int len, int smss)
				throws IOException {
			super(saddr, daddr, sport, dport);
			this.state = S_LISTEN;
			this.rto = DEFAULT_RTO;
			this.outbufs = new byte[OUTPUTQ_SIZE][];
			this.outacks = new int[OUTPUTQ_SIZE];
			this.outtimes = new long[OUTPUTQ_SIZE];
			this.head = new byte[IP.HEADER_SIZE + HEADER_SIZE];
			this.tun = tun;
			this.timer = timer;
			this.hlen = tun.hlen + head.length;
			this.sum = prepareHeaders(head, daddr, saddr, dport, sport);
			// Our MSS is the tunnel MTU less the 40 bytes of IP and TCP headers; smss is then
			// clamped between DEFAULT_MSS and that value.
			final int rmss = tun.mtu - head.length;
			this.thread = new Thread(this);
			this.sock = new Socket();
			this.iss = iss;
			if (smss < DEFAULT_MSS) {
				this.smss = DEFAULT_MSS;
			} else if (smss > rmss) {
				this.smss = rmss;
			} else {
				this.smss = smss;
			}
			this.rnxt = irs + 1 + len;
			this.irs = irs;
			this.rmss = rmss;
		}
		
		void start() {
			thread.start();
		}

		@Override
		boolean isClosed() {
			return closing;
		}
		
		@Override
		void close() {
			close0();
			try {
				thread.join();
			} catch (InterruptedException ie) {
			}
		}

		/**
		 * Idempotent and holds the lock; notifyAll wakes the reader thread blocked in output() so
		 * it can throw and exit.
		 */
		private synchronized void close0() {
			if (!closing) {
				closing = true;
				closeSocket();
				if (rtask != null) {
					rtask.cancel();
					rtask = null;
				}
				state = S_CLOSED;
				outused = 0;
				outwin = 0;
				Utilities.clear(outbufs);
				notifyAll();
			}
		}
		
		synchronized boolean input(int seq, int ack, int flags, int win, byte[] buf, int offset, int count) {
			int dif;
			if (state <= S_LISTEN) { // handshake not started yet
				if (state == S_CLOSED) {
					outputRST(tun, daddr, saddr, dport, sport, seq, ack, flags, count);
				}
			} else {
				// process segment's sequence number
				if ((dif = seq - rnxt) != 0) {
					if (dif < 0) {
						// discard SYN if present to process only retransmitted data
						if ((flags & F_SYN) != 0) {
							flags &= ~F_SYN;
							dif += 1;
						}
						// Trims the already received prefix; dif is negative, so offset grows and
						// count shrinks.
						offset -= dif;
						count += dif;
						if (count < 0) {
							// discard segment and send ACK
							if ((flags & F_RST) == 0) {
								output(snxt, rnxt, F_ACK, rwnd);
							}
							return false;
						}
						seq = rnxt;
					} else {
						// out-of-order segment is dropped
						if (dif >= rwnd && (flags & F_RST) == 0) {
							output(snxt, rnxt, F_ACK, rwnd);
						}
						return false;
					}
				}
				if (rwnd > 0) {
					// Data and a SYN together must fit the receive window; if not, the FIN is
					// dropped and data truncated.
					if (count + ((dif = (flags & F_SYN) >> 1)) >= rwnd) {
						if ((flags & F_FIN) != 0) {
							flags &= ~F_FIN;
						}
						count = rwnd - dif;
					}
				} else {
					// discard data and sender's FIN
					count = 0;
					flags &= F_RST | F_ACK | F_URG;
				}
				if ((flags & F_RST) != 0) {
					state = S_CLOSED;
					close0();
				} else if ((flags & F_SYN) != 0) {
					// XOR sets ACK in the reset only when the segment had none.
					output(snxt, seq + 1, F_RST | (flags & F_ACK) ^ F_ACK, 0);
					state = S_CLOSED;
					close0();
				} else if ((flags & F_ACK) != 0) {
					if (ack == snxt) {
						rto = DEFAULT_RTO;
					}
					long otim = 0L;
					// process ACK
					switch (state) {
					case S_SYN_RECEIVED:
						// send RST if ACK is out of the window, otherwise establish connection
						if (snxt - ack >= 0 && ack - suna >= 0) {
							if (ack - suna == 0) {
								break;
							}
							if (rtask != null && rtask.cancel()) {
								rtask = null;
							}
							suna = ack;
							swl1 = seq;
							swl2 = ack;
							swnd = win;
							// Pops queued segments from outhead that this ACK fully covers; otim
							// keeps the send time of the first one still unacknowledged, which
							// rearms the timer below.
							for (; outused > 0; outused--) {
								otim = outtimes[outhead];
								if (outacks[outhead] - ack > 0) {
									break;
								}
								if (--outhead < 0) {
									outhead += OUTPUTQ_SIZE;
								}
								otim = 0L;
							}
							// Window in whole segments, rounded up; e.g. win 1000 with smss 536
							// allows 2 queued segments.
							outwin = (win + smss - 1) / smss;
							notify();
							state = S_ESTABLISHED;
							break;
						}
						output(ack, 0, F_RST, 0);
						return false;
					case S_TIME_WAIT:
						if (ack == snxt) {
							output(snxt, rnxt, F_ACK, rwnd);
						}
						return false;
					default:
						if (snxt - ack < 0) {
							output(snxt, rnxt, F_ACK, rwnd);
							return false;
						}
						if (ack - suna >= 0) {
							if (rtask != null && rtask.cancel()) {
								rtask = null;
							}
							suna = ack;
							// prevent old window update
							if (swl1 - seq < 0 || (swl1 == seq && swl2 - ack <= 0)) {
								swl1 = seq;
								swl2 = ack;
							}
							swnd = win;
							for (; outused > 0; outused--) {
								otim = outtimes[outhead];
								if (outacks[outhead] - ack > 0) {
									break;
								}
								if (--outhead < 0) {
									outhead += OUTPUTQ_SIZE;
								}
								otim = 0L;
							}
							outwin = (win + smss - 1) / smss;
							notify();
							// close connection if our FIN is acknowledged
							switch (state) {
							case S_LAST_ACK:
								if (ack == snxt) {
									state = S_CLOSED;
									close0();
									return false; // delete TCB, enter CLOSED state
								}
								break;
							case S_FIN_WAIT_1:
								if (ack == snxt) {
									state = S_FIN_WAIT_2;
								}
								break;
							case S_CLOSING:
								if (ack == snxt) {
									state = S_TIME_WAIT;
									close0();
								}
								break;
							default:
								break;
							}
						}
						break;
					}
					if (rtask == null && otim > 0L) {
						rtask = new TimeoutTask(this);
						timer.schedule(rtask, new Date(rto + otim));
					}
					if (count > 0 && state >= S_ESTABLISHED && state <= S_FIN_WAIT_2) {
						try {
							os.write(buf, offset, count);
						} catch (IOException ioe) {
							output(snxt, rnxt, F_RST | F_ACK, 0);
							state = S_CLOSED;
							close0();
							return false;
						}
						rnxt += count;
						output(snxt, rnxt, F_ACK, rwnd);
					}
					if ((flags & F_FIN) != 0) {
						rnxt += 1;
						output(snxt, rnxt, F_ACK, rwnd);
						switch (state) {
						case S_SYN_RECEIVED:
						case S_ESTABLISHED:
							state = S_CLOSE_WAIT;
							closeOutput();
							break;
						case S_FIN_WAIT_1:
							state = S_CLOSING;
							break;
						case S_FIN_WAIT_2:
							state = S_TIME_WAIT;
							close0();
							break;
						default:
							break;
						}
					}
				}
			}
			return false;
		}
		
		synchronized void timeout() {
			if (!closing) {
				rtask = null;
				if (outused != 0) {
					// Doubling from 3000 ms reaches the 60000 ms cap after five retries; a timeout
					// at the cap closes the connection.
					if (rto >= MAXIMUM_RTO) {
						state = S_CLOSED;
						close0();
					} else { // retransmit
						if ((rto *= 2) > MAXIMUM_RTO) {
							rto = MAXIMUM_RTO;
						}
						final byte[] buf = outbufs[outhead];
						final int iphlen = IP.getHeaderLength(buf, tun.hlen);
						final int hlen = tun.hlen + iphlen;
						final int snxt = Packet.getInt(buf, hlen + 4);
						final int hlen2 = (buf[hlen + 12] >> 2) & 60;
						final int flags = buf[hlen + 13];
						// Payload length is the IP total length less the IP and TCP headers.
						final int count = Packet.getUShort(buf, tun.hlen + 2) - iphlen - hlen2;
						// Header is rewritten from the template because TCP.output overwrote the
						// checksum and flags region; the data offset is restored afterwards since
						// a SYN carried an option.
						System.arraycopy(head, 0, buf, tun.hlen, head.length);
						buf[hlen + 12] = (byte) (hlen2 << 2);
						TCP.output(tun, saddr, buf, count, snxt, rnxt, flags, rwnd, sum);
						outtimes[outhead] = System.currentTimeMillis();
						rtask = new TimeoutTask(this);
						timer.schedule(rtask, new Date(rto + outtimes[outhead]));
					}
				}
			}
		}
		
		@Override
		public void run() {
			try {
				sock.connect(new InetSocketAddress(
						Utilities.toAddr(daddr), dport));
				final InputStream is;
				// Reuses a buffer the queue returns in place of one it held, avoiding a new
				// allocation per read.
				byte[] buf = outputSYN();
				sock.setOOBInline(true);
				is = sock.getInputStream();
				for (;;) {
					if (buf == null) {
						buf = new byte[hlen + smss];
					}
					System.arraycopy(head, 0, buf, tun.hlen, head.length);
					final int res = is.read(buf, hlen, smss);
					if (res > 0) {
						buf = output(buf, hlen, res, res < smss ? F_PSH | F_ACK : F_ACK, OUTPUT_DATA_STATES);
					} else if (res < 0) {
						outputFIN(buf);
						closeInput();
						break;
					}
				}
			} catch (IOException ioe) {
				reset();
			}
		}
		
		/**
		 * Answers the client's SYN with SYN-ACK carrying the MSS option.
		 * @return previously queued buffer to reuse, if any
		 * @throws IOException
		 */
		private synchronized byte[] outputSYN()
				throws IOException {
			suna = iss;
			snxt = iss;
			swnd = 0; // rely on sender's receive window limit
			swl1 = irs;
			swl2 = iss;
			rnxt = irs + 1;
			rwnd = rmss * 8;
			byte[] buf = new byte[hlen + smss];
			System.arraycopy(head, 0, buf, tun.hlen, head.length);
			// grow TCP data offset by one word to cover the MSS option
			buf[hlen - 8] += 1 << 4;
			// include MSS in options
			buf[hlen + 0] = O_MSS; // option code
			buf[hlen + 1] = 4; // option length
			Packet.putShort(buf, hlen + 2, rmss); // MSS
			buf = output(buf, hlen + 4, 0, F_SYN | F_ACK, OUTPUT_SYN_STATES);
			state = S_SYN_RECEIVED;
			os = sock.getOutputStream();
			return buf;
		}
		
		private synchronized void outputFIN(byte[] buf)
				throws IOException {
			output(buf, hlen, 0, F_FIN | F_ACK, OUTPUT_FIN_STATES);
			if (state != S_CLOSE_WAIT) {
				state = S_FIN_WAIT_1;
			} else {
				state = S_LAST_ACK;
			}
		}
		
		private synchronized byte[] output(byte[] buf, int off, int count, int flags, int mask)
				throws IOException {
			// get number of octets occupied by SYN and/or FIN
			final int synfin = (flags & F_FIN) + ((flags & F_SYN) >> 1);
			while (!closing) {
				// Blocks until the queue has room and the peer window allows another segment; SYN
				// and FIN skip the window check but not the queue limit.
				if (outused < OUTPUTQ_SIZE && (outused < outwin || synfin != 0)) {
					// The check runs after waking, because the state may have changed while
					// blocked.
					if (((1 << state) & mask) == 0) {
						throw new IOException("unexpected TCP state");
					}
					TCP.output(tun, saddr, buf, count, snxt, rnxt, flags, rwnd, sum);
					snxt += count + synfin;
					// The queue grows downward from outhead, wrapping at OUTPUTQ_SIZE.
					int tail = outhead - outused;
					outused += 1;
					if (tail < 0) {
						tail += OUTPUTQ_SIZE;
					}
					final byte[] oldbuf = outbufs[tail];
					outbufs[tail] = buf;
					outacks[tail] = snxt;
					outtimes[tail] = System.currentTimeMillis();
					if (rtask == null) {
						rtask = new TimeoutTask(this);
						timer.schedule(rtask, new Date(rto + outtimes[tail]));
					}
					return oldbuf;
				}
				try {
					wait();
				} catch (InterruptedException ie) {
				}
			}
			throw new IOException("closing while blocked in output");
		}
		
		private synchronized void reset() {
			if ((1 << state & RESET_STATES) != 0) {
				output(snxt, rnxt, F_RST | F_ACK, 0);
			}
			close0();
		}
		
		private void output(int seq, int ack, int flags, int win) {
			final byte[] buf = new byte[tun.hlen + head.length];
			System.arraycopy(head, 0, buf, tun.hlen, head.length);
			TCP.output(tun, saddr, buf, 0, seq, ack, flags, win, sum);
		}
		
		private void closeOutput() {
			try {
				sock.shutdownOutput();
			} catch (IOException ioe) {
			}
		}
		private void closeInput() {
			try {
				sock.shutdownInput();
			} catch (IOException ioe) {
			}
		}
		
		private void closeSocket() {
			closeInput();
			closeOutput();
			try {
				sock.close();
			} catch (IOException ioe) {
			}
		}
		
	}
	
	private static final class TimeoutTask
			extends TimerTask {
		
		/**
		 * Weak reference so a pending timer task does not keep a finished connection alive.
		 */
		private final WeakReference<Connection> conn;
		
		TimeoutTask(Connection conn) {
			this.conn = new WeakReference<Connection>(conn);
		}
		
		@Override
		public void run() {
			final Connection conn = this.conn.get();
			if (conn != null) {
				conn.timeout();
			}
		}
		
	}
	
}
