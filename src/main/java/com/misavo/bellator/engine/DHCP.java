/*
 * Runs a small DHCP server on a tunnel interface. Server.input parses a client's BOOTP/DHCP
 * request, decodes its options into an Options table, answers DISCOVER, REQUEST and RELEASE, and
 * sends the reply through UDP.output. Options turns the type-length-value option area into one
 * Java value per option code, using the OPTIONS table to learn each code's wire type, and writes
 * reply options back in ascending code order. The server holds at most one Binding at a time: the
 * lease for one client, which gets the tunnel address plus one, with the tunnel address as its
 * router.
 */
package com.misavo.bellator.engine;

import java.util.Arrays;

final class DHCP {

	
	// Possible values of the op field
	static final byte C_REQUEST = 1; // Message was sent by the client
	static final byte C_REPLY = 2; // Message was sent by the server

	// Possible values of the flags field
	static final int F_BROADCAST = 0x8000;

	// Possible DHCP message types (the value of the O_MSG option)
	static final byte M_DISCOVER = 1; // Sent by client
	static final byte M_OFFER = 2; // Sent by server
	static final byte M_REQUEST = 3; // Sent by client
	static final byte M_DECLINE = 4; // Sent by client
	static final byte M_ACK = 5; // Sent by server
	static final byte M_NAK = 6; // Sent by server
	static final byte M_RELEASE = 7; // Sent by client
	static final byte M_INFORM = 8; // Sent by client

	static final int SERVER_PORT = 67;
	static final int CLIENT_PORT = 68;
	static final int MAGIC = 0x63_82_53_63;

	/**
	 * Lease in seconds used when the client's request carries no O_LEASE option.
	 */
	static final int DEFAULT_LEASE = 3600;

	/**
	 * One client's lease: the client identity (hardware address and optional client ID) and the
	 * network settings handed out in ACK and OFFER replies.
	 */
	private static final class Binding {

		final long expires;
		final long chaddr;
		final byte[] cid;
		final int addr;
		final int netmask;
		final int[] router;
		final int[] dns;

		Binding(int lease, long chaddr, byte[] cid, int addr, int netmask, int router, String resolver) {
			// Expiry in epoch milliseconds, built from the lease in seconds; for example, 3600
			// becomes 3,600,000 ms after now.
			this.expires = System.currentTimeMillis() + (lease * 1_000);
			this.chaddr = chaddr;
			this.cid = cid;
			this.addr = addr;
			this.netmask = netmask;
			this.router = new int[] {router};

			// Any resolver name other than these two leaves dns null, so the O_DNSSRV option is
			// left out of replies, because encode skips null entries.
			if ("google".equals(resolver)) {
				this.dns = new int[] {DNS.GOOGLE_PRIMARY, DNS.GOOGLE_SECONDARY};
			} else if ("opendns".equals(resolver)) {
				this.dns = new int[] {DNS.OPENDNS_PRIMARY, DNS.OPENDNS_SECONDARY};
			} else {
				this.dns = null;
			}
		}

		/**
		 * Writes the binding's mask, router and DNS list into the reply options; the client's
		 * requested-parameter list is passed in but not consulted.
		 */
		void export(Options opts, byte[] reqparms) {
			opts.setInt(O_SUBNETMASK, netmask);
			opts.setIntVec(O_ROUTER, router);
			opts.setIntVec(O_DNSSRV, dns);
			// Stored as an Integer and encoded as the four bytes 0xFFFFFFFF, which DHCP reads as
			// an infinite lease; the client's requested lease does not reach the reply.
			opts.setInt(O_LEASE, -1);
		}
	}

	/**
	 * The OPTIONS table packs one byte per option code: the low nibble (OT_MASK) is the value
	 * type, OF_VEC marks a list of that type, and OF_EMPTY lets a list option arrive with length
	 * zero. For example, OF_VEC | OT_U32 (0x14) for option 3 means a list of 32-bit addresses.
	 */
	private static final byte OT_MASK = 0x0f;
	private static final byte OF_VEC = 0x10;
	private static final byte OF_EMPTY = 0x20;

