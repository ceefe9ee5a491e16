/*
 * Forwards DNS queries taken from a tunnel to their real destination over an ordinary UDP socket,
 * and injects the replies back into the tunnel. The file also holds the protocol constants for DNS
 * headers, record types and label encoding. Passthrough runs two threads. A writer drains a
 * bounded queue that input() fills from the caller's thread, and a connection thread sends queries
 * and receives replies. Each query's 16-bit transaction ID is stored with the original addresses
 * and ports, and a reply found by that ID goes back with source and destination swapped. close()
 * stops the writer, then the connection, joining each thread.
 */
package com.misavo.bellator.engine;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

final class DNS {
    static final int SERVER_PORT = 53;

    /* header */
    static final int HEADER_SIZE = 12;

    /* opcodes */
    static final int OP_MASK   = 0x7800;  // opcode mask
    static final int OP_QUERY  = 0; // standard query
    static final int OP_IQUERY = 1; // inverse query
    static final int OP_STATUS = 2; // name server status query
    static final int OP_NOTIFY = 4; // zone change notification
    static final int OP_UPDATE = 5; // dynamic update

    /* response codes */
    static final int RC_NOERROR = 0;  // No error
    static final int RC_FORMERR = 1;  // Format error
    static final int RC_SERVFAIL = 2; // Server failure
    static final int RC_NXDOMAIN = 3; // Non-existent domain
    static final int RC_NOTIMP = 4;   // Not implemented
    static final int RC_REFUSED = 5;  // Refused
    static final int RC_YXDOMAIN = 6; // Domain name should not exist
    static final int RC_YXRRSET = 7;  // rrset should not exist
    static final int RC_NXRRSET = 8;  // rrset does not exist
    static final int RC_NOTAUTH = 9;  // Not authorized
    static final int RC_NOTZONE = 10; // Name not in zone of update request
    /**
     * Codes above 15 do not fit the 4-bit header field; EDNS0 carries the extra high bits.
     */
    static final int RC_BADVERS = 16; // Undefined edns0 version

    /* flag bitmasks */
    static final int F_QR = 0x8000;  // query/response
    static final int F_AA = 0x0400;  // authorative answer
    static final int F_TC = 0x0200;  // truncated
    static final int F_RD = 0x0100;  // recursion desired
    static final int F_RA = 0x0080;  // recursion available
    static final int F_CD = 0x0010;  // check disabled
    static final int F_AD = 0x0020;  // authenticated data

    /* query/resource types */
    static final int T_A = 1;
    static final int T_NS = 2;
    static final int T_CNAME = 5;
    static final int T_SOA = 6;
    static final int T_WKS = 11;
    static final int T_PTR = 12;
    static final int T_HINFO = 13;
    static final int T_MINFO = 14;
    static final int T_MX = 15;
    static final int T_TXT = 16;
    static final int T_RP = 17;
    static final int T_AAAA = 28; // RFC3596
    static final int T_A6 = 38;   // RFC2874
    static final int T_SRV = 33;  // RFC2052
    static final int T_OPT = 41;  // RFC2671
    static final int QT_AXFR = 252;
    static final int QT_MAILB = 253;
    static final int QT_ANY = 255;

    /* qclass/rclass */
    static final int CLS_IN = 1;
    static final int CLS_NONE = 254;
    static final int QCLS_ANY = 255;

    /* EDNS0 */
    static final int MIN_PAYLOAD_LIMIT = 512; /* RFC2671: 4.5.2, p. 7 */
    static final int EDNS_VERSION = 0;
    /**
     * Bit in the flags half of the OPT record's TTL field.
     */
    static final int EDNS_F_DO = 0x8000;      /* DNSSEC flag */

    /* label types */
    static final int LTYPE_MASK =  0xC0;
    static final int LTYPE_TEXT =  0x00; // first 2 bits: 00
    /**
     * A compression pointer: the low 14 bits of this byte and the next give an offset into the
     * message, e.g. 0xC00C points at offset 12, right after the header.
     */
    static final int LTYPE_REF =   0xC0; //               11
    static final int LTYPE_DATA =  0x40; //               01

    /**
     * Suffix for reverse lookups, appended to the reversed octets of an IPv4 address.
     */
    static final String IN_ADDR_ARPA_DOMAIN = ".in-addr.arpa";

    /* well-known servers */
    static final int GOOGLE_PRIMARY = 0x08080808;
    static final int GOOGLE_SECONDARY = 0x08080404;
    static final int OPENDNS_PRIMARY = 0xd043dede;
    static final int OPENDNS_SECONDARY = 0xd043dcdc;

    static final class Passthrough {
        private final IP.Tunnel tun;

        private final Connection conn;
        private final Writer writer;

        /**
         * Connection opens the socket first, so an IOException from it leaves no thread started.
         */
        Passthrough(IP.Tunnel tun) throws IOException {
            this.tun = tun;
            conn = new Connection(tun);
            conn.start();
            writer = new Writer(conn);
            writer.start();
        }

