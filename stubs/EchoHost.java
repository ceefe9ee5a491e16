/*
 * Stand-in for hosts on the internet, for the relay tests: a TCP and UDP echo server. Every TCP
 * connection gets back what it sends and is closed once the peer has closed its side; every UDP
 * datagram is sent back to its sender (a DNS query comes back with its own id).
 *
 * Run in the test host's network namespace: java stubs/EchoHost.java PORT...
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public final class EchoHost {
	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			final int port = Integer.parseInt(arg);
			final ServerSocket tcp = new ServerSocket(port);
			final DatagramSocket udp = new DatagramSocket(port);
			new Thread(() -> acceptLoop(tcp)).start();
			new Thread(() -> udpLoop(udp)).start();
		}
		System.out.println("ready");
	}

	private static void acceptLoop(ServerSocket tcp) {
		try {
			for (;;) {
				final Socket sock = tcp.accept();
				new Thread(() -> echo(sock)).start();
			}
		} catch (Exception e) {
		}
	}

	private static void echo(Socket sock) {
		try (Socket s = sock) {
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0;) {
				os.write(buf, 0, n);
			}
		} catch (Exception e) {
		}
	}

	private static void udpLoop(DatagramSocket udp) {
		try {
			byte[] buf = new byte[2048];
			for (;;) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
			}
		} catch (Exception e) {
		}
	}
}