	private static final byte OT_FLAG = 0x00;
	private static final byte OT_BOOL = 0x01;
	private static final byte OT_U8 = 0x02;
	private static final byte OT_U16 = 0x03;
	private static final byte OT_U32 = 0x04;
	private static final byte OT_U32X2 = 0x05; // Vector-only pair of U32 values
	private static final byte OT_STRING = 0x06;
	private static final byte OT_OPAQUE = 0x07;
	private static final byte OT_CUSTOM = 0x08;

	static final int O_PAD = 0;
	static final int O_END = 255;

	static final int O_SUBNETMASK = 1;
	static final int O_TIMEOFF = 2;
	static final int O_ROUTER = 3;
	static final int O_TIMESRV = 4;
	static final int O_NAMESRV = 5;
	static final int O_DNSSRV = 6;
	static final int O_LOGSRV = 7;
	static final int O_COOKIESRV = 8;
	static final int O_HOST = 12;
	static final int O_DOMAIN = 15;
	static final int O_IPFWD = 19;
	static final int O_NON_LOCAL_SOURCE_ROUTING = 20;
	static final int O_FILTER = 21;
	static final int O_MAXREASMSZ = 22;

	static final int O_IPTTL = 23;
	static final int O_PMTUAGING = 24;
	static final int O_PMTUPLATEU = 25;
	static final int O_IFMTU = 26;
	static final int O_LOCALSUBNETS = 27;
	static final int O_BROADCAST = 28;
	static final int O_VENDORSPECIFIC = 43;
	static final int O_VENDORCLASSID = 60;
	static final int O_SUBNETSEL = 118;
	static final int O_CLSROUTER = 121;
	static final int O_REQADDR = 50;
	static final int O_RAPID = 80;
	static final int O_MSG = 53;
	static final int O_OVERLOAD = 52;
	static final int O_MAXMSGLEN = 57;
	static final int O_LEASE = 51;
	static final int O_CLIENTID = 61;

	static final int O_SERVERID = 54;
	static final int O_REQPARMS = 55;

	static final int O_T1 = 58;
	static final int O_T2 = 59;

	// Option types indexed by option code, -1 marks unsupported options
	private static final byte[] OPTIONS = { -1, OT_U32, OT_U32, OF_VEC | OT_U32, // 0-3
			OF_VEC | OT_U32, OF_VEC | OT_U32, OF_VEC | OT_U32, OF_VEC | OT_U32, // 4-7
			OF_VEC | OT_U32, OF_VEC | OT_U32, OF_VEC | OT_U32, OF_VEC | OT_U32, // 8-11
			OT_STRING, OT_U16, OT_STRING, OT_STRING, // 12-15
			OT_U32, OT_STRING, OT_STRING, OT_BOOL, // 16-19
			OT_BOOL, OF_VEC | OT_U32X2, OT_U16, OT_U8, // 20-23
			OT_U32, OF_VEC | OT_U16, OT_U16, OT_BOOL, // 24-27
			OT_U32, OT_BOOL, OT_BOOL, OT_BOOL, // 28-31
			OT_U32, OF_VEC | OT_U32X2, OT_BOOL, OT_U32, // 32-35
			OT_BOOL, OT_U8, OT_U32, OT_BOOL, // 36-39
			OT_STRING, OF_VEC | OT_U32, OF_VEC | OT_U32, OT_OPAQUE, // 40-43
			OF_VEC | OT_U32, OF_VEC | OT_U32, OT_U8, OT_STRING, // 44-47
			OF_VEC | OT_U32, OF_VEC | OT_U32, OT_U32, OT_U32, // 48-51
			OT_U8, OT_U8, OT_U32, OF_VEC | OT_U8, // 52-55
			OT_STRING, OT_U16, OT_U32, OT_U32, // 56-59
			OT_OPAQUE, OT_OPAQUE, -1, -1, // 60-63
			OT_STRING, OF_VEC | OT_U32, OT_STRING, OT_STRING, // 64-67
			OF_EMPTY | OF_VEC | OT_U32, OF_VEC | OT_U32, OF_VEC | OT_U32, OF_VEC | OT_U32, // 68-71
			OF_VEC | OT_U32, OF_VEC | OT_U32, OF_VEC | OT_U32, OF_VEC | OT_U32, // 72-75
			OF_VEC | OT_U32, -1, -1, -1, // 76-79
			OT_FLAG, -1, -1, -1, // 80-83
			-1, -1, -1, -1, // 84-87
			-1, -1, -1, -1, // 88-91
			-1, -1, -1, -1, // 92-95
			-1, -1, -1, -1, // 96-99
			-1, -1, -1, -1, // 100-103
			-1, -1, -1, -1, // 104-107
			-1, -1, -1, -1, // 108-111
			-1, -1, -1, -1, // 112-115
			OT_BOOL, -1, OT_U32, -1, // 116-119
			-1, OT_CUSTOM, // 120-121
	};

