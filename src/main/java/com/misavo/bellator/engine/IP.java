/*
 * Parses IPv4 packets read from the tunnel and hands valid payloads to TCP, UDP or ICMP handlers
 * built on the same Tunnel. Version, header length, total length and header checksum are checked
 * first; a packet with TTL zero gets an ICMP time-exceeded message, and fragments go to
 * reassembly. The static helpers classify address pairs for the handlers and write outgoing IPv4
 * headers, with checksums done by native routines from the bellator-jni library loaded when the
 * class initializes. Tunnel supplies the local address, netmask, reserved prefix length and output
 * path that every handler writes through.
 */
package com.misavo.bellator.engine;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

final class IP {

    static final int EMTU_S = 576;
    static final int EMTU_R = 4096;
    static final int HEADER_SIZE = 20;

    static final int ADDR_BROADCAST = -1;// 255.255.255.255
    static final int ADDR_ANY = 0;
    /**
     * The rejection value of classify is 0, which differs from all three TARGET values.
     */
    static final int MALFORMED = ADDR_ANY;
    static final int TARGET_LOCAL = 1;
    static final int TARGET_INTERNET = 2;
    static final int TARGET_BROADCAST = 3;

    /**
     * Inclusive bounds, compared as signed ints by isMobihandAddress.
     */
    private static final int ADDR_MOBIHAND_MIN = 1652675219;
    private static final int ADDR_MOBIHAND_MAX = 1652675224;

    static final byte PROTO_ICMP = 1;
    static final byte PROTO_IGMP = 2;
    static final byte PROTO_TCP = 6;
    static final byte PROTO_UDP = 17;

    static final int VERSION = 4;
    static final int IHL = 5; // header length in 32-bit units
    static final int F_EC = 0x8000; // reserved/evil bit
    static final int F_DF = 0x4000; // Don't Fragment
    static final int F_MF = 0x2000; // More Fragment
    static final int FRAGOFF_MASK = 0x1FFF;

    /**
     * Shared by every instance and thread; each header written by completeHeader or putHeader
     * takes the next value as its identification field.
     */
    private static final AtomicInteger nextfragid = new AtomicInteger();

    private final Tunnel tun;
    private final ICMP icmp;
    private final UDP udp;
    private final TCP tcp;

    IP(Engine.Options options, Tunnel tun) throws IOException {
        this.tun = tun;
        this.icmp = new ICMP(tun);
        this.udp = new UDP(options, tun);
        this.tcp = new TCP(options, tun);
    }

    void close() {
        icmp.close();
        udp.close();
        tcp.close();
    }

    boolean input(byte[] buf, int off, int len) {
        if (len < HEADER_SIZE)
            return false; // too short

        // The byte is signed, so a first byte with its high bit set gives a negative version and
        // is rejected; 0x45 gives 4.
        int ver = buf[off + 0];
        ver >>= 4;
        if (ver != VERSION)
            return false; // not adapted
        // IHL times 4, kept in the range 0 to 60: 0x45 shifts to 0x114, and masking with 0x3C
        // leaves 20.
        int hlen = buf[off + 0] << 2;
        hlen &= 0x3C;
        if (hlen < HEADER_SIZE)
            return false; // header length too small
        int tlen = Packet.getUShort(buf, off + 2);
        // Bytes past tlen in the buffer are ignored, and tlen must at least cover the header.
        if (len < tlen || tlen < hlen)
            return false; // malformed

        int id = Packet.getUShort(buf, off + 4);
        // A signed read is enough because only the flag and offset bits are tested.
        int frag = Packet.getShort(buf, off + 6);
        byte ttl = buf[off + 8];
        byte proto = buf[off + 9];
        int saddr = Packet.getInt(buf, off + 12);
        int daddr = Packet.getInt(buf, off + 16);
        // The length is given in 32-bit words, so options are included in the checksum.
        int sum = calculateHeaderChecksum(buf, off, hlen >> 2);
        sum = 0xFFFF & ~sum;

        if (sum != 0)
            return false; // bad checksum
        if (ttl == 0)
        {
            // The reply quotes the header plus 8 payload bytes, and is sent only when the packet
            // holds that many bytes.
            if (hlen + 8 <= tlen)
                icmp.outputTimeExceeded(tun.addr, saddr, buf, off, hlen + 8);
            return false;
        }

        // From here off and len describe the payload alone, taken from tlen rather than the buffer
        // length.
        off += hlen;
        len = tlen - hlen;

        // A set MF bit or a nonzero offset marks a fragment; DF and the reserved bit play no part
        // in this test.
        if ((frag & (F_MF | FRAGOFF_MASK)) != 0) // this is a fragmented packet
            return reassembly(id, frag, proto, saddr, daddr, buf, off, len);
        if (proto == PROTO_TCP)
            return tcp.input(saddr, daddr, buf, off, len);
        if (proto == PROTO_UDP)
            return udp.input(saddr, daddr, buf, off, len);
        if (proto == PROTO_ICMP)            
            return icmp.input(saddr, daddr, buf, off, len);
        
        // Any other protocol, IGMP included, is dropped.
        return false; // drop packet
    }

