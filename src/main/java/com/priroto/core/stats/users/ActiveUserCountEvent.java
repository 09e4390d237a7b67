/*
 * Immutable Spring event, like the active-request one, whose getCount returns the active-user
 * count given at construction.
 */
package com.priroto.core.stats.users;

import com.priroto.core.sse.IActiveXCountEvent;

import org.springframework.context.ApplicationEvent;

public class ActiveUserCountEvent extends ApplicationEvent implements IActiveXCountEvent{
    private final long activeUserCount;

    public ActiveUserCountEvent(Object source, long activeUserCount) {
        super(source);
        this.activeUserCount = activeUserCount;
    }
    @Override
    public long getCount() {
        return this.activeUserCount;
    }
}