	/**
	 * Holds one decoded or to-be-encoded value per option code, indexed 0 to 255. The Java type of
	 * each slot follows the option's wire type: Boolean for flags and booleans read off the wire,
	 * Byte for U8, Integer for U16 and U32 scalars, int[] for integer lists and pairs, byte[] for
	 * U8 lists and opaque data, and String for strings. A null slot means the option is absent.
	 */
	private static final class Options {

		private final Object[] values = new Object[256];

		boolean exists(int opt) {
			return values[opt] != null;
		}

		/**
		 * The getters cast without checking, so asking for a type other than the one stored throws
		 * ClassCastException; the no-default forms also throw on an absent option.
		 */
		boolean getBool(int opt, boolean def) {
			Object obj;

			obj = values[opt];
			return obj != null ? ((Boolean)obj).booleanValue() : def;
		}

		byte getByte(int opt) {
			return ((Byte)values[opt]).byteValue();
		}

		byte getByte(int opt, byte def) {
			Object obj;

			obj = values[opt];
			return obj != null ? ((Byte)obj).byteValue() : def;
		}

		byte[] getByteVec(int opt) {
			return (byte[])values[opt];
		}

		int getInt(int opt) {
			return ((Integer)values[opt]).intValue();
		}

		int getInt(int opt, int def) {
			Object obj;

			obj = values[opt];
			return obj != null ? ((Integer)obj).intValue() : def;
		}

		/**
		 * Stores a marker object rather than a Boolean; encode only checks that the slot is
		 * non-null before it writes a zero-length flag option.
		 */
		void setFlag(int opt, boolean flag) {
			values[opt] = flag ? new Object() : null;
		}

		void setByte(int opt, byte value) {
			values[opt] = new Byte(value);
		}

		void setByteVec(int opt, byte[] values) {
			this.values[opt] = values;
		}

		void setInt(int opt, int value) {
			values[opt] = new Integer(value);
		}

		void setIntVec(int opt, int[] values) {
			this.values[opt] = values;
		}

		/**
		 * Writes every set option from code 1 to 254 as code, length, value, then one END byte,
		 * and returns the offset just past END. It throws IllegalArgumentException when an option
		 * has no wire type or would run past end. Only flag, boolean, U8, U16, U32 and opaque
		 * types have cases here, so set options of any other type are not written.
		 */
		int encode(byte[] buf, int off, int end) {
			int opt;

			for (opt = 1; opt < 255; opt++) {
				Object obj;

				obj = values[opt];
				if (obj != null) {
					int typ;

					typ = OPTIONS[opt];
					if (typ < 0) {
						throw new IllegalArgumentException();
					}

					// ok is true for a scalar option and false for a list; the list cases below
					// hand off to the vector writers.
					boolean ok = (typ & OF_VEC) == 0;

					switch (typ & OT_MASK) {
					case OT_FLAG: {
						if (off + 2 > end) {
							throw new IllegalArgumentException();
						}

						buf[off++] = (byte)opt;
						buf[off++] = 0;
						break;
					}
					case OT_BOOL: {
						if (off + 2 + 1 > end) {
							throw new IllegalArgumentException();
						}

						buf[off++] = (byte)opt;
						buf[off++] = 1;
						buf[off++] = (byte)(((Boolean)obj).booleanValue() ? 1 : 0);
						break;
					}
					case OT_U8: {
						if (!ok) {
							throw new IllegalArgumentException();
						}

						if (off + 2 + 1 > end) {
							throw new IllegalArgumentException();
						}

						buf[off++] = (byte)opt;
						buf[off++] = 1;
						buf[off++] = (byte)obj;
						break;
					}
					case OT_U16: {
						if (ok) {
							if (off + 2 + 2 > end) {
								throw new IllegalArgumentException();
							}

							buf[off++] = (byte)opt;
							buf[off++] = 2;

							off = Packet.putShort(buf, off, ((Integer)obj).intValue());
						} else {
							off = writeIntVec(buf, off, end, opt, (int[])obj, 2);
						}

						break;
					}
					case OT_U32: {
						if (ok) {
							if (off + 2 + 4 > end) {
								throw new IllegalArgumentException();
							}

							buf[off++] = (byte)opt;
							buf[off++] = 4;

							off = Packet.putInt(buf, off, ((Integer)obj).intValue());
						} else {
							off = writeIntVec(buf, off, end, opt, (int[])obj, 4);
						}

						break;
					}
					case OT_OPAQUE: {
						off = writeByteVec(buf, off, end, opt, (byte[])obj);
						break;
					}
					}
				}
			}

			// At least one byte must remain for the END marker that always ends the option area.
			if (off >= end) {
				throw new IllegalArgumentException();
			}

			buf[off++] = (byte)O_END;

			return off;
		}

