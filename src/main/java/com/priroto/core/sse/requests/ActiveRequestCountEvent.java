/*
 * Spring application event carrying a snapshot count of active requests, exposed through
 * IActiveXCountEvent.getCount alongside other count events.
 */
package com.priroto.core.sse.requests;

import com.priroto.core.sse.IActiveXCountEvent;

import org.springframework.context.ApplicationEvent;

public class ActiveRequestCountEvent extends ApplicationEvent implements IActiveXCountEvent {
	    /**
	     * Fixed at construction, so the event cannot change after it is published.
	     */
	    private final long activeRequestCount;

	    public ActiveRequestCountEvent(Object source, long activeRequestCount) {
	        super(source);
	        this.activeRequestCount = activeRequestCount;
	    }

		@Override
		public long getCount() {
			return this.activeRequestCount;
		}
	
}
