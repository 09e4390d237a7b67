/*
 * Carries one active request count as a Spring application event; RequestTrackingService publishes
 * it and PublishActiveRequestsCountToRabbitMQ listens for it.
 */
package com.priroto.core.stats.requests;

import org.springframework.context.ApplicationEvent;

public class ActiveRequestCountEvent extends ApplicationEvent {
    private final long activeRequestCount;

    public ActiveRequestCountEvent(Object source, long activeRequestCount) {
        super(source);
        this.activeRequestCount = activeRequestCount;
    }

    public long getActiveRequestCount() {
        return activeRequestCount;
    }
}
