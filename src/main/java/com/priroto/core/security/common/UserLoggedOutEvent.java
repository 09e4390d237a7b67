/*
 * Carries the name of a user who logged out on a Spring application event, alongside the object
 * that published it.
 */
package com.priroto.core.security.common;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a user logs out.
 */
public class UserLoggedOutEvent extends ApplicationEvent {
	private final String userName;

	public UserLoggedOutEvent(Object source, String userName) {
		super(source);
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
