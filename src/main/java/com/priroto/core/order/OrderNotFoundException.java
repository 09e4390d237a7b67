package com.priroto.core.order;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public class OrderNotFoundException extends RuntimeException {

    public OrderNotFoundException(String exception ) {
 		super(  exception );
 	}
}
