/*
 * Runtime exception built from a message alone; it needs no throws clause.
 */
package com.priroto.core.exception.security;

public class PrirotoTokenExpiredException extends RuntimeException {
	public PrirotoTokenExpiredException(String message) {
		super(message);
	}
}
