/*
 * Binds the priroto.request-tracking properties into a Spring bean holding the URI texts that
 * exempt a request from tracking.
 */
package com.priroto.core.sse.requests;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Requests whose URI contains one of these texts are not tracked.
 */
@Component
@ConfigurationProperties(prefix = "priroto.request-tracking")
public class RequestTrackingConfig {

	/**
	 * Starts empty, so with no configured paths no request is excluded.
	 */
	private List<String> excludePaths = new ArrayList<>();

	public List<String> getExcludePaths() {
		return excludePaths;
	}

	public void setExcludePaths(List<String> excludePaths) {
		this.excludePaths = excludePaths;
	}
}
