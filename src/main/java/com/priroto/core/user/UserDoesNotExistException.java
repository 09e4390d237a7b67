/*
 * Checked exception carrying a message, so callers must catch or declare it.
 */
package com.priroto.core.user;

public class UserDoesNotExistException extends Exception{
    public UserDoesNotExistException(String message) {
        super(message);
    }
}
