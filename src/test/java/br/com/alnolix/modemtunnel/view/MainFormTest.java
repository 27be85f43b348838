/*
 * Shows MainForm, reads its private fields by reflection and clicks its buttons on the event
 * thread. It checks the defaults, that an unlisted port choice brings up a message dialog and
 * starts no tunnel thread, and that a valid choice starts one that Stop ends, with the enabled
 * button swapping each time.
 */
package br.com.alnolix.modemtunnel.view;

import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Drives the window as a user does; needs a display (xvfb-run).
 */
public class MainFormTest {

	@Test
	public void startChecksTheFieldsAndStopEndsTheTunnel() throws Exception {
		MainForm form = new MainForm();
		SwingUtilities.invokeAndWait(() -> form.setVisible(true));
		JComboBox serialPort = (JComboBox) field(form, "cbSerialPort");
		JButton start = (JButton) field(form, "startButton");
		JButton stop = (JButton) field(form, "stopButton");
		assertEquals("Modem Tunnel", form.getTitle());
		assertEquals("COM3", serialPort.getSelectedItem());
		assertTrue(start.isEnabled());
		assertFalse(stop.isEnabled());

		serialPort.setSelectedItem("LPT1");
		// invokeLater lets the test go on while the dialog is open; invokeAndWait would wait until
		// the click's handler returns.
		SwingUtilities.invokeLater(start::doClick);
		JDialog dialog = waitForDialog();
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		assertEquals("You must choose a valid serial port.", pane.getMessage());
		SwingUtilities.invokeAndWait(dialog::dispose);
		// This empty task runs after the events queued by dispose, so the checks below see their
		// effect.
		SwingUtilities.invokeAndWait(() -> { });
		assertNull(field(form, "tunnel"));
		assertTrue(start.isEnabled());

		serialPort.setSelectedItem("COM9");
		SwingUtilities.invokeAndWait(start::doClick);
		Thread tunnel = (Thread) field(form, "tunnel");
		assertTrue(tunnel != null);
		assertFalse(start.isEnabled());
		assertTrue(stop.isEnabled());

		SwingUtilities.invokeAndWait(stop::doClick);
		tunnel.join(10000);
		assertFalse(tunnel.isAlive());
		assertTrue(start.isEnabled());
		assertFalse(stop.isEnabled());
		SwingUtilities.invokeAndWait(form::dispose);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds fields of MainForm itself only, not of its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static JDialog waitForDialog() throws Exception {
		// Up to 100 polls 100 ms apart, about 10 s; the first showing JDialog is returned.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog was shown");
		// Unreachable after fail, but the compiler needs a return.
		return null;
	}
}
