package br.com.alnolix.modemtunnel.control;

import br.com.alnolix.modemtunnel.exception.ConnectionException;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Talks to a Hayes-compatible modem on a serial port: commands end with CR, result codes come
 * as lines between CR LF. Every wait notices an interrupt of the calling thread within POLL ms
 * and ends with a ConnectionException.
 */
public class Serial {
	private static final int POLL = 100;
	private static final int ANSWER_TIMEOUT = 5000;
	private static final int CONNECT_TIMEOUT = 60000;
	private static final int GUARD_TIME = 1100;
	private static final String NO_CARRIER = "NO CARRIER";

	private SerialPort port;
	private boolean online;
	private String received = "";	// bytes read from the modem and not used yet, as ISO-8859-1 chars

	public void connect(String serialPort) throws ConnectionException {
		try {
			this.port = SerialPort.getCommPort(serialPort);
		} catch (SerialPortInvalidPortException e) {
			// no such port: opened as none below
		}
		if (this.port == null || !this.port.openPort()) {
			this.port = null;
			throw new ConnectionException("Cannot open serial port " + serialPort);
		}
		this.port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, POLL, 0);
		this.received = "";
		this.send("ATZ");
		if (this.waitResult(ANSWER_TIMEOUT, "OK") == null) {
			this.closePort();
			throw new ConnectionException("The modem on serial port " + serialPort + " does not answer");
		}
	}

	public void waitCall() throws ConnectionException {
		while (true) {
			this.waitResult(0, "RING");
			this.send("ATA");
			String result = this.waitResult(CONNECT_TIMEOUT, "CONNECT", NO_CARRIER, "ERROR");
			if (result != null && result.startsWith("CONNECT")) {
				this.online = true;
				return;
			}
		}
	}

	public void redirect(String hostname, int port) throws ConnectionException {
		try (Socket socket = new Socket(hostname, port)) {
			socket.setSoTimeout(POLL);
			InputStream fromHost = socket.getInputStream();
			OutputStream toHost = socket.getOutputStream();
			String tail = this.received;
			toHost.write(tail.getBytes(StandardCharsets.ISO_8859_1));
			this.received = "";
			String hangUp = "\r\n" + NO_CARRIER;
			byte[] buffer = new byte[4096];
			while (true) {
				int count = this.read(buffer);
				// the tail of the last read is kept, so a NO CARRIER split across reads is seen too
				String window = tail + new String(buffer, 0, count, StandardCharsets.ISO_8859_1);
				int end = window.indexOf(hangUp);
				toHost.write(buffer, 0, end < 0 ? count : Math.max(0, end - tail.length()));
				if (end >= 0) {
					this.online = false;
					break;
				}
				tail = window.substring(Math.max(0, window.length() - hangUp.length()));
				try {
					count = fromHost.read(buffer);
				} catch (SocketTimeoutException e) {
					count = 0;
				}
				if (count < 0) {
					break;
				}
				this.port.writeBytes(buffer, count);
			}
		} catch (IOException e) {
			throw new ConnectionException("Cannot relay the call with " + hostname + ":" + port + ": " + e.getMessage());
		}
	}

	public void close() throws ConnectionException {
		try {
			if (this.online) {
				this.pause(GUARD_TIME);
				this.port.writeBytes("+++".getBytes(StandardCharsets.ISO_8859_1), 3);
				this.pause(GUARD_TIME);
				this.waitResult(ANSWER_TIMEOUT, "OK");
				this.send("ATH");
				this.waitResult(ANSWER_TIMEOUT, "OK");
			}
		} finally {
			this.closePort();
		}
	}

	public void interrupt() {
		try {
			this.close();
		} catch (ConnectionException e) {
			// the port is closed anyway
		}
	}

	private void send(String command) {
		byte[] bytes = (command + "\r").getBytes(StandardCharsets.ISO_8859_1);
		this.port.writeBytes(bytes, bytes.length);
	}

	/**
	 * Reads whatever the modem sends within POLL ms.
	 * @return the number of bytes read into buffer, 0 if none came
	 */
	private int read(byte[] buffer) throws ConnectionException {
		if (Thread.interrupted()) {
			throw new ConnectionException("Interrupted");
		}
		int count = this.port.readBytes(buffer, buffer.length);
		if (count < 0) {
			throw new ConnectionException("Cannot read serial port " + this.port.getSystemPortName());
		}
		return count;
	}

	/**
	 * Waits for a result line starting with one of results; other lines are skipped.
	 * @param timeout ms to wait, 0 to wait for ever
	 * @return the line, or null if none came in time
	 */
	private String waitResult(long timeout, String... results) throws ConnectionException {
		long deadline = System.currentTimeMillis() + timeout;
		byte[] buffer = new byte[256];
		while (timeout == 0 || System.currentTimeMillis() < deadline) {
			int end;
			while ((end = this.received.indexOf('\n')) >= 0) {
				String line = this.received.substring(0, end).trim();
				this.received = this.received.substring(end + 1);
				for (String result : results) {
					if (line.startsWith(result)) {
						return line;
					}
				}
			}
			int count = this.read(buffer);
			this.received += new String(buffer, 0, count, StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	private void pause(long millis) throws ConnectionException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new ConnectionException("Interrupted");
		}
	}

	private void closePort() {
		if (this.port != null) {
			this.port.closePort();
		}
		this.port = null;
		this.online = false;
	}
}
