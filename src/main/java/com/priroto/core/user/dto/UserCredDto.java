/*
 * Lombok accessors and the empty constructor let JSON binding fill both fields.
 */
package com.priroto.core.user.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Login credentials as JSON.
 */
@Getter
@Setter
@NoArgsConstructor
public class UserCredDto {
	private String username;
	private String password;
}