    private boolean reassembly(int id, int frag, byte proto, int saddr,
                               int daddr, byte[] buf, int off, int len) {
        return false;
    }


    static boolean isMobihandAddress(int addr) {
        return (ADDR_MOBIHAND_MIN <= addr && addr <= ADDR_MOBIHAND_MAX);
    }

    static int classify(Tunnel tun, int saddr, int daddr) {
        // Checks run in order, and the first match decides; a source equal to the destination or
        // to the tunnel's own address is rejected.
        if (saddr == daddr || saddr == tun.addr) // address gone wild
            return MALFORMED;
        // The shifts are arithmetic: 127.x.x.x gives 127, and a multicast address such as
        // 0xE0000001 gives 0xFFFFFFFE, which is -2.
        if (saddr >> 24 == 127 || saddr >> 28 == -2) // loopback or multicast
            return MALFORMED;
        if (daddr >> 24 == 127 || daddr >> 28 == -2) // loopback or multicast
            return MALFORMED;
        if ((tun.netmask | saddr) == ADDR_BROADCAST)
            return MALFORMED; // broadcast
        if ((tun.netmask & daddr) == 0)
            return MALFORMED; // bad netmask
        if (daddr == tun.addr)
            return TARGET_LOCAL;
        if (daddr == ADDR_BROADCAST)
            return TARGET_BROADCAST;
        return TARGET_INTERNET;
    }

    static int getHeaderLength(byte[] buf, int off) {
        // Returns the fixed 20 bytes without reading buf.
        return HEADER_SIZE;
    }

    /**
     * Fills version/IHL, TTL, protocol and both addresses at the very start of buf; length,
     * identification and checksum are left for completeHeader.
     */
    static int prepareHeader(byte[] buf, byte proto, int saddr, int daddr) {
        buf[0] = (byte) (VERSION << 4 | IHL);
        buf[8] = (byte) 128; // set ttl to 128
        buf[9] = proto;
        Packet.putInt(buf, 12, saddr);
        Packet.putInt(buf, 16, daddr);
        return HEADER_SIZE;
    }

    /**
     * len is the payload length, and the header starts at off; the checksum sum includes whatever
     * sits at off + 10, so that field must be zero before this call.
     */
    static int completeHeader(byte[] buf, int off, int len) {
        Packet.putShort(buf, off + 2, len + HEADER_SIZE);
        Packet.putShort(buf, off + 4, nextfragid.getAndIncrement());
        int sum = ~calculateHeaderChecksum(buf, off, IHL);
        Packet.putShort(buf, off + 10, sum);
        return off + HEADER_SIZE;
    }

    /**
     * Writes a full 20-byte header with ToS, flags and fragment offset all zero, and returns the
     * offset where the payload starts.
     */
    static int putHeader(byte[] buf, int off, int len, byte proto, int saddr, int daddr) {
        buf[off++] = (byte) (VERSION << 4 | IHL);
        buf[off++] = 0; // ToS (Type of Service)
        off = Packet.putShort(buf, off, len + HEADER_SIZE);
        off = Packet.putShort(buf, off, nextfragid.getAndIncrement());
        off = Packet.putShort(buf, off, 0); // frag
        buf[off++] = (byte) 128; // ttl 128
        buf[off++] = proto; // proto
        buf[off++] = 0; // checksum placeholder
        buf[off++] = 0;
        off = Packet.putInt(buf, off, saddr);
        off = Packet.putInt(buf, off, daddr);
        // Computed after the zero placeholder is in place, over the 5 words just written from off
        // - HEADER_SIZE.
        int sum = ~calculateHeaderChecksum(buf, off - HEADER_SIZE, IHL);
        Packet.putShort(buf, off - HEADER_SIZE + 10, sum);
        return off;
    }

    static native int foldChecksum(int tmp);

    /**
     * start seeds the sum, which ICMP uses to add header words it does not place in buf.
     */
    static native int calculateChecksum(int start, byte[] buf, int off, int len);

    static native int calculatePseudoHeaderChecksum(int sum, int saddr, int daddr, int len);

    /**
     * len_32 counts 32-bit words, not bytes.
     */
    static native int calculateHeaderChecksum(byte[] buf, int off, int len_32);

    /**
     * Every output buffer reserves hlen bytes ahead of the IP header; output receives the full
     * buffer length, that prefix included.
     */
    abstract static class Tunnel {
        final int hlen;
        final int mtu;
        final int addr;
        final int netmask;

        protected Tunnel(int hlen, int mtu, int addr, int netmask) {
            this.hlen = hlen;
            this.mtu = mtu;
            this.addr = addr;
            this.netmask = netmask;
        }

        abstract void output(int daddr, byte[] buf, int len);

        abstract void close();
    }

    static {
        // Runs once when the class initializes, before any native checksum routine can be called.
        System.loadLibrary("bellator-jni");
    }
}
