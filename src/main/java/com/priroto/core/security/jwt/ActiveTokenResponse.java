package com.priroto.core.security.jwt;

/**
 * Body of the auth service's active-token answer.
 */
public class ActiveTokenResponse {
	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
