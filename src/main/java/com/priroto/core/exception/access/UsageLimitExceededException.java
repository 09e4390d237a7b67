/*
 * Unchecked exception built from a message alone, without a wrapped cause.
 */
package com.priroto.core.exception.access;

public class UsageLimitExceededException extends RuntimeException {
	public UsageLimitExceededException(String message) {
		super(message);
	}
}
