package com.priroto.core.security.rcep;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "security.rce")
public class RCEProtectionProperties {
	private boolean allowTrustedRequests = true;
	private List<String> trustedIpPrefixes = List.of("127.0.0.1");
	private List<String> trustedUserAgents = List.of("Apache-HttpClient");

	/**
	 * @return the allowTrustedRequests
	 */
	public boolean isAllowTrustedRequests() {
		return allowTrustedRequests;
	}

	/**
	 * @param allowTrustedRequests the allowTrustedRequests to set
	 */
	public void setAllowTrustedRequests(boolean allowTrustedRequests) {
		this.allowTrustedRequests = allowTrustedRequests;
	}

	/**
	 * @return the trustedIpPrefixes
	 */
	public List<String> getTrustedIpPrefixes() {
		return trustedIpPrefixes;
	}

	/**
	 * @param trustedIpPrefixes the trustedIpPrefixes to set
	 */
	public void setTrustedIpPrefixes(List<String> trustedIpPrefixes) {
		this.trustedIpPrefixes = trustedIpPrefixes;
	}

	/**
	 * @return the trustedUserAgents
	 */
	public List<String> getTrustedUserAgents() {
		return trustedUserAgents;
	}

	/**
	 * @param trustedUserAgents the trustedUserAgents to set
	 */
	public void setTrustedUserAgents(List<String> trustedUserAgents) {
		this.trustedUserAgents = trustedUserAgents;
	}

}