		private int writeByteVec(byte[] buf, int off, int end, int opt, byte[] vec) {
			int len;

			len = vec.length;
			// The one-byte length field caps the payload at 255 bytes.
			if (len > 255 || off + 2 + len > end) {
				throw new IllegalArgumentException();
			}

			buf[off++] = (byte)opt;
			buf[off++] = (byte)len;

			System.arraycopy(vec, 0, buf, off, len);
			off += len;

			return off;
		}

		private int writeIntVec(byte[] buf, int off, int end, int opt, int[] vec, int size) {
			int len;

			// Payload length is element size times count. For example, two DNS servers at 4 bytes
			// each give len 8, so the option is written as 6, 8, then the two addresses.
			len = size * vec.length;
			if (len > 255 || off + 2 + len > end) {
				throw new IllegalArgumentException();
			}

			buf[off++] = (byte)opt;
			buf[off++] = (byte)len;

			// end is reused as the payload end, so the loop writes exactly len bytes, one element
			// per pass.
			end = off + len;

			for (int i = 0; off < end; i++) {
				if (size == 4) {
					off = Packet.putInt(buf, off, vec[i]);
				} else {
					off = Packet.putShort(buf, off, vec[i]);
				}
			}

			return off;
		}

		/**
		 * Parses options between off and end, skipping PAD and stopping at END, and merges them
		 * into values, so it can be called again for the sname and file areas. It throws
		 * IllegalArgumentException on a truncated option, a wrong length for the type, an empty
		 * list without OF_EMPTY, or a repeated scalar; the caller treats any of these as a bad
		 * packet.
		 */
		void decode(byte[] buf, int off, int end) {
			while (off < end) {
				int opt, len, typ;

				opt = buf[off++] & 255;
				switch (opt) {
				case O_PAD:
					continue;
				case O_END:
					return;
				}

				// The length byte is read and checked against end before the code is looked up, so
				// even an unknown or unsupported option must fit in the buffer to be skipped.
				if (off >= end) {
					throw new IllegalArgumentException();
				}
				len = buf[off++] & 255;
				int optoff = off;
				off += len;
				if (off > end) {
					throw new IllegalArgumentException();
				}

				// Codes past the table, and those marked -1, are stepped over.
				if (opt >= OPTIONS.length) {
					continue;
				}
				typ = OPTIONS[opt];
				if (typ < 0) {
					continue;
				}

				boolean ok = (typ & OF_VEC) == 0;

				// A zero-length list is dropped silently only when its table entry allows it, as
				// option 68 does; any other empty list rejects the packet.
				if (!ok && len == 0) {
					if ((typ & OF_EMPTY) != 0) {
						continue;
					}
					throw new IllegalArgumentException();
				}

				switch (typ & OT_MASK) {
				case OT_FLAG: {
					if (!ok || len != 0 || values[opt] != null) {
						throw new IllegalArgumentException();
					}
					values[opt] = new Boolean(true);
					break;
				}
				case OT_BOOL: {
					if (!ok || len != 1 || values[opt] != null) {
						throw new IllegalArgumentException();
					}
					values[opt] = new Boolean(buf[optoff] != 0);
					break;
				}
				// A U8 list merges into any earlier list, while a scalar U8 has no duplicate
				// check, so a later copy replaces an earlier one.
				case OT_U8: {
					if (!ok) {
						readByteVec(buf, optoff, off, opt);
					} else {
						if (len != 1) {
							throw new IllegalArgumentException();
						}
						values[opt] = new Byte(buf[optoff]);
					}

					break;
				}
				case OT_U16: {
					if (ok) {
						if (len != 2 || values[opt] != null) {
							throw new IllegalArgumentException();
						}
						values[opt] = new Integer(Packet.getUShort(buf, optoff));
					} else {
						if ((len & 1) != 0) {
							throw new IllegalArgumentException();
						}

						readIntVec(buf, optoff, off, opt, len >> 1, 2);
					}

					break;
				}
				case OT_U32: {
					if (ok) {
						if (len != 4 || values[opt] != null) {
							throw new IllegalArgumentException();
						}
						values[opt] = new Integer(Packet.getInt(buf, optoff));
					} else {
						if ((len & 3) != 0) {
							throw new IllegalArgumentException();
						}

						readIntVec(buf, optoff, off, opt, len >> 2, 4);
					}

					break;
				}
				case OT_U32X2: {
					if (ok || (len & 7) != 0) {
						throw new IllegalArgumentException();
					}

					readIntX2Vec(buf, optoff, off, opt, len >> 3);
					break;
				}
				// For strings the first copy wins and later copies are ignored. Each byte maps to
				// one char with the same code, and a single NUL is accepted only as the last byte,
				// so "abc\0" decodes to "abc".
				case OT_STRING: {
					if (values[opt] != null) {
						continue;
					}
					if (len == 0) {
						throw new IllegalArgumentException();
					}
					StringBuilder sbuf = new StringBuilder(off - optoff);
					for (int i = optoff; i < off;) {
						int ch = buf[i++] & 255;
						if (ch != 0) {
							sbuf.append((char)ch);
						} else if (i != off) {
							// Only a trailing NUL is allowed
							throw new IllegalArgumentException();
						}
					}
					values[opt] = sbuf.toString();
					break;
				}
				case OT_OPAQUE: {
					byte[] opaque;

					if (len == 0 || values[opt] != null) {
						throw new IllegalArgumentException();
					}
					opaque = new byte[len];
					System.arraycopy(buf, optoff, opaque, 0, len);
					values[opt] = opaque;
					break;
				}
				}
			}
		}

