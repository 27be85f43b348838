/*
 * Serves modem calls one after another as a Runnable and writes each step's progress to a text
 * area. Each pass of the loop opens the modem on the serial port, waits for a call, and tunnels it
 * to the host and port. It then closes the modem. Only a ConnectionException from a serial step
 * leaves the loop. After that, the link is interrupted and the log is finished.
 */
package br.com.alnolix.modemtunnel.control;

import br.com.alnolix.modemtunnel.exception.ConnectionException;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Tunnel implements Runnable {
	private Serial serial;
	private String serialPort;
	private String hostname;
	private int port;
	private JTextArea ta;

	public Tunnel(String serialPort, String hostname, int port) {
		this.serial = new Serial();
		this.serialPort = serialPort;
		this.hostname = hostname;
		this.port = port;
	}


	public Tunnel(String serialPort, String hostname, int port, JTextArea ta) {
		this(serialPort, hostname, port);
		this.ta = ta;
	}

	@Override
	public void run() {
		try {
			// Each pass handles one call, and the modem is reopened for the next.
			while (true) {
				ta.append("Establishing modem connection...");
				this.serial.connect(this.serialPort);
				ta.append("Ok.\r\n");
				//Woking as SERVER
				ta.append("Waiting for a call...");
				this.serial.waitCall();
				ta.append("A call has been answered. \r\nStarting tunneling...\r\n");
				this.serial.redirect(this.hostname, this.port);
				ta.append("The communication between peers has finished successfully.\r\n");
				ta.append("Closing and cleannig up...");
				this.serial.close();
				ta.append("Ok.\r\n\r\n");
            }
		} catch (ConnectionException e) {
			// An unfinished step line ends in "..." with no line break, so one is added first.
			// The text is read and changed on the event thread, as Swing asks.
			try {
				SwingUtilities.invokeAndWait(() -> {
					if (ta.getText().endsWith("...")) {
						ta.append("\r\n");
					}
				});
			} catch (Exception ie) {
			}
			ta.append("Tunnel interrupted by user, closing and cleanning up...");
            this.serial.interrupt();
            ta.append("Ok.\r\n\r\n");
			e.printStackTrace();
		}
	}
}
