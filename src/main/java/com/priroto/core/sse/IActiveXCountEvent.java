/*
 * Lets an event report a single count as a long value.
 */
package com.priroto.core.sse;

public interface IActiveXCountEvent {
	public long getCount();
}
