package com.priroto.core.secrets.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Database secret. Bound from priroto.db outside the cloud, where url (ending with a slash) and
 * dbname are joined into the JDBC URL; parsed from the cloud secret's JSON, where engine, host,
 * port and dbname make the URL.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "priroto.db")
public class DBSecrets implements ISecrets {
	private String engine;
	private String host;
	private String port;
	private String dbname;
	private String username;
	@ToString.Exclude
	private String password;
	private String url;

	public boolean isValidCloud() {
		return hasText(engine) && hasText(host) && hasText(port) && hasText(dbname) && hasText(username) && hasText(password);
	}

	public boolean isValidNonCloud() {
		return hasText(url) && hasText(dbname) && hasText(username) && hasText(password);
	}

	private static boolean hasText(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
