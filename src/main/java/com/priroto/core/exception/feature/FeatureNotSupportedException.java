/*
 * Runtime exception whose only content is the message passed in.
 */
package com.priroto.core.exception.feature;

public class FeatureNotSupportedException extends RuntimeException {
	public FeatureNotSupportedException(String message) {
		super(message);
	}
}
