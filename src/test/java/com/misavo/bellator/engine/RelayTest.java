/*
 * Tests relaying of host traffic to a real endpoint. Before the class, makeTestHost builds a Linux
 * network namespace joined to this machine by a veth pair, starts EchoHost inside it and waits for
 * its ready line; after the class, removeTestHost tears it down. Each test turns USB on, talks
 * through a Host and ends with Phone.shutdown, except the last, which checks the flow table
 * directly. Running it needs the bellator.testhost property and permission to run the ip command.
 */
package com.misavo.bellator.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.misavo.bellator.Phone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

/**
 * Relay through a test host: a network namespace joined by a veth pair, running stubs/EchoHost on
 * ports 53, 7 and 443. Its address is the setting bellator.testhost (the pair is a /30 whose other
 * end is this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {

	private static final String NS = "bellator-test";
	private static final String HOST = System.getProperty("bellator.testhost");
	private static final int TESTHOST = Host.ip(HOST);
	private static Process echo;

	private static void run(String... command) throws Exception {
		// Output is discarded and the exit status ignored, so a failing step, such as deleting a
		// link that does not exist, does not stop the run.
		new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@BeforeClass
	public static void makeTestHost() throws Exception {
		// Removing first clears anything an interrupted run left behind. echo is still null here,
		// so only the link and namespace are deleted.
		removeTestHost();
		String local = (TESTHOST >> 24 & 255) + "." + (TESTHOST >> 16 & 255) + "." + (TESTHOST >> 8 & 255) + "." + ((TESTHOST & 255) - 1);
		run("ip", "netns", "add", NS);
		run("ip", "link", "add", "bt-veth0", "type", "veth", "peer", "name", "bt-veth1");
		run("ip", "link", "set", "bt-veth1", "netns", NS);
		run("ip", "addr", "add", local + "/30", "dev", "bt-veth0");
		run("ip", "link", "set", "bt-veth0", "up");
		run("ip", "netns", "exec", NS, "ip", "addr", "add", HOST + "/30", "dev", "bt-veth1");
		run("ip", "netns", "exec", NS, "ip", "link", "set", "bt-veth1", "up");
		// EchoHost runs with this JVM's own java launcher inside the namespace, echoing on 53, 7
		// and 443. Setup blocks until it prints ready.
		echo = new ProcessBuilder("ip", "netns", "exec", NS, System.getProperty("java.home") + "/bin/java", "stubs/EchoHost.java", "53", "7", "443")
			.redirectErrorStream(true).start();
		assertEquals("ready", new BufferedReader(new InputStreamReader(echo.getInputStream())).readLine());
	}

	@AfterClass
	public static void removeTestHost() throws Exception {
		if (echo != null) {
			echo.destroy();
			echo.waitFor();
		}
		run("ip", "link", "del", "bt-veth0");
		run("ip", "netns", "del", NS);
	}

	@Before
	public void usbOn() {
		assertTrue(Phone.startUsb());
	}

	@After
	public void tearDown() {
		Phone.shutdown();
	}

	@Test
	public void passesDnsThrough() throws IOException {
		try (Host host = new Host(0x020000000001L)) {
			// A minimal DNS query: id 0x1234, recursion desired, one question for the name a, type
			// 1, class 1.
			byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 0, 0, 1, 0, 1};
			host.sendIp(Host.udp(Host.ME, TESTHOST, 5353, 53, query));
			ByteBuffer reply = host.receive(f -> Host.proto(f) == 17);
			assertNotNull(reply);
			// The reply must appear to come from the test host's port 53 back to port 5353, with
			// the bytes unchanged.
			assertEquals(TESTHOST, reply.getInt(Host.IP + 12));
			assertEquals(53, Host.sport(reply));
			assertEquals(5353, Host.dport(reply));
			assertArrayEquals(query, Host.data(reply));
		}
	}

	@Test
	public void relaysTcpToTheEchoHost() throws IOException {
		try (Host host = new Host(0x020000000001L)) {
			host.sendIp(Host.tcp(Host.ME, TESTHOST, 40000, 7, 100, 0, TCP.F_SYN, new byte[0]));
			ByteBuffer synack = host.receive(f -> Host.proto(f) == 6);
			// The SYN-ACK acknowledges 100 plus 1. The host's next acknowledgment is the phone's
			// initial sequence plus one.
			assertEquals(TCP.F_SYN | TCP.F_ACK, Host.tcpFlags(synack));
			assertEquals(101, synack.getInt(Host.L4 + 8));
			int seq = synack.getInt(Host.L4 + 4) + 1;

			host.sendIp(Host.tcp(Host.ME, TESTHOST, 40000, 7, 101, seq, TCP.F_ACK | TCP.F_PSH, "hello".getBytes()));
			ByteBuffer data = host.receive(f -> Host.proto(f) == 6 && Host.data(f).length > 0);
			assertEquals("hello", new String(Host.data(data)));
			// The phone's sequence advances by the 5 echoed bytes, so its FIN must carry seq.
			seq += 5;

			// The host closes its side; the echo server closes too and the phone sends its FIN.
			host.sendIp(Host.tcp(Host.ME, TESTHOST, 40000, 7, 106, seq, TCP.F_ACK | TCP.F_FIN, new byte[0]));
			ByteBuffer fin = host.receive(f -> Host.proto(f) == 6 && (Host.tcpFlags(f) & TCP.F_FIN) != 0);
			assertNotNull(fin);
			assertEquals(seq, fin.getInt(Host.L4 + 4));
		}
	}

	@Test
	public void expiredTrialDropsNewUdpFlowsAndTcpTo443() throws IOException {
		try (Host host = new Host(0x020000000001L)) {
			host.sendIp(Host.udp(Host.ME, TESTHOST, 5000, 7, "ping".getBytes()));
			host.sendIp(Host.tcp(Host.ME, TESTHOST, 40001, 443, 100, 0, TCP.F_SYN, new byte[0]));
			// Neither the UDP datagram nor the SYN to 443 may get any reply within 1.5 seconds.
			assertNull(host.receive(1500));
		}
	}

	@Test
	public void flowTableFindsEveryFlowOfOneSourcePort() {
		// Four flows share source address and ports and differ only in destination. Each miss's
		// exception carries a hint that add takes, and afterwards every destination must be found
		// again.
		PipeManager flows = new PipeManager(4);
		int[] destinations = {Host.ip("104.16.0.1"), Host.ip("192.168.1.1"), Host.ip("1.1.1.1"), Host.ip("8.8.8.8")};
		for (int daddr : destinations) {
			try {
				flows.find(Host.ME, daddr, 40000, 80);
			} catch (PipeManager.ItemNotFoundException e) {
				// A minimal Item that reports itself open and does nothing on close.
				flows.add(new PipeManager.Item(Host.ME, daddr, 40000, 80) {
					boolean isClosed() { return false; }
					void close() {}
				}, e.hint);
			}
		}
		for (int daddr : destinations) {
			assertEquals(daddr, flows.find(Host.ME, daddr, 40000, 80).daddr);
		}
	}
}
