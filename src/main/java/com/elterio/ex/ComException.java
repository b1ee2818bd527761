/*
 * Checked exception that carries only a message; MessageBuilder.create throws it for malformed
 * input.
 */
package com.elterio.ex;

public class ComException extends Exception {

	public ComException(String message) {
		super(message);
	}
}
