/*
 * Unchecked exception holding just a message, so callers need not declare it.
 */
package com.priroto.core.exception.access;

public class NoAccessException extends RuntimeException {
	public NoAccessException(String message) {
		super(message);
	}
}
