/*
 * Unchecked exception holding only its message text.
 */
package com.priroto.core.exception.user;

public class UserNotFoundException extends RuntimeException {
	public UserNotFoundException(String message) {
		super(message);
	}
}
