package com.priroto.core.util;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Request and endpoint helpers shared by the filters, audit and SSE code.
 */
@Component
public class PrirotoUtility {

	/**
	 * How long an SSE emitter stays open, in milliseconds.
	 */
	@Value("${priroto.sse.max-timeout-ms:3600000}")
	private long maxTimeout;

	/**
	 * The socket address: a client-sent X-Forwarded-For is not trusted. Behind a proxy,
	 * server.forward-headers-strategy=native lets the server apply it from trusted proxies.
	 */
	public String getClientIpAddress(HttpServletRequest request) {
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

	public long getMaxTimeout() {
		return maxTimeout;
	}
}
