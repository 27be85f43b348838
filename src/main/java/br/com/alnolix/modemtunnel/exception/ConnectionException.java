/*
 * A checked exception with an optional message; catching it ends the tunnel loop.
 */
package br.com.alnolix.modemtunnel.exception;

public class ConnectionException extends Exception {

	public ConnectionException() {
	}

	public ConnectionException(String message) {
		super(message);
	}
}
