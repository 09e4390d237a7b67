/*
 * Groups integer audit level constants 1 to 3; the private constructor blocks instantiation from
 * other classes.
 */
package com.priroto.core.audit;

/**
 * Audit Event Types
 */
public class AuditEventType {

	private AuditEventType() {
	}

	public static final int LEVEL_1 = 1;

	public static final int LEVEL_2 = 2;

	public static final int LEVEL_3 = 3;

}
