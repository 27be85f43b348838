/*
 * Starts the application by building the main window and showing it.
 */
package br.com.alnolix.modemtunnel;

import br.com.alnolix.modemtunnel.view.MainForm;

import javax.swing.JFrame;

public class ModemTunnel {


	/**
	 * Main application
	 * @param arguments command line arguments
	 */
	public static void main(String[] arguments){
		JFrame appFrame = new MainForm();
		// Closing the window exits the JVM, which stops every other thread too.
		appFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		appFrame.setVisible(true);
	}
}