		/**
		 * Appends the bytes of a repeated option to the list already stored, leaving out any byte
		 * value already present. The new array is sized for every incoming byte, so when values
		 * are skipped its unused tail stays zero.
		 */
		private void readByteVec(byte[] buf, int off, int end, int opt) {
			byte[] vec;
			int n;

			vec = (byte[])values[opt];
			if (vec == null) {
				n = 0;
				vec = new byte[end - off];
			} else {
				n = vec.length;
				byte[] tmp = new byte[n + end - off];
				System.arraycopy(vec, 0, tmp, 0, n);
				vec = tmp;
			}

			// Duplicate values are skipped
			for (; off < end; off++) {
				byte val;
				boolean dup;

				val = buf[off];
				dup = false;
				for (int i = n; --i >= 0;) {
					if (vec[i] == val) {
						dup = true;
						break;
					}
				}
				if (!dup) {
					vec[n++] = val;
				}
			}

			values[opt] = vec;
		}

		/**
		 * Appends count values of size bytes each to the stored list; unlike the byte list, a
		 * value that repeats any earlier one throws instead of being skipped.
		 */
		private void readIntVec(byte[] buf, int off, int end, int opt, int count, int size) {
			int[] vec;
			int n;

			vec = (int[])values[opt];
			if (vec == null) {
				n = 0;
				vec = new int[count];
			} else {
				n = vec.length;
				int[] tmp = new int[n + count];
				System.arraycopy(vec, 0, tmp, 0, n);
				vec = tmp;
			}

			for (; off < end; off += size) {
				int val;

				if (size == 4) {
					val = Packet.getInt(buf, off);
				} else {
					val = Packet.getUShort(buf, off);
				}
				for (int i = n; --i >= 0;) {
					if (vec[i] == val) {
						throw new IllegalArgumentException();
					}
				}
				vec[n++] = val;
			}

			values[opt] = vec;
		}

