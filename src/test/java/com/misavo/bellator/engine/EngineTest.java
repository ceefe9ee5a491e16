/*
 * Exercises the engine end to end through its binder and through Host, a fake computer on the
 * loopback USB port. The tests cover ARP, ICMP echo and TCP reset; the DHCP server's leasing,
 * option parsing and resolver choice; serving one host at a time; the USB notification; the
 * trial-expiry broadcast; and start at boot. usbOn must succeed before each test so the port is
 * listening, and tearDown shuts Phone down so no engine or socket carries into the next test. DHCP
 * messages are built by bootp and dhcp and read back by dhcpReply.
 */
package com.misavo.bellator.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.misavo.bellator.Phone;
import com.misavo.bellator.R;
import com.misavo.bellator.activation.Activate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/**
	 * DHCP message type values (option 53), used in requests and expected in replies.
	 */
	private static final int DISCOVER = 1, OFFER = 2, REQUEST = 3, ACK = 5, NAK = 6, RELEASE = 7;

	@Before
	public void usbOn() {
		assertTrue(Phone.startUsb());
	}

	@After
	public void tearDown() {
		Phone.shutdown();
	}

	private static IEngine engine() {
		return IEngine.Stub.asInterface(Phone.binder());
	}

	/** Waits until the engine reports a host attached (or, with false, gone). */
	private static void attached(boolean connected) throws Exception {
		// A one-element array lets the listener callback store the last USB state where the
		// waiting lambda can read it.
		final int[] usb = new int[1];
		engine().register(new IEngineListener.Stub() {
			public void onActivationChange(int state) {}
			public void onUSBEvent(int state) { usb[0] = state; }
			public void onBluetoothEvent(int state) {}
			public void onResolverChange(String resolver) {}
		});
		// sense() is called after register so that any report it triggers reaches the new
		// listener.
		engine().sense();
		// true waits for USB_CONNECTED_LEGACY; false waits for USB_READY.
		assertTrue(Phone.waitFor(() -> usb[0] == (connected ? Engine.USB_CONNECTED_LEGACY : Engine.USB_READY)));
	}

	@Test
	public void answersArpPingAndResetsTcpToThePhone() throws IOException {
		try (Host host = new Host(0x020000000001L)) {
			// An ARP request in the standard layout: hardware type 1, IPv4, 6-byte MAC, 4-byte
			// address, operation 1. The sender is the host's MAC and ME, the target is PHONE, and
			// it goes to the all-ones broadcast MAC.
			ByteBuffer arp = ByteBuffer.allocate(28).putShort((short)1).putShort((short)0x0800).put((byte)6).put((byte)4).putShort((short)1);
			arp.putShort((short)0x0200).putInt(1).putInt(Host.ME).putShort((short)0).putInt(0).putInt(Host.PHONE);
			host.send(0xffffffffffffL, 0x0806, arp.array());
			ByteBuffer reply = host.receive(f -> f.getShort(12) == 0x0806);
			// 14 skips the Ethernet header; inside the ARP body, operation 2 (reply) sits at 6,
			// the sender MAC at 8 and the sender IP at 14.
			assertEquals(2, reply.getShort(14 + 6));
			assertEquals(Host.PHONE_MAC, Packet.getMAC48(reply.array(), 14 + 8));
			assertEquals(Host.PHONE, reply.getInt(14 + 14));

			// An ICMP echo request (type 8) with id 0x1234, sequence 7 and 5 data bytes, 13 bytes
			// in all. Its checksum is written over the zero placeholder.
			byte[] echo = ByteBuffer.allocate(13).put((byte)8).put((byte)0).putShort((short)0).putShort((short)0x1234).putShort((short)7).put("hello".getBytes()).array();
			ByteBuffer.wrap(echo).putShort(2, (short)Host.checksum(0, echo, 0, echo.length));
			host.sendIp(Host.ipPacket(Host.ME, Host.PHONE, 1, echo));
			reply = host.receive(f -> Host.proto(f) == 1);
			assertEquals(0, reply.get(Host.L4));
			assertEquals(0x1234, reply.getShort(Host.L4 + 4));
			assertEquals(7, reply.getShort(Host.L4 + 6));
			// Summing a region that contains its own correct checksum yields 0, which checks both
			// the IP header and the 13-byte ICMP reply.
			assertEquals(0, Host.checksum(0, reply.array(), Host.IP, 20));
			assertEquals(0, Host.checksum(0, reply.array(), Host.L4, 13));
			assertEquals("hello", new String(reply.array(), Host.L4 + 8, 5));

			// A SYN to port 80 on the phone itself is refused with RST|ACK. The acknowledgment is
			// 1000 plus one for the SYN, which is 1001.
			host.sendIp(Host.tcp(Host.ME, Host.PHONE, 40000, 80, 1000, 0, TCP.F_SYN, new byte[0]));
			reply = host.receive(f -> Host.proto(f) == 6);
			assertEquals(TCP.F_RST | TCP.F_ACK, Host.tcpFlags(reply));
			assertEquals(1001, reply.getInt(Host.L4 + 8));
		}
	}

	/** A client's BOOTP message up to its magic cookie; options follow. */
	private static ByteBuffer bootp(long mac) {
		// Header fields: op 1 (request), htype 1, hlen 6, hops 0, then xid, then five zero words
		// for secs/flags and four addresses. That places chaddr at 28; the cookie goes at 236, so
		// options start at 240.
		ByteBuffer m = ByteBuffer.allocate(300);
		m.put((byte)1).put((byte)1).put((byte)6).put((byte)0).putInt(0xabcd).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
		m.putShort((short)(mac >> 32)).putInt((int)mac).position(236);
		return m.putInt(0x63825363);
	}

	/**
	 * A requested or server value of 0 omits option 50 or 54. The message goes from address 0 to
	 * broadcast (-1), from port 68 to 67, and ends with option 255.
	 */
	private static byte[] dhcp(int type, long mac, int requested, int server, byte[] extra) {
		ByteBuffer m = bootp(mac).put((byte)53).put((byte)1).put((byte)type);
		if (requested != 0) {
			m.put((byte)50).put((byte)4).putInt(requested);
		}
		if (server != 0) {
			m.put((byte)54).put((byte)4).putInt(server);
		}
		// extra is copied in unchecked, which lets a test inject a malformed option.
		m.put(extra).put((byte)255);
		return Host.udp(0, -1, 68, 67, m.array());
	}

	/** The reply's message type, or 0 when none came. */
	private static int dhcpReply(Host host, int[] options) throws IOException {
		ByteBuffer f = host.receive(g -> Host.proto(g) == 17 && Host.sport(g) == 67);
		if (f == null) {
			return 0;
		}
		ByteBuffer d = ByteBuffer.wrap(Host.data(f));
		// Offset 16 of the BOOTP message is yiaddr, the address offered or acknowledged.
		options[0] = d.getInt(16);
		int type = 0;
		// Walks the options from 240 until code 255, stepping past code, length and value each
		// time. Option 3 fills slot 1; option 6 fills slot 2 with its first address and slot 3
		// with its last.
		for (int i = 240; d.get(i) != (byte)255; i += 2 + d.get(i + 1)) {
			int code = d.get(i), len = d.get(i + 1);
			if (code == 53) {
				type = d.get(i + 2);
			} else if (code == 3 || code == 6) {
				options[code == 3 ? 1 : 2] = d.getInt(i + 2);
				if (code == 6) {
					options[3] = d.getInt(i + 2 + len - 4);
				}
			}
		}
		return type;
	}

	@Test
	public void dhcpLeasesOneAddressToOneClient() throws IOException {
		int[] o = new int[4];
		try (Host host = new Host(0x020000000001L)) {
			host.sendIp(dhcp(DISCOVER, host.mac, 0, 0, new byte[0]));
			assertEquals(OFFER, dhcpReply(host, o));
			// The offer gives the host ME, the phone as router, and two resolver addresses.
			assertArrayEquals(new int[] {Host.ME, Host.PHONE, 0x08080808, 0x08080404}, o);

			// A request for an address that was not offered gets NAK. A request for ME that names
			// the phone as server gets ACK.
			host.sendIp(dhcp(REQUEST, host.mac, Host.ip("192.168.117.9"), 0, new byte[0]));
			assertEquals(NAK, dhcpReply(host, o));
			host.sendIp(dhcp(REQUEST, host.mac, Host.ME, Host.PHONE, new byte[0]));
			assertEquals(ACK, dhcpReply(host, o));
			assertEquals(Host.ME, o[0]);

			// Another client is not served while the first holds the binding.
			host.sendIp(dhcp(REQUEST, 0x020000000002L, Host.ME, 0, new byte[0]));
			assertEquals(0, dhcpReply(host, o));

			// Once the first client releases its binding, the second client's request is
			// acknowledged.
			host.sendIp(dhcp(RELEASE, host.mac, 0, Host.PHONE, new byte[0]));
			host.sendIp(dhcp(REQUEST, 0x020000000002L, Host.ME, 0, new byte[0]));
			assertEquals(ACK, dhcpReply(host, o));
		}
	}

	@Test
	public void dhcpReadsOverloadedFieldsAndDropsMalformedOptions() throws IOException {
		int[] o = new int[4];
		try (Host host = new Host(0x020000000001L)) {
			// The message type carried in the file field (overload 1), then in sname (2).
			for (int overload = 1; overload <= 2; overload++) {
				// Option 52 with value 1 or 2 moves the message type into the file field (offset
				// 108) or the sname field (offset 44). The options area then holds only the
				// overload option.
				ByteBuffer m = bootp(host.mac).put(new byte[] {52, 1, (byte)overload, (byte)255});
				m.put(overload == 1 ? 108 : 44, new byte[] {53, 1, DISCOVER, (byte)255});
				host.sendIp(Host.udp(0, -1, 68, 67, m.array()));
				assertEquals("overload " + overload, OFFER, dhcpReply(host, o));
			}

			// An option running past the message gets no reply.
			host.sendIp(dhcp(DISCOVER, host.mac, 0, 0, new byte[] {12, (byte)200, 'x'}));
			assertEquals(0, dhcpReply(host, o));

			// A plain BOOTP request, with no message type, gets no reply and the link stays up.
			host.sendIp(Host.udp(0, -1, 68, 67, bootp(host.mac).put((byte)255).array()));
			assertEquals(0, dhcpReply(host, o));
			host.sendIp(dhcp(DISCOVER, host.mac, 0, 0, new byte[0]));
			assertEquals(OFFER, dhcpReply(host, o));
		}
	}

	@Test
	public void dhcpOffersTheChosenResolver() throws Exception {
		// The choice reaches the default shared preferences after Phone.pump(). The next offer's
		// option 6 must carry the matching addresses.
		assertTrue(engine().setResolver(Engine.RESOLVER_OPENDNS));
		Phone.pump();
		assertEquals("opendns", PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString("resolver", null));
		int[] o = new int[4];
		try (Host host = new Host(0x020000000001L)) {
			host.sendIp(dhcp(DISCOVER, host.mac, 0, 0, new byte[0]));
			assertEquals(OFFER, dhcpReply(host, o));
			assertEquals(0xd043dede, o[2]);
			assertEquals(0xd043dcdc, o[3]);
		}
	}

	@Test
	public void servesOneHostAtATimeAndDropsBadFrames() throws Exception {
		// An echo request with zero id, sequence and data. 0xf7ff is the complement of its only
		// nonzero word, 0x0800.
		byte[] echo = {8, 0, (byte)0xf7, (byte)0xff, 0, 0, 0, 0};
		try (Host first = new Host(0x020000000001L); Host second = new Host(0x020000000002L)) {
			// Waiting for the attached report makes first the served host before second connects.
			attached(true);
			// The second computer waits while the first is attached.
			second.sendIp(Host.ipPacket(Host.ME, Host.PHONE, 1, echo));
			assertNull(second.receive(500));

			// A bad header checksum is dropped: no echo reply.
			byte[] packet = Host.ipPacket(Host.ME, Host.PHONE, 1, echo);
			// Flipping a bit in the checksum at offset 10 makes the header fail verification.
			packet[10] ^= 1;
			first.sendIp(packet);
			assertNull(first.receive(500));

			// A bad signature ends the link; the port then serves the waiting computer.
			first.sock.getOutputStream().write(new byte[18]);
			assertEquals(-1, first.sock.getInputStream().read());
			assertNotNull(second.receive(f -> Host.proto(f) == 1));
		}
	}

	@Test
	public void foregroundNotificationFollowsUsb() throws Exception {
		NotificationManager nm = (NotificationManager)Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing notification is keyed by R.string.usb_enabled. Disabling USB removes it and
		// stops the port listening.
		Notification ongoing = shadowOf(nm).getNotification(R.string.usb_enabled);
		assertNotNull(ongoing);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		assertTrue(engine().disable(Engine.SERVICE_USB));
		Phone.pump();
		assertNull(shadowOf(nm).getNotification(R.string.usb_enabled));
		assertFalse(Phone.listening());
	}

	@Test
	public void trialExpiredPostsTheActivationNotification() {
		// The notification is polled for with waitFor rather than read once. Its content intent
		// must open Activate.
		Phone.app().sendBroadcast(new Intent(Phone.app(), TrialExpired.class));
		NotificationManager nm = (NotificationManager)Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Phone.waitFor(() -> shadowOf(nm).getNotification(R.string.trial_expired) != null));
		Intent opens = shadowOf(shadowOf(nm).getNotification(R.string.trial_expired).contentIntent).getSavedIntent();
		assertEquals(Activate.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void bootStartsUsbOnlyWhenItWasOnAndDebuggingIsOn() {
		// The usb preference is still true from usbOn, so after shutdown only the boot broadcast
		// can start the engine.
		Phone.shutdown();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getBoolean("usb", false));
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

		// Debugging off: nothing starts. Debugging on: the port listens. usb preference false:
		// nothing starts, even with debugging on.
		Phone.setAdb(false);
		Phone.app().sendBroadcast(boot);
		Phone.pump();
		assertFalse(Phone.engineRunning());

		Phone.setAdb(true);
		Phone.app().sendBroadcast(boot);
		assertTrue(Phone.waitFor(Phone::listening));

		Phone.shutdown();
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("usb", false).commit();
		Phone.app().sendBroadcast(boot);
		Phone.pump();
		assertFalse(Phone.engineRunning());
	}
}
