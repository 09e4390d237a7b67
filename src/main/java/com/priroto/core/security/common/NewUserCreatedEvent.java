/*
 * Spring application event carrying a newly saved user's details, published by user creation for
 * any listeners.
 */
package com.priroto.core.security.common;

import com.priroto.core.user.dto.UserDetailsDto;

import org.springframework.context.ApplicationEvent;

public class NewUserCreatedEvent extends ApplicationEvent {

	private UserDetailsDto userDto;

	public NewUserCreatedEvent(Object source, UserDetailsDto userDto) {
		super(source);
		
		this.userDto = userDto;
	}
	
	public UserDetailsDto getUserDetailsDto() {
		return userDto;
	}
}
