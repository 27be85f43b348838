/*
 * Runs Tunnel in a thread against a local ServerSocket that plays the host, after starting a
 * Python script given the link path and a free TCP port; each call is made by opening a TCP
 * connection to that port. The main test checks that bytes cross both ways, that either side
 * hanging up returns the tunnel to waiting, and that an interrupt ends the thread. The other test
 * checks that a port that cannot be opened makes Serial.connect throw and ends the Tunnel thread.
 */
package br.com.alnolix.modemtunnel.control;

import br.com.alnolix.modemtunnel.exception.ConnectionException;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs Tunnel and Serial against the modem stand-in, stubs/modem.py, on a pseudo-terminal.
 */
public class TunnelTest {
	private final String link = new File("target/ttyModemTest").getAbsolutePath();
	private int linePort;
	private Process modem;

	@Before
	public void startModem() throws Exception {
		// Port 0 makes the system pick a free port; the socket is closed at once so the script can
		// bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			this.linePort = free.getLocalPort();
		}
		this.modem = new ProcessBuilder("python3", "stubs/modem.py", this.link, String.valueOf(this.linePort))
				.redirectErrorStream(true).start();
		// read() blocks for the first byte of the merged stdout and stderr only.
		this.modem.getInputStream().read();	// its first line tells that it is ready
	}

	@After
	public void stopModem() throws Exception {
		this.modem.destroy();
		// Waiting keeps the next test's script from starting while this one still runs.
		this.modem.waitFor();
	}

	@Test
	public void relaysEachCallWithTheHostUntilEitherSideHangsUp() throws Exception {
		try (ServerSocket host = new ServerSocket(0)) {
			// A tunnel that never reaches the host makes accept throw after 20 s instead of
			// hanging the test.
			host.setSoTimeout(20000);
			JTextArea status = new JTextArea();
			Thread tunnel = new Thread(new Tunnel(this.link, "localhost", host.getLocalPort(), status));
			tunnel.start();
			waitFor(status, "Waiting for a call...", 1);

			// the caller hangs up, the host stays on
			Socket peer;
			try (Socket caller = this.call()) {
				peer = host.accept();
				caller.getOutputStream().write("hello".getBytes());
				assertEquals("hello", read(peer.getInputStream(), 5));
				peer.getOutputStream().write("world".getBytes());
				assertEquals("world", read(caller.getInputStream(), 5));
			}
			// A second occurrence means the tunnel went back to waiting after the caller hung up.
			waitFor(status, "Waiting for a call...", 2);
			peer.close();
			assertTrue(status.getText().contains("Establishing modem connection...Ok.\r\nWaiting for a call..."
					+ "A call has been answered. \r\nStarting tunneling...\r\n"
					+ "The communication between peers has finished successfully.\r\nClosing and cleannig up...Ok.\r\n\r\n"));

			// the host hangs up: the tunnel hangs up the call
			try (Socket caller = this.call()) {
				// Closing the accepted socket at once is the host hanging up.
				host.accept().close();
				while (caller.getInputStream().read() >= 0) {
					// the escape sequence may reach the caller before the call ends
				}
			}
			// The loop above ends only at end of stream, so the tunnel has closed the call before
			// this third wait.
			waitFor(status, "Waiting for a call...", 3);

			tunnel.interrupt();
			tunnel.join(5000);
			assertFalse(tunnel.isAlive());
			assertTrue(status.getText().endsWith("Waiting for a call...\r\nTunnel interrupted by user, closing and cleanning up...Ok.\r\n\r\n"));
		}
		// Serial.connect succeeds only if the modem answers ATZ with OK, so this shows the
		// interrupted tunnel released the port.
		Serial serial = new Serial();
		serial.connect(this.link);
		serial.close();
	}

	@Test
	public void aPortThatCannotBeOpenedEndsTheTunnel() throws Exception {
		String missing = new File("target/noSuchPort").getAbsolutePath();
		try {
			new Serial().connect(missing);
			fail("connected to a missing port");
		} catch (ConnectionException e) {
			assertTrue(e.getMessage().contains(missing));
		}
		JTextArea status = new JTextArea();
		Thread tunnel = new Thread(new Tunnel(missing, "localhost", 2600, status));
		tunnel.start();
		tunnel.join(10000);
		assertFalse(tunnel.isAlive());
		assertEquals("Establishing modem connection...\r\nTunnel interrupted by user, closing and cleanning up...Ok.\r\n\r\n", status.getText());
	}

	private Socket call() throws Exception {
		Socket caller = new Socket("127.0.0.1", this.linePort);
		caller.setSoTimeout(20000);
		return caller;
	}

	/**
	 * A single read may return fewer bytes than asked, so it loops; end of stream fails the test.
	 */
	private static String read(InputStream in, int length) throws Exception {
		byte[] bytes = new byte[length];
		int done = 0;
		while (done < length) {
			int count = in.read(bytes, done, length - done);
			assertTrue("connection closed", count > 0);
			done += count;
		}
		return new String(bytes);
	}

	private static void waitFor(JTextArea status, String text, int times) throws Exception {
		for (int i = 0; i < 200; i++) {
			// Pattern.quote keeps the dots literal, and limit -1 keeps trailing empty parts, so n
			// occurrences give n + 1 parts: text at both ends gives ["", "x", ""], length 3, for
			// two. Polls 200 times every 100 ms, about 20 s.
			if (status.getText().split(java.util.regex.Pattern.quote(text), -1).length > times) {
				return;
			}
			Thread.sleep(100);
		}
		fail("Status never showed " + text + " " + times + " times: " + status.getText());
	}
}
