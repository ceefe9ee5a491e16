/*
 * Answers ICMP messages sent to the tunnel's own address and builds ICMP error messages for the IP
 * layer. An incoming message passes a length check, must be classified by IP.classify as a local
 * target, and must pass its checksum before its type is read; only echo requests get a reply, and
 * input returns false on every path. Each outgoing message goes into a new buffer laid out as
 * tun.hlen spare bytes, a 20-byte IP header from IP.putHeader, the 8-byte ICMP header and the
 * copied payload, and is then passed to tun.output.
 */
package com.misavo.bellator.engine;

final class ICMP {

    static final int HEADER_SIZE = 8;
    static final byte TYPE_ECHO_REPLY = 0;
    static final byte TYPE_DEST_UNREACH = 3;
    static final byte TYPE_SOURCE_QUENCH = 4;
    static final byte TYPE_REDIRECT = 5;
    static final byte TYPE_ECHO = 8;
    static final byte TYPE_TIME_EXCEEDED = 11;
    static final byte TYPE_PARAM_PROBLEM = 12;
    static final byte TYPE_TIMESTAMP = 13;
    static final byte TYPE_TIMESTAMP_REPLY = 14;
    static final byte TYPE_INFO = 15;
    static final byte TYPE_INFO_REPLY = 16;

    private final IP.Tunnel tun;

    ICMP(IP.Tunnel tun) {
        this.tun = tun;

    }

    void close() {
        // nothing to do
    }

    boolean input(int saddr, int daddr, byte[] buf, int off, int len) {
        if (len < HEADER_SIZE)
            return false; // too short
        if (IP.classify(this.tun, saddr, daddr) != IP.TARGET_LOCAL)
            return false; // local only
        byte type = buf[off + 0];
        byte code = buf[off + 1];
        // The sum runs over the whole message with its checksum field in place, so an intact
        // message comes to zero once the result is complemented and masked to 16 bits.
        int sum = 0xFFFF & ~IP.calculateChecksum(0, buf, off, len);
        if (sum != 0)
            return false; // bad checksum
        switch (type) {
            case TYPE_ECHO: {
                int id = Packet.getUShort(buf, off + 4);
                int seq = Packet.getUShort(buf, off + 6);
                // Source and destination are swapped so the reply goes back to the sender, and the
                // identifier, sequence and data after the 8-byte header are echoed unchanged.
                outputEchoReply(daddr, saddr, id, seq, buf, off + 8, len - 8);
                break;
            }
            default:
                break;
        }
        return false;
    }

    void outputEchoReply(int saddr, int daddr, int id, int seq, byte[] xbuf, int xoff, int xlen) {

        // Start of the ICMP header, after the tunnel prefix and the IP header; with hlen 4 it is
        // 24.
        int off = tun.hlen + IP.HEADER_SIZE;
        byte[] buf = new byte[off + HEADER_SIZE + xlen];
        // The length passed is the ICMP message only, 8 + xlen; putHeader adds its own 20 bytes.
        IP.putHeader(buf, tun.hlen, xlen + HEADER_SIZE, IP.PROTO_ICMP, saddr, daddr);
        buf[off++] = TYPE_ECHO_REPLY;
        buf[off++] = 0; // code
        // The sum is seeded with id + seq instead of summing the header bytes, because the first
        // word (type 0, code 0) and the checksum field both count as zero.
        off = Packet.putShort(buf, off, ~IP.calculateChecksum(id + 0 + seq, xbuf, xoff, xlen));
        off = Packet.putShort(buf, off, id);
        off = Packet.putShort(buf, off, seq);
        System.arraycopy(xbuf, xoff, buf, off, xlen);
        tun.output(daddr, buf, buf.length);
    }

    void outputTimeExceeded(int saddr, int daddr, byte[] xbuf, int xoff, int xlen) {
        int off = tun.hlen + IP.HEADER_SIZE;
        byte[] buf = new byte[off + HEADER_SIZE + xlen];
        IP.putHeader(buf, tun.hlen, xlen + HEADER_SIZE, IP.PROTO_ICMP, saddr, daddr);
        buf[off++] = TYPE_TIME_EXCEEDED;
        buf[off++] = 0; // code
        // The seed 0xB00 is the first header word, type 11 in the high byte and code 0 in the low
        // byte; the second word is zero, so only the quoted bytes still need adding.
        off = Packet.putShort(buf, off, ~IP.calculateChecksum(0xB00, xbuf, xoff, xlen));
        off = Packet.putInt(buf, off, 0);
        // In IP.input, the quoted bytes are the offending IP header plus the first 8 bytes of its
        // payload.
        System.arraycopy(xbuf, xoff, buf, off, xlen);
        tun.output(daddr, buf, buf.length);
    }
}