		/**
		 * Appends count pairs of 32-bit values, stored flat as first, second, first, second, and
		 * rejects a pair equal to one already stored.
		 */
		private void readIntX2Vec(byte[] buf, int off, int end, int opt, int count) {
			int[] vec;
			int n;

			vec = (int[])values[opt];
			if (vec == null) {
				n = 0;
				vec = new int[count * 2];
			} else {
				n = vec.length;
				int[] tmp = new int[count * 2 + n];
				System.arraycopy(vec, 0, tmp, 0, n);
				vec = tmp;
			}

			// Each pass moves off by 4 twice, so a pass consumes one 8-byte pair.
			for (; off < end; off += 4) {
				int val1, val2;

				val1 = Packet.getInt(buf, off);
				off += 4;
				val2 = Packet.getInt(buf, off);

				// i is decremented twice per pass so the check visits whole pairs: with n = 4 it
				// compares vec[2],vec[3] and then vec[0],vec[1].
				for (int i = n; --i >= 0;) {
					if (vec[--i] == val1 && vec[i + 1] == val2) {
						throw new IllegalArgumentException();
					}
				}

				vec[n++] = val1;
				vec[n++] = val2;
			}

			values[opt] = vec;
		}
	}

	/**
	 * Answers requests arriving on the tunnel; input is the single entry point, and replies are
	 * written through the tunnel with UDP.output.
	 */
	static final class Server {

		private final Engine.Options options;
		private final IP.Tunnel tun;
		/**
		 * The one live binding, or null when no client holds a lease; find, add and remove are its
		 * only users.
		 */
		private Binding cfg;

		Server(Engine.Options options, IP.Tunnel tun) {
			this.options = options;
			this.tun = tun;
		}

		void close() {}

