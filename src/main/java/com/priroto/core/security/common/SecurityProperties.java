/*
 * Spring binds priroto.security.* into this object and its two nested groups. Each field starts
 * with a default, so an unset property keeps the value shown. A bound list replaces its default as
 * a whole instead of being added to it.
 */
package com.priroto.core.security.common;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Security settings under priroto.security: the open paths, the login URL and CORS.
 */
@Component
@ConfigurationProperties(prefix = "priroto.security")
public class SecurityProperties {

	/**
	 * Starts empty, so no path is open until paths are configured.
	 */
	private List<String> authWhitelist = new ArrayList<>();
	private InitConfig initConfig = new InitConfig();
	private CorsConfig cors = new CorsConfig();

	public List<String> getAuthWhitelist() {
		return authWhitelist;
	}

	public void setAuthWhitelist(List<String> authWhitelist) {
		this.authWhitelist = authWhitelist;
	}

	public InitConfig getInitConfig() {
		return initConfig;
	}

	public void setInitConfig(InitConfig initConfig) {
		this.initConfig = initConfig;
	}

	public CorsConfig getCors() {
		return cors;
	}

	public void setCors(CorsConfig cors) {
		this.cors = cors;
	}

	public static class InitConfig {
		/**
		 * Defaults to "/login" when priroto.security.init-config.filter-processes-url is unset.
		 */
		private String filterProcessesUrl = "/login";

		public String getFilterProcessesUrl() {
			return filterProcessesUrl;
		}

		public void setFilterProcessesUrl(String filterProcessesUrl) {
			this.filterProcessesUrl = filterProcessesUrl;
		}
	}

	public static class CorsConfig {
		private String mapping = "/**";
		/**
		 * Uses origin patterns, not plain origins, because "*" stays allowed as a pattern even
		 * when allowCredentials is true.
		 */
		private List<String> allowedOriginPatterns = new ArrayList<>(List.of("*"));
		/**
		 * Defaults are copied into ArrayList because List.of is immutable, so callers can add to
		 * the list.
		 */
		private List<String> allowedMethods = new ArrayList<>(List.of("GET", "POST", "PUT", "DELETE", "OPTIONS"));
		private List<String> allowedHeaders = new ArrayList<>(List.of("*"));
		/**
		 * Defaults to false, so by default browsers do not send cookies or auth headers on
		 * cross-origin requests.
		 */
		private boolean allowCredentials;

		public String getMapping() {
			return mapping;
		}

		public void setMapping(String mapping) {
			this.mapping = mapping;
		}

		public List<String> getAllowedOriginPatterns() {
			return allowedOriginPatterns;
		}

		public void setAllowedOriginPatterns(List<String> allowedOriginPatterns) {
			this.allowedOriginPatterns = allowedOriginPatterns;
		}

		public List<String> getAllowedMethods() {
			return allowedMethods;
		}

		public void setAllowedMethods(List<String> allowedMethods) {
			this.allowedMethods = allowedMethods;
		}

		public List<String> getAllowedHeaders() {
			return allowedHeaders;
		}

		public void setAllowedHeaders(List<String> allowedHeaders) {
			this.allowedHeaders = allowedHeaders;
		}

		public boolean isAllowCredentials() {
			return allowCredentials;
		}

		public void setAllowCredentials(boolean allowCredentials) {
			this.allowCredentials = allowCredentials;
		}
	}
}
