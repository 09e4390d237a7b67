/*
 * Runtime exception carrying a single message string and nothing more.
 */
package com.priroto.core.exception.openai;

public class NoTextContentException extends RuntimeException {
	public NoTextContentException(String message) {
		super(message);
	}
}
