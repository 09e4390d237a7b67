/*
 * Spring binds the list under priroto.audit.url-patterns-with-methods, each entry a pattern with
 * its methods. Both lists start empty, so a missing configuration yields no patterns instead of
 * null.
 */
package com.priroto.core.audit;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Requests matching one of these Ant patterns, with one of its methods ("*" for any), are audited.
 */
@Component
@ConfigurationProperties(prefix = "priroto.audit")
public class AuditFilterConfig {

	/**
	 * Starts empty; binding replaces it through the setter.
	 */
	private List<PatternMethods> urlPatternsWithMethods = new ArrayList<>();

	public List<PatternMethods> getUrlPatternsWithMethods() {
		return urlPatternsWithMethods;
	}

	public void setUrlPatternsWithMethods(List<PatternMethods> urlPatternsWithMethods) {
		this.urlPatternsWithMethods = urlPatternsWithMethods;
	}

	/**
	 * One entry of the list: an Ant pattern and the HTTP methods audited for it, where "*" stands
	 * for any.
	 */
	public static class PatternMethods {
		private String pattern;
		private List<String> methods = new ArrayList<>();

		public String getPattern() {
			return pattern;
		}

		public void setPattern(String pattern) {
			this.pattern = pattern;
		}

		public List<String> getMethods() {
			return methods;
		}

		public void setMethods(List<String> methods) {
			this.methods = methods;
		}
	}
}
