/*
 * Checked exception holding only the caller's message, so callers must catch or declare it.
 */
package com.priroto.core.user.exception;

public class UserDoesNotExistException extends Exception {
	public UserDoesNotExistException(String message) {
		super(message);
	}
}
