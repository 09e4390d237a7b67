/*
 * Wraps a Spring application event recording a user name and a login time. Both are set once in
 * the constructor and then only read through getters.
 */
package com.priroto.core.security.common;

import java.util.Date;

import org.springframework.context.ApplicationEvent;

public class UserLoggedInEvent extends ApplicationEvent {
    private String userName;
    private Date loggedInTime;

    @Override
    public String toString() {
        return "UserLoggedInEvent [userName=" + userName
                + ", loggedInTime=" + loggedInTime + "]";
    }

    public UserLoggedInEvent(Object source, String userName, Date loggedInTime) {
        // The source goes to EventObject, which rejects a null source with
        // IllegalArgumentException.
        super(source);
        this.userName = userName;
        this.loggedInTime = loggedInTime;
    }

    public Date getLoggedInTime() {
        return loggedInTime;
    }

    public String getUserName() {
        return userName;
    }
}
