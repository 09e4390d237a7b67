package com.priroto.core.util.user;

public enum UserEnum {
	/**
	 * The JWT claim that carries the id under which the token is kept in Redis.
	 */
	JWT_TOKEN_ID_KEY("tokenId");

	private final String value;

	UserEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
