/*
 * Ethernet framing constants and an IP tunnel base class that carries its own hardware address and
 * sends frames by destination address and ethertype.
 */
package com.misavo.bellator.engine;

/**
 * Contains various ethernet constants and interfaces
 */
final class Ethernet {
    static final long ADDR_ANY       = 0x000000000000L;
    static final long ADDR_BROADCAST = 0xffffffffffffL;
    static final long ADDR_PEER      = 0x020054746872L;
    static final int MTU = 1500;
    static final int HEADER_SIZE = 14;
    static final int PROTO_IP = 0x0800;
    static final int PROTO_IP6 = 0x86dd;
    static final int PROTO_ARP = 0x0806;

    static abstract class Tunnel extends IP.Tunnel {
        final long hwaddr;

        protected Tunnel(int hlen, int mtu, int addr, int netmask, long hwaddr) {
            super(hlen, mtu, addr, netmask);

            this.hwaddr = hwaddr;
        }

        /**
         * daddr holds a 48-bit hardware address in the low bits of a long, in the same form as
         * ADDR_BROADCAST.
         */
        abstract void output(long daddr, int ethertype, byte[] buf, int len);
    }
}
