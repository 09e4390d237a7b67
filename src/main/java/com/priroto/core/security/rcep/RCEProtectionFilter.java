/*
 * Screens each incoming request for remote-code-execution markers before later filters and
 * controllers see it. doFilter first lets through requests that isTrustedRequest accepts. It then
 * rejects with 403 and "Access Denied" any request whose URI or query string matches RCE_PATTERNS,
 * in raw or URL-decoded form. After that it rejects requests to .action, .do or .jsp paths whose
 * query string mentions "redirect" or "action". RCE blocks are logged with all headers through
 * logAttackDetails, which masks credential headers, and every request not rejected continues down
 * the chain.
 */
package com.priroto.core.security.rcep;

import com.priroto.core.util.PrirotoUtility;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean with order 1, so it runs ahead of filters with higher order values.
 */
@Component
@Order(1) // lower value == higher priority
public class RCEProtectionFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(RCEProtectionFilter.class);

	private final RCEProtectionProperties rceProps;
	private final PrirotoUtility prirotoUtility;

	public RCEProtectionFilter(RCEProtectionProperties rceProps, PrirotoUtility prirotoUtility) {
		this.rceProps = rceProps;
		this.prirotoUtility = prirotoUtility;
	}

	private boolean isTrustedRequest(String ip, String userAgent) {
		// When this switch is off, no request bypasses the checks.
		if (!rceProps.isAllowTrustedRequests()) {
			return false;
		}

		// Check trusted IPs
		boolean trustedIp = false;
		for (String prefix : rceProps.getTrustedIpPrefixes()) {
			if (ip != null && ip.startsWith(prefix)) {
				trustedIp = true;
				break;
			}
		}
		if (!trustedIp) {
			return false;
		}

		// Check trusted User-Agents (only from trusted IPs)
		for (String agent : rceProps.getTrustedUserAgents()) {
			// A null User-Agent never matches, so a matching address alone is not enough.
			if (userAgent != null && userAgent.contains(agent)) {
				return true;
			}
		}

		return false;
	}

	// Comprehensive RCE attack patterns
	private static final Pattern RCE_PATTERNS = Pattern.compile(
			"(?i).*(" + "\\$\\{" + // ${ pattern
					"|%23" + // URL encoded # (used in OGNL)
					"|%24%7B" + // URL encoded ${
					"|ProcessBuilder" + 
					"|Runtime\\.getRuntime" + 
					"|java\\.lang\\.ProcessBuilder"
					+ "|getInputStream" + 
					"|BufferedReader" + 
					"|opensymphony\\.xwork2" + // Struts2 specific
					"|struts2" + 
					"|ognl" + // OGNL specific patterns
					"|eval\\(" + 
					"|exec\\(" + 
					"|system\\(" + 
					"|cmd" + 
					"|/bin/" +
					"|/usr/bin/" + 
					"|powershell" + 
					"|cmd\\.exe" + 
					")", 
					Pattern.CASE_INSENSITIVE
			);

	// .action endpoints regex
	private static final Pattern ACTION_ENDPOINTS = Pattern.compile(".*\\.(action|do|jsp).*", Pattern.CASE_INSENSITIVE);

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String requestURI = httpRequest.getRequestURI();
		String queryString = httpRequest.getQueryString();
		String remoteAddr = prirotoUtility.getClientIpAddress(httpRequest);
		String userAgent = httpRequest.getHeader("User-Agent");

		// Requests accepted here skip every check below, including the .action rule.
		if (isTrustedRequest(remoteAddr, userAgent)) {
			chain.doFilter(request, response);
			return; // skip checks
		}

		// Check for RCE patterns in URI and query string
		if (containsRCEPattern(requestURI) || containsRCEPattern(queryString)) {
			// The pattern test runs before the .action rule, so a request matching both is
			// reported as an RCE block, not an .action block.
			log.error("🚨 RCE ATTACK BLOCKED - IP: {} - URI: {} - Query: {}", remoteAddr, requestURI, queryString);
			logAttackDetails(httpRequest);

			// Block the request
			httpResponse.setStatus(HttpStatus.FORBIDDEN.value());
			// Writing the body without calling chain.doFilter ends the request here, and no later
			// filter or controller runs.
			httpResponse.getWriter().write("Access Denied");
			return;
		}

		// Check for suspicious .action requests
		if (ACTION_ENDPOINTS.matcher(requestURI).matches() && queryString != null) {

			// Additional checks for suspicious parameters in .action requests
			log.warn("⚠️ Suspicious .action request - IP: {} - URI: {} - Query: {}", remoteAddr, requestURI,
					queryString);

			// Reached only for URIs matching ACTION_ENDPOINTS that have a non-null query, and each
			// such request is first logged as a warning. The test is case-sensitive:
			// "/app/login.action?redirect=/home" is blocked, while "REDIRECT=/home" is only logged
			// and passed on.
			if (queryString.contains("redirect") || queryString.contains("action")) {
				log.error("🚨 Suspicious .action parameter blocked - IP: {}", remoteAddr);
				httpResponse.setStatus(HttpStatus.FORBIDDEN.value());
				httpResponse.getWriter().write("Access Denied");
				return;
			}
		}

		// Continue with the request if no attack detected
		chain.doFilter(request, response);
	}

	/**
	 * A null URI or query string counts as clean. The pattern is applied with find to both the raw
	 * text and its URL-decoded form. So "a=$%7Bx%7D" has no raw match but decodes to "a=${x}", and
	 * a double-encoded "%2524%257B" decodes once to "%24%7B", which the pattern also lists.
	 */
	private boolean containsRCEPattern(String content) {
		if (content == null) {
			return false;
		}

		// URLDecoder.decode throws IllegalArgumentException on malformed escapes such as "%zz",
		// which sends control to the catch block.
		try {
			// Decode URL-encoded content
			String decoded = URLDecoder.decode(content, "UTF-8");

			// Check both decoded and original content
			return RCE_PATTERNS.matcher(content).find() || RCE_PATTERNS.matcher(decoded).find();
		} catch (Exception e) {
			// If decoding fails, check only original content
			log.warn("Error decoding content: {}", content);
			// Only the raw text is checked here, so content with a bad escape is still scanned but
			// never decoded.
			return RCE_PATTERNS.matcher(content).find();
		}
	}

	/**
	 * Logged at error level; it is called only for RCE pattern blocks, not for the .action block.
	 */
	private void logAttackDetails(HttpServletRequest request) {
		log.error("ATTACK DETAILS:");
		log.error("- Remote Address: {}", prirotoUtility.getClientIpAddress(request));
		log.error("- User Agent: {}", request.getHeader("User-Agent"));
		log.error("- Referer: {}", request.getHeader("Referer"));
		log.error("- Method: {}", request.getMethod());
		log.error("- Protocol: {}", request.getProtocol());
		log.error("- Server Name: {}", request.getServerName());
		log.error("- Server Port: {}", request.getServerPort());

		// Log headers, masking credentials
		request.getHeaderNames().asIterator().forEachRemaining(headerName -> log.error("- Header {}: {}", headerName,
				isSensitiveHeader(headerName) ? "[REDACTED]" : request.getHeader(headerName)));
	}

	/**
	 * Names are compared case-insensitively, so "cookie" and "Cookie" are both masked in
	 * logAttackDetails.
	 */
	private boolean isSensitiveHeader(String headerName) {
		return "Authorization".equalsIgnoreCase(headerName) || "Proxy-Authorization".equalsIgnoreCase(headerName)
				|| "Cookie".equalsIgnoreCase(headerName);
	}
}
