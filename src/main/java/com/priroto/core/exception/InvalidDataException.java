/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.priroto.core.exception;

public class InvalidDataException extends RuntimeException {
	public InvalidDataException(String message) {
		super(message);
	}
}
