/*
 * A test-side peer for the phone's USB port over a loopback TCP socket. send wraps an Ethernet
 * frame in the port's 4-byte header and receive unwraps one; static builders produce IPv4, UDP and
 * TCP packets with correct checksums. Tests build a packet with ipPacket, udp or tcp, send it with
 * sendIp, then read replies with receive. They pick the replies apart with proto, sport, dport,
 * tcpFlags and data at the fixed offsets IP and L4, which assume a 20-byte IP header. Each
 * instance owns one socket, closed through try-with-resources.
 */
package com.misavo.bellator.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.function.Predicate;

/**
 * A computer attached to the phone's port 33333, speaking USBPort's framing: 2-byte signature,
 * little-endian length, Ethernet header. Builds its own frames and checksums.
 */
final class Host implements AutoCloseable {

	/**
	 * The phone's MAC and IP on the USB link, and ME, the address its DHCP server hands to the
	 * host.
	 */
	static final long PHONE_MAC = 0x02006d736262L;
	static final int PHONE = ip("192.168.117.1");
	static final int ME = ip("192.168.117.2");

	final long mac;
	final Socket sock;
	private final DataInputStream in;

	Host(long mac) throws IOException {
		this.mac = mac;
		this.sock = new Socket("127.0.0.1", 33333);
		// A 3-second default; each receive(int) call replaces it.
		this.sock.setSoTimeout(3000);
		this.in = new DataInputStream(sock.getInputStream());
	}

	@Override
	public void close() throws IOException {
		sock.close();
	}

	static int ip(String dotted) {
		try {
			return ByteBuffer.wrap(InetAddress.getByName(dotted).getAddress()).getInt();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Adds big-endian 16-bit words to sum, padding an odd last byte with zero, folds carries into
	 * the low 16 bits and returns the complement. For the bytes 08 00 alone the sum is 0x0800 and
	 * the result 0xf7ff.
	 */
	static int checksum(int sum, byte[] b, int off, int len) {
		for (int i = 0; i < len; i += 2) {
			sum += (b[off + i] & 0xff) << 8 | (i + 1 < len ? b[off + i + 1] & 0xff : 0);
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xffff) + (sum >>> 16);
		}
		return ~sum & 0xffff;
	}

	void send(long dst, int proto, byte[] payload) throws IOException {
		int n = 14 + payload.length;
		ByteBuffer f = ByteBuffer.allocate(4 + n);
		// The signature is XORed with the frame length n, and n follows little-endian. A 28-byte
		// ARP body gives n = 42, written as bytes 42 and 0.
		f.putShort((short)(0xe59c ^ n)).put((byte)n).put((byte)(n >> 8));
		f.putShort((short)(dst >> 32)).putInt((int)dst).putShort((short)(mac >> 32)).putInt((int)mac);
		f.putShort((short)proto).put(payload);
		sock.getOutputStream().write(f.array());
	}

	/** The next frame's Ethernet header and payload, or null when none comes in time. */
	ByteBuffer receive(int millis) throws IOException {
		sock.setSoTimeout(millis);
		try {
			int sig = in.readUnsignedShort();
			int n = in.readUnsignedByte() | in.readUnsignedByte() << 8;
			// A bad signature throws IOException rather than returning null, so null always means
			// a timeout.
			if ((sig ^ n) != 0xe59c) {
				throw new IOException("bad signature");
			}
			byte[] frame = new byte[n];
			in.readFully(frame);
			return ByteBuffer.wrap(frame);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** The first frame the test accepts, skipping others; null when none comes in time. */
	ByteBuffer receive(Predicate<ByteBuffer> wanted) throws IOException {
		// One 3-second deadline covers every skipped frame, and each read gets only the time left.
		// The int cast holds because left never exceeds 3000.
		long end = System.currentTimeMillis() + 3000;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			ByteBuffer f = receive((int)left);
			if (f == null) {
				return null;
			}
			if (wanted.test(f)) {
				return f;
			}
		}
		return null;
	}

	static byte[] ipPacket(int src, int dst, int proto, byte[] payload) {
		ByteBuffer p = ByteBuffer.allocate(20 + payload.length);
		// Version 4 with 5 header words, TOS 0, total length, id 1, no fragmenting, TTL 64,
		// protocol, a zero checksum, then the addresses. The checksum over those 20 bytes is
		// written at offset 10 before the payload is appended.
		p.put((byte)0x45).put((byte)0).putShort((short)(20 + payload.length)).putShort((short)1).putShort((short)0);
		p.put((byte)64).put((byte)proto).putShort((short)0).putInt(src).putInt(dst);
		p.putShort(10, (short)checksum(0, p.array(), 0, 20));
		p.put(payload);
		return p.array();
	}

	/** UDP or TCP (proto 17 or 6) with its pseudo-header checksum at csumAt. */
	static byte[] transport(int src, int dst, int proto, byte[] segment, int csumAt) {
		// Seeds the sum with the pseudo-header: protocol, segment length and each address as two
		// 16-bit halves. The segment's checksum field is still zero when it is summed.
		int sum = proto + segment.length + (src >>> 16) + (src & 0xffff) + (dst >>> 16) + (dst & 0xffff);
		ByteBuffer.wrap(segment).putShort(csumAt, (short)checksum(sum, segment, 0, segment.length));
		return ipPacket(src, dst, proto, segment);
	}

	static byte[] udp(int src, int dst, int sport, int dport, byte[] data) {
		ByteBuffer u = ByteBuffer.allocate(8 + data.length);
		u.putShort((short)sport).putShort((short)dport).putShort((short)(8 + data.length)).putShort((short)0).put(data);
		// The UDP checksum sits at offset 6 of the segment; TCP's at 16.
		return transport(src, dst, 17, u.array(), 6);
	}

	static byte[] tcp(int src, int dst, int sport, int dport, int seq, int ack, int flags, byte[] data) {
		ByteBuffer t = ByteBuffer.allocate(20 + data.length);
		t.putShort((short)sport).putShort((short)dport).putInt(seq).putInt(ack);
		// 0x50 is a data offset of 5 words, so there are no options. The window is 65535, and the
		// checksum and urgent pointer start at zero.
		t.put((byte)0x50).put((byte)flags).putShort((short)65535).putInt(0).put(data);
		return transport(src, dst, 6, t.array(), 16);
	}

	void sendIp(byte[] packet) throws IOException {
		send(PHONE_MAC, 0x0800, packet);
	}

	/** Offsets into a received frame. */
	static final int IP = 14, L4 = 34;

	/**
	 * Returns -1 for frames that are not IPv4. The protocol byte is at offset 9 of the IP header.
	 */
	static int proto(ByteBuffer f) {
		return f.getShort(12) == 0x0800 ? f.get(IP + 9) : -1;
	}

	static int sport(ByteBuffer f) {
		return f.getShort(L4) & 0xffff;
	}

	static int dport(ByteBuffer f) {
		return f.getShort(L4 + 2) & 0xffff;
	}

	static int tcpFlags(ByteBuffer f) {
		return f.get(L4 + 13) & 0xff;
	}

	/** Payload of a received UDP datagram or TCP segment. */
	static byte[] data(ByteBuffer f) {
		int total = f.getShort(IP + 2) & 0xffff;
		// TCP data starts after the data-offset nibble times 4 bytes, UDP data after 8. The end
		// comes from the IP total length, so Ethernet padding is left out.
		int start = proto(f) == 6 ? L4 + ((f.get(L4 + 12) >> 4) & 0xf) * 4 : L4 + 8;
		byte[] d = new byte[IP + total - start];
		f.get(start, d);
		return d;
	}
}