        void close() {
            writer.close();
            conn.close();
        }

        /**
         * Returns false when the caller should handle the packet itself: it is shorter than a DNS
         * header, not bound for the internet, or rejected by DatagramPacket. True means the packet
         * was handed to the writer, which drops it quietly if its queue is full.
         */
        boolean input(int saddr, int daddr, int sport, int dport,
                byte[] buf, int off, int len) {
            /* the message contains at least the header */
            if (len < HEADER_SIZE) {
                return false;
            }

            /* this helper does not do forwarding */
            if (IP.classify(tun, saddr, daddr) != IP.TARGET_INTERNET) {
                return false;
            }

            // Reuses the socket address while queries keep going to the same server and port, so a
            // burst of lookups builds one InetSocketAddress rather than one per packet.
            if (lastaddr != daddr || lastport != dport) {
                lastaddr = daddr;
                lastport = dport;
                lastxaddr = new InetSocketAddress(Utilities.toAddr(daddr), dport);
            }

            // The DatagramPacket constructor throws IllegalArgumentException when off and len do
            // not fit buf.
            try {
                writer.put(
                    new DatagramPacket(buf, off, len, lastxaddr),
                    new AuxiliaryInfo(saddr, daddr, sport, dport));
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return true;
        }

        private int lastaddr;
        private int lastport;
        private InetSocketAddress lastxaddr;

        /**
         * Keeps the blocking socket send off the caller's thread by queueing packets for its own
         * thread.
         */
        private static final class Writer implements Runnable {
            private static final String TAG = "DNStx";

            Writer(Connection conn) {
                this.conn = conn;
                thread = new Thread(this, "dnspassthru_tx");
            }

            void start() {
                thread.start();
            }

            void close() {
                close0();
                try {
                    thread.join();
                } catch (InterruptedException ex) {}
            }

            /**
             * Sets closing under the lock and wakes run() from wait(); run() then sees the flag
             * and leaves its loop. Emptying the queue drops any packets not yet sent, and the
             * guard makes repeat calls do nothing.
             */
            private synchronized void close0() {
                if (!closing) {
                    closing = true;
                    used = 0;
                    Utilities.clear(dgrams);
                    Utilities.clear(infos);
                    notifyAll();
                }
            }

            /**
             * Ring buffer of QUEUE_SIZE slots in which entries are laid out at falling indices:
             * head is the oldest, and a new entry goes used slots below it. With head 0, the first
             * put fills slot 0 and the second computes 0 - 1 = -1, wrapping to slot 31. A full
             * queue drops the new packet.
             */
            synchronized void put(DatagramPacket dgram, AuxiliaryInfo info) {
                if (used >= QUEUE_SIZE) {
                    return;
                }

                int tail = head - used;

                ++used;
                if (tail < 0) {
                    tail += QUEUE_SIZE;
                }

                dgrams[tail] = dgram;
                infos[tail] = info;
                notify();
            }

            /**
             * Takes the oldest entry under the lock but sends outside it, so put() from the tunnel
             * thread never waits on the network.
             */
            public void run() {
                try {
                    while (!closing) {
                        DatagramPacket dgram = null;
                        AuxiliaryInfo info = null;

                        synchronized (this) {
                            if (used > 0) {
                                --used;

                                dgram = dgrams[head];
                                dgrams[head] = null;

                                info = infos[head];
                                infos[head] = null;

                                // Moves head down to the next oldest entry, wrapping from 0 to 31
                                // to match put().
                                --head;
                                if (head < 0) {
                                    head += QUEUE_SIZE;
                                }
                            } else {
                                try {
                                    // wait() releases the lock until put() or close0() notifies;
                                    // continue then re-checks closing before looking at the queue
                                    // again.
                                    wait();
                                } catch (InterruptedException ex) {}
                                continue;
                            }
                        }

                        conn.input(dgram, info);
                    }
                } finally {
                    // Leaving the loop without closing means conn.input threw; this turns that
                    // into an explicit failure instead of a silent stall.
                    if (!closing) {
                        throw new RuntimeException("DNStx died unexpectedly");
                    }
                }
            }

            private final Connection conn;
            private final Thread thread;

            private static final int QUEUE_SIZE = 32;

            private int head;
            private int used;

            private final DatagramPacket[] dgrams = new DatagramPacket[QUEUE_SIZE];
            private final AuxiliaryInfo[] infos = new AuxiliaryInfo[QUEUE_SIZE];

            private volatile boolean closing;
        }

        /**
         * Owns the socket. input() sends queries on the writer's thread, and run() receives
         * replies on its own thread; the two share a ring of pending transaction IDs.
         */
        private static final class Connection implements Runnable {
            private static final String TAG = "DNSconn";

            Connection(IP.Tunnel tun) throws IOException {
                this.tun = tun;
                sock = new DatagramSocket();
                thread = new Thread(this, "dnspassthru_rx");
            }

            void start() {
                thread.start();
            }

            void close() {
                close0();
                try {
                    thread.join();
                } catch (InterruptedException ex) {}
            }

            private synchronized void close0() {
                if (!closing) {
                    closing = true;
                    sock.close();
                }
            }

            /**
             * The lock is held across send and put, so find() on the receive thread waits until
             * the ID is recorded. Even a very fast reply therefore still finds its entry. A failed
             * send records nothing.
             */
            synchronized void input(DatagramPacket dgram, AuxiliaryInfo info) {
                try {
                    final byte[] data = dgram.getData();
                    final int off = dgram.getOffset();
                    // The first two bytes of a DNS message are its transaction ID, which the reply
                    // echoes.
                    final int id = Packet.getUShort(data, off);

                    sock.send(dgram);
                    put(id, info);
                } catch (IOException ex) {
                    // ignore
                }
            }

            public void run() {
                try {
                    // room for the link header plus the IPv4 (20) and UDP (8) headers
                    final int hlen = tun.hlen + IP.HEADER_SIZE + UDP.HEADER_SIZE;
                    int id;

                    DatagramPacket dgram;
                    {
                        // The receive buffer is sized so a reply plus its IP and UDP headers fits
                        // the tunnel MTU; for example, an MTU of 1500 leaves 1472 bytes.
                        byte[] data = new byte[tun.mtu - IP.HEADER_SIZE - UDP.HEADER_SIZE];
                        dgram = new DatagramPacket(data, data.length);
                    }

                    while (!closing) {
                        // Blocks until a reply arrives. close() closes the socket, which makes
                        // this throw and ends the loop through the catch with closing already set.
                        sock.receive(dgram);

                        final int len = dgram.getLength();
                        if (len < HEADER_SIZE) {
                            // short or incomplete packet
                            dgram.setData(dgram.getData());
                            continue;
                        }

                        final byte[] data = dgram.getData();
                        final int off = dgram.getOffset();

                        id = Packet.getUShort(data, off);
                        AuxiliaryInfo info = find(id);
                        if (info != null) {
                            // Copies the payload hlen bytes in, leaving room in front for the
                            // headers written on output.
                            final byte[] buf = new byte[hlen + len];
                            System.arraycopy(data, off, buf, hlen, len);
                            // Addresses and ports are swapped relative to the query, so the reply
                            // appears to come from the server the tunnel client asked.
                            UDP.output(tun, buf, len,
                                info.daddr, info.saddr, info.dport, info.sport);
                        }

                        // Same length reset as for short packets, so the next reply can use the
                        // whole buffer.
                        dgram.setData(data);
                    }
                } catch (IOException ex) {
                    // ignore
                } finally {
                    if (!closing) {
                        throw new RuntimeException("DNSconn died unexpectedly");
                    }
                }
            }

            /**
             * Advances head and overwrites the oldest slot, so only the last 32 queries can be
             * matched. IDs are stored plus one so that 0 marks an empty slot and a real ID of 0
             * stays distinguishable.
             */
            private synchronized void put(int id, AuxiliaryInfo info) {
                ++head;
                if (head >= QUEUE_SIZE) {
                    head -= QUEUE_SIZE;
                }
                ids[head] = id + 1;
                infos[head] = info;
            }

            /**
             * Searches from the newest entry backwards over all 32 slots, so the latest of any
             * duplicate IDs wins. For example, a reply with ID 0x1234 matches a slot holding
             * 0x1235. A hit clears the slot so it cannot match again; a miss returns null and the
             * reply is discarded.
             */
            private synchronized AuxiliaryInfo find(int id) {
                id += 1;
                int pos = head;
                do {
                    if (id == ids[pos]) {
                        ids[pos] = 0; // will eventually wrap around
                        AuxiliaryInfo info = infos[pos];
                        infos[pos] = null; // ditto
                        return info;
                    }
                    --pos;
                    if (pos < 0) {
                        pos += QUEUE_SIZE;
                    }
                } while (pos != head);
                return null;
            }

            private final DatagramSocket sock;
            private final IP.Tunnel tun;
            private final Thread thread;

            private int head;

            private static final int QUEUE_SIZE = 32;
            private final int ids[] = new int[QUEUE_SIZE];
            private final AuxiliaryInfo infos[] = new AuxiliaryInfo[QUEUE_SIZE];

            private volatile boolean closing;
        }

        /**
         * Addresses and ports of the original query as seen on the tunnel, kept until its reply is
         * matched.
         */
        private static final class AuxiliaryInfo {
            final int saddr;
            final int daddr;
            final int sport;
            final int dport;

            AuxiliaryInfo(int saddr, int daddr, int sport, int dport) {
                this.saddr = saddr;
                this.daddr = daddr;
                this.sport = sport;
                this.dport = dport;
            }
        }
    }
}