		/**
		 * Takes the UDP payload at buf[off..off+len) with its addresses and ports, and either
		 * drops the packet or sends one reply. Requests that are malformed, not from an Ethernet
		 * client, or of a type other than DISCOVER or REQUEST get no reply.
		 */
		void input(int saddr, int daddr, int sport, int dport, byte[] buf, int off, int len) {
			int op, htype, hwlen, hops, xid, secs, flags;
			int ciaddr, yiaddr, siaddr, giaddr;
			long chaddr;

			// 236 bytes is the fixed BOOTP header before the magic cookie; shorter payloads, or
			// traffic not from the client port to the server port, are ignored.
			if (len < 236 || sport != CLIENT_PORT || dport != SERVER_PORT) {
				return;
			}

			op = buf[off + 0];
			htype = buf[off + 1];
			hwlen = buf[off + 2];
			hops = buf[off + 3];
			xid = Packet.getInt(buf, off + 4);
			secs = Packet.getUShort(buf, off + 8);
			flags = Packet.getShort(buf, off + 10);
			ciaddr = Packet.getInt(buf, off + 12);
			yiaddr = Packet.getInt(buf, off + 16);
			siaddr = Packet.getInt(buf, off + 20);
			giaddr = Packet.getInt(buf, off + 24);
			chaddr = Packet.getMAC48(buf, off + 28);
			if (op != C_REQUEST || htype != ARP.HW_ETH || hwlen != 6) {
				return;
			}

			Options opts;
			int end;

			opts = new Options();
			end = off + len;
			// The 44 bytes cover op through the 16-byte chaddr field; the next step skips the
			// 64-byte sname and 128-byte file fields, landing on the magic cookie at offset 236.
			off += 44;

			off += 64 + 128;
			if (off + 4 > end) {
				return;
			}
			try {
				if (Packet.getInt(buf, off) != MAGIC) {
					return;
				}
				// Options after the cookie are decoded first because O_OVERLOAD, found there, says
				// whether the sname and file fields also hold options: 1 means file, 2 means
				// sname, 3 means both, which sit next to each other and are decoded as one range.
				opts.decode(buf, off + 4, end);

				switch (opts.getByte(O_OVERLOAD, (byte)0)) {
				case 1:
					opts.decode(buf, off - 128, off);
					break;
				case 2:
					opts.decode(buf, off - 64 - 128, off - 128);
					break;
				case 3:
					opts.decode(buf, off - 64 - 128, off);
					break;
				}
			} catch (RuntimeException e) {
				return;
			}

			int lease;

			// The client's requested lease sets the binding's expiry; without one it is
			// DEFAULT_LEASE.
			lease = opts.getInt(O_LEASE, DEFAULT_LEASE);

			byte[] cid;

			cid = opts.getByteVec(O_CLIENTID);
			// Maximum DHCP message size minus IP and UDP headers
			len = opts.getInt(O_MAXMSGLEN, IP.EMTU_S) - IP.HEADER_SIZE - UDP.HEADER_SIZE;
			// 548 bytes is the 236-byte fixed header plus the 312-byte option area that DHCP
			// requires a client to accept; a smaller limit leaves no room for a reply, so the
			// request is dropped. Otherwise len becomes the reply's payload size.
			if (len < 548) {
				return;
			}

			int msg, dst;
			final int ifaddr = tun.addr;
			final int ifnetmask = tun.netmask;

			Binding cfg;
			Options ropts = new Options();

			// A message without a type, such as a plain BOOTP request, reads as 0 and is ignored.
			msg = opts.getByte(O_MSG, (byte)0);
			switch (msg) {
			case M_DISCOVER: {
				// A known client keeps its binding; a new one replaces nothing, because find only
				// returns a binding the same client holds.
				cfg = find(chaddr, cid);
				if (cfg == null) {
					// New request
					cfg = new Binding(lease, chaddr, cid, ifaddr + 1, ifnetmask, ifaddr, options.getResolver());

					add(cfg);
				}

				ciaddr = 0;
				yiaddr = cfg.addr;
				siaddr = ifaddr;

				ropts.setInt(O_SERVERID, ifaddr);

				// Rapid commit: acknowledge without an offer
				if (opts.getBool(O_RAPID, false)) {
					msg = M_ACK;
					ropts.setFlag(O_RAPID, true);
				} else {
					msg = M_OFFER;
				}

				cfg.export(ropts, opts.getByteVec(O_REQPARMS));
				break;
			}
			case M_REQUEST: {
				cfg = find(chaddr, cid);
				if (cfg == null) {
					// A REQUEST from a client other than the one holding the single binding is
					// ignored.
					if (this.cfg != null) {
						return;
					}

					// No previous DHCPDISCOVER
					cfg = new Binding(lease, chaddr, cid, ifaddr + 1, ifnetmask, ifaddr, options.getResolver());

					add(cfg);
				}

				// A server ID marks a client selecting an offer: another server's ID means it
				// picked someone else, so the binding is dropped with no reply, and our own ID
				// requires ciaddr to be 0. Without a server ID, exactly one of ciaddr or a
				// requested address must be present.
				if (opts.exists(O_SERVERID)) {
					if (opts.getInt(O_SERVERID) != ifaddr) {
						remove(cfg);
						return;
					} else {
						// Protocol violation
						if (ciaddr != 0) {
							return;
						}
					}
				} else {
					// Protocol violation
					if ((ciaddr != 0) == opts.exists(O_REQADDR)) {
						return;
					}
				}

				// The address checked is the requested address when ciaddr is 0, otherwise ciaddr.
				// An ACK is sent only if it equals the bound address; for example, a request for
				// tunnel address + 2 gets a NAK.
				if (ciaddr == 0) {
					if (opts.getInt(O_REQADDR, 0) == cfg.addr) {
						msg = M_ACK;
					} else {
						msg = M_NAK;
					}
				} else {
					if (ciaddr == cfg.addr) {
						msg = M_ACK;
					} else {
						msg = M_NAK;
					}
				}

				ropts.setInt(O_SERVERID, ifaddr);

				if (msg == M_ACK) {
					yiaddr = cfg.addr;
					siaddr = ifaddr;

					cfg.export(ropts, opts.getByteVec(O_REQPARMS));
				} else {
					// A NAK carries no addresses, and zeroing ciaddr keeps it from being chosen as
					// the unicast target below.
					yiaddr = 0;
					siaddr = 0;
					ciaddr = 0;
				}
				break;
			}
			case M_RELEASE: {
				// A RELEASE must name this server; the binding is dropped and, as DHCP defines, no
				// reply is sent.
				if (opts.getInt(O_SERVERID, 0) != ifaddr) {
					return;
				}

				cfg = find(chaddr, cid);
				if (cfg != null) {
					remove(cfg);
				}
				return;
			}
			default:
				return;
			}

			ropts.setByte(O_MSG, (byte)msg);

			// Destination choice: a relay agent (giaddr set) gets the reply on the server port; a
			// NAK is always broadcast; otherwise a client with ciaddr gets a unicast and any other
			// client a broadcast.
			if (giaddr != 0) {
				dst = giaddr;
				dport = SERVER_PORT;
			} else if (msg == M_NAK) {
				dst = IP.ADDR_BROADCAST;
				dport = CLIENT_PORT;
			} else {
				if (ciaddr != 0) {
					dst = ciaddr;
					dport = CLIENT_PORT;
				} else {
					dst = IP.ADDR_BROADCAST;
					dport = CLIENT_PORT;
				}
			}

			// Room for the link, IP and UDP headers
			buf = new byte[tun.hlen + IP.HEADER_SIZE + UDP.HEADER_SIZE + len];
			// The payload starts after space left for the link, IP and UDP headers, so UDP.output
			// can fill them in front of it in the same buffer.
			off = tun.hlen + IP.HEADER_SIZE + UDP.HEADER_SIZE;

			// hops and secs are zero in the reply, while xid and flags are echoed so the client
			// can match the reply to its request.
			buf[off++] = C_REPLY;
			buf[off++] = (byte)htype;
			buf[off++] = (byte)hwlen;
			buf[off++] = 0;
			off = Packet.putInt(buf, off, xid); // xid
			off = Packet.putShort(buf, off, 0);
			off = Packet.putShort(buf, off, flags);
			off = Packet.putInt(buf, off, ciaddr);
			off = Packet.putInt(buf, off, yiaddr);
			off = Packet.putInt(buf, off, siaddr);
			off = Packet.putInt(buf, off, giaddr);
			off = Packet.putMAC48(buf, off, chaddr);
			// putMAC48 fills only 6 of chaddr's 16 bytes; the rest, sname and file stay zero
			// because the buffer is new.
			off += 10 + 64 + 128; // Hardware address padding, sname and file

			off = Packet.putInt(buf, off, MAGIC); // Magic cookie

			// A client sending this vendor class gets the class echoed plus a fixed
			// vendor-specific option.
			if (Arrays.equals(MSFT_50, opts.getByteVec(O_VENDORCLASSID))) {
				ropts.setByteVec(O_VENDORCLASSID, MSFT_50);
				ropts.setByteVec(O_VENDORSPECIFIC, new byte[] {3, 4, 0, 0, 0, 1});
			}

			// encode throws if the options and END do not fit in the buffer sized from the
			// client's maximum message length.
			off = ropts.encode(buf, off, buf.length);

			// The length passed is the DHCP payload alone: the offset after END minus the reserved
			// header space.
			UDP.output(tun, buf, off - (tun.hlen + IP.HEADER_SIZE + UDP.HEADER_SIZE), ifaddr, dst, SERVER_PORT, dport);
		}

		private static final byte[] MSFT_50 = {77, 83, 70, 84, 32, 53, 46, 48}; // "MSFT 5.0"

		/**
		 * Matches when both client IDs are null or hold equal bytes, and, when there is no client
		 * ID, the hardware address also matches. For example, two requests without client IDs from
		 * different MACs do not match, but the same client ID matches whatever the MAC.
		 */
		private Binding find(long chaddr, byte[] cid) {
			return cfg != null && Arrays.equals(cid, cfg.cid) && (cid != null || chaddr == cfg.chaddr) ? cfg : null;
		}

		private void add(Binding cfg) {
			this.cfg = cfg;
		}

		/**
		 * Clears the single binding whatever argument is passed.
		 */
		private void remove(Binding cfg) {
			this.cfg = null;
		}
	}
}
