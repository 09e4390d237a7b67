/*
 * Holds the string constants used as audit entity names and action codes; the private constructor
 * keeps the class from being instantiated.
 */
package com.priroto.core.audit;

public final class AuditConstants {

    private AuditConstants() {}

	// --- Entity Names ---
	public static final String ENTITY_AUTHENTICATION = "Authentication";
	public static final String ENTITY_QUOTE_CACHE = "QuoteCache";

	// --- Actions ---
	public static final String ACTION_LOGIN = "LOGIN";
	public static final String ACTION_LOGOUT = "LOGOUT";
	public static final String ACTION_PURGE_ERROR_QUOTE = "PURGE_ERROR_QUOTE";

}
