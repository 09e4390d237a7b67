/*
 * Captures one HTTP request's id, user, time, URI, method, client IP and payload type from the
 * servlet request and two helper beans. Every field is set once in the constructor and only read
 * afterwards, so an instance is a fixed value that can be serialized.
 */
package com.priroto.core.sse.requests;

import java.io.Serializable;
import java.util.Date;

import com.priroto.core.util.PrirotoUtility;
import com.priroto.core.util.user.UserUtility;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Snapshot of one HTTP request as it enters or leaves the server. The key is the request id the
 * interceptor sets on entry, so the exit snapshot of the same request has the same key.
 */
public class HTTPRequestDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String userName;
	private Date createdAt;
	private String requestURI;
	private String method;
	private String clientIp;
	private ActiveRequestEntryEvent.PayLoadType payLoad;

	public HTTPRequestDto(UserUtility userUtility, PrirotoUtility prirotoUtility, ActiveRequestEntryEvent.PayLoadType payLoad,
			HttpServletRequest request, String userName) {
		// The id comes from a request attribute, so the key is null if nothing set "requestId"
		// before this snapshot was built.
		Object requestId = request.getAttribute("requestId");
		this.key = requestId != null ? requestId.toString() : null;
		// A request without a known user is recorded under the anonymous user name, so userName is
		// never null.
		this.userName = userName != null ? userName : userUtility.getAnonymousUserName();
		// The time is taken when the snapshot is built, so entry and exit snapshots of one request
		// get different times.
		this.createdAt = new Date();
		this.requestURI = request.getRequestURI();
		this.method = request.getMethod();
		this.clientIp = prirotoUtility.getClientIpAddress(request);
		this.payLoad = payLoad;
	}

	public HTTPRequestDto(UserUtility userUtility, PrirotoUtility prirotoUtility, ActiveRequestEntryEvent.PayLoadType payLoad,
			HttpServletRequest request, HttpServletResponse response, String userName) {
		// The response is accepted but not used, so exit snapshots hold the same fields as entry
		// ones.
		this(userUtility, prirotoUtility, payLoad, request, userName);
	}

	public String getKey() {
		return key;
	}

	public String getUserName() {
		return userName;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public String getClientIp() {
		return clientIp;
	}

	@Override
	public String toString() {
		return "HTTPRequestDto [key=" + key + ", userName=" + userName + ", createdAt=" + createdAt + ", method=" + method
				+ ", requestURI=" + requestURI + ", clientIp=" + clientIp + ", payLoad=" + payLoad + "]";
	}
}
