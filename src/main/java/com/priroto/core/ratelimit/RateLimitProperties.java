package com.priroto.core.ratelimit;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Per-path rate limits, keyed by path prefix in the order they are configured.
 */
@Component
@ConfigurationProperties(prefix = "priroto.ratelimit")
public class RateLimitProperties {

	private Map<String, RateLimitConfig> paths = new LinkedHashMap<>();

	public Map<String, RateLimitConfig> getPaths() {
		return paths;
	}

	public void setPaths(Map<String, RateLimitConfig> paths) {
		this.paths = paths;
	}

	/**
	 * At most limit requests per client within duration; an unlimited path is never blocked.
	 */
	public static class RateLimitConfig {
		private int limit;
		private Duration duration;
		private boolean unlimited;

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}

		public Duration getDuration() {
			return duration;
		}

		public void setDuration(Duration duration) {
			this.duration = duration;
		}

		public boolean isUnlimited() {
			return unlimited;
		}

		public void setUnlimited(boolean unlimited) {
			this.unlimited = unlimited;
		}

		@Override
		public String toString() {
			return "RateLimitConfig [limit=" + limit + ", duration=" + duration + ", unlimited=" + unlimited + "]";
		}
	}
}
