/*
 * Unchecked exception with a message and no cause or extra fields.
 */
package com.priroto.core.exception.file;

public class DuplicateFileException extends RuntimeException {
	public DuplicateFileException(String message) {
		super(message);
	}
}
