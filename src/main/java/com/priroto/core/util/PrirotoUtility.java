package com.priroto.core.util;

import com.priroto.core.security.jwt.JWTTokenServiceClient;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Request and endpoint helpers shared by the filters, audit and SSE code. It is a bean, and also
 * reachable statically through getInstance() once Spring has built it.
 */
@Component
public class PrirotoUtility {

	private static PrirotoUtility instance;

	private final JWTTokenServiceClient tokenServiceClient;

	/**
	 * How long an SSE emitter stays open, in milliseconds.
	 */
	@Value("${priroto.sse.max-timeout-ms:3600000}")
	private long maxTimeout;

	public PrirotoUtility(@Lazy JWTTokenServiceClient tokenServiceClient) {
		this.tokenServiceClient = tokenServiceClient;
		instance = this;
	}

	public static PrirotoUtility getInstance() {
		return instance;
	}

	/**
	 * The first address of X-Forwarded-For when a proxy set it, otherwise the socket address.
	 */
	public String getClientIpAddress(HttpServletRequest request) {
		String forwardedFor = request.getHeader("X-Forwarded-For");
		if (forwardedFor != null && !forwardedFor.isBlank()) {
			return forwardedFor.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * Drops the query and trailing slash and replaces numeric or UUID path segments with {id}, so
	 * "/api/files/42/" becomes "/api/files/{id}". Text without a slash, such as a class name, comes
	 * back unchanged; null becomes "".
	 */
	public String getStandardizedEndpoint(String endpoint) {
		if (endpoint == null) {
			return "";
		}
		String path = endpoint.trim();
		if (!path.contains("/")) {
			return path;
		}
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		path = path.replaceAll("/{2,}", "/")
				.replaceAll("/(\\d+|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})(?=/|$)", "/{id}");
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * A bearer token to act for the given user when calling other services.
	 */
	public String getToken(String userName) {
		return tokenServiceClient.getActiveToken(userName);
	}

	/**
	 * The authenticated user's name, or null without an authentication.
	 */
	public String getLoggedInUserName() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		return (auth != null && auth.isAuthenticated()) ? auth.getName() : null;
	}

	public long getMaxTimeout() {
		return maxTimeout;
	}
}
