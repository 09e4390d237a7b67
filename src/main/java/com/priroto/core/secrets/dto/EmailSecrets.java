/*
 * Holds the mail server host, port and login. Spring binding or Lombok setters fill it.
 */
package com.priroto.core.secrets.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from priroto.email locally, or parsed from the cloud secret's JSON.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "priroto.email")
public class EmailSecrets implements ISecrets {
	private String host;
	private String port;
	private String username;
	@ToString.Exclude
	private String password;

	/**
	 * All four values are required. A value of only spaces counts as missing because hasText trims
	 * first.
	 */
	public boolean isValid() {
		return hasText(host) && hasText(port) && hasText(username) && hasText(password);
	}

	private static boolean hasText(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
