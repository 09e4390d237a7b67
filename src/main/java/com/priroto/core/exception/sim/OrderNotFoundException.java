/*
 * Unchecked exception that passes its message straight to RuntimeException.
 */
package com.priroto.core.exception.sim;

public class OrderNotFoundException extends RuntimeException {

    public OrderNotFoundException(String exception ) {
 		super(  exception );
 	}
}
