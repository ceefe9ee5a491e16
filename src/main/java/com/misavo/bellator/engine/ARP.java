/*
 * Answers ARP for an Ethernet tunnel that keeps a single IP-to-hardware mapping. Handler.input
 * parses an incoming 28-byte ARP body and checks that it is Ethernet/IPv4. It updates or replaces
 * the one Table entry under the table's lock, then answers requests through output, which sends
 * the reply via the tunnel. Table.lookup reads the same entry, so both paths share that single
 * monitor.
 */
package com.misavo.bellator.engine;

final class ARP {

    static final int OP_REQUEST = 1;
    static final int OP_REPLY = 2;

    static final int HW_ETH = 1;

    static final class Table {

        /**
         * The table holds one pair only, so recording a new peer evicts the previous one.
         */
        private int address;
        private long hardwareAddress;

        /**
         * Returns the stored hardware address on an exact match, the Ethernet broadcast address
         * for the IP broadcast, and 0 otherwise; callers treat 0 as unknown.
         */
        synchronized long lookup(int addr) {
            if (addr == address) {
                return hardwareAddress;
            } else if (addr == IP.ADDR_BROADCAST) {
                return Ethernet.ADDR_BROADCAST;
            } else {
                return 0;
            }
        }

        /**
         * Refreshes the entry only when addr already matches; it is unsynchronized, so it relies
         * on the caller holding the table's monitor, as input does.
         */
        boolean update(int addr, long hwaddr) {
            if (address == addr) {
                hardwareAddress = hwaddr;
                return true;
            } else {
                return false;
            }
        }

        private void add(int addr, long hwaddr) {
            address = addr;
            hardwareAddress = hwaddr;
        }
    }

    static final class Handler {

        private final Ethernet.Tunnel tun;
        private final Table db;

        Handler(Ethernet.Tunnel tun, Table db) {
            this.tun = tun;
            this.db = db;
        }

        // Input

/*
        0                   1                   2                   3
        0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
        |         Hardware Type         |         Protocol Type         |
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
        |  Hlen   |  Plen   |            Operation                       |
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
        |                         Sender Hw Addr                        |
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
        |                           Sender IP                           |
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
        |                         Target Hw Addr                        |
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
        |                           Target IP                           |
        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
*/

        void input(byte[] buf, int off, int len) {
            // 28 bytes is the Ethernet/IPv4 body: 2+2+1+1+2+6+4+6+4; anything shorter is dropped
            // before any field is read.
            if (len < 28) return;
            int hrd = Packet.getShort(buf, off + 0);
            int pro = Packet.getShort(buf, off + 2);
            int hln = buf[off + 4];
            int pln = buf[off + 5];
            int op = Packet.getShort(buf, off + 6);
            long sha = Packet.getMAC48(buf, off + 8);
            int spa = Packet.getInt(buf, off + 14);
            // The target hardware address at offset 18 is skipped, since only the target IP
            // decides whether the packet is for us.
            int tpa = Packet.getInt(buf, off + 24);
            if (hrd != HW_ETH ||
                hln != 6 ||
                pro != Ethernet.PROTO_IP ||
                pln != 4) return;
            boolean merge;
            // The known sender is refreshed before the target check, so any ARP packet from it
            // updates the mapping; holding the lock keeps update-then-add atomic against lookup.
            synchronized(db) {
                merge = db.update(spa, sha);    
                if (tpa != tun.addr) return;    // request/reply not for us
                // An unknown sender is stored only when the packet is addressed to the tunnel, and
                // it replaces the existing entry.
                if (!merge) db.add(spa, sha);
            }
            if (op == OP_REQUEST) output(OP_REPLY, spa, sha);
        }

        // Output

        private void output(int op, int addr, long hwaddr) {
            // The first tun.hlen bytes are left free ahead of the ARP body, and buf.length passed
            // to tun.output covers both.
            byte[] buf = new byte[tun.hlen + 28];
            int offset = tun.hlen;
            // Fill packet with data.
            offset = Packet.putShort(buf, offset, HW_ETH);
            offset = Packet.putShort(buf, offset, Ethernet.PROTO_IP);
            buf[offset++] = 6;
            buf[offset++] = 4;
            offset = Packet.putShort(buf, offset, op);
            // The sender fields carry the tunnel's own addresses and the target fields carry the
            // requester's, which makes this a reply to them.
            offset = Packet.putMAC48(buf, offset, tun.hwaddr);
            offset = Packet.putInt(buf, offset, tun.addr);
            offset = Packet.putMAC48(buf, offset, hwaddr);
            Packet.putInt(buf, offset, addr);
            tun.output(hwaddr, Ethernet.PROTO_ARP, buf, buf.length);
        }
    }
}
