/*
 * Unchecked exception carrying only a message, so throwers need no throws clause.
 */
package com.priroto.core.exception.file;

public class FileNotFoundException extends RuntimeException{
	public FileNotFoundException(String message) {
        super(message);
    }
}
