/*
 * Tests the rules behind request tracking and auditing with plain objects and Mockito mocks
 * instead of a Spring context. It covers how endpoints are standardized, which requests the
 * tracking interceptor sends and audits, and that the malformed-request filter lets a downstream
 * failure pass through. Each request goes through preHandle and then afterCompletion by hand, in
 * the order a handler cycle calls them.
 */
package com.priroto.core.sse;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.priroto.core.audit.AuditFilterConfig;
import com.priroto.core.audit.RemoteAuditEventService;
import com.priroto.core.rabbitmq.RabbitMQProperties;
import com.priroto.core.rabbitmq.impl.RabbitMQSender;
import com.priroto.core.security.common.APISecurityConfig;
import com.priroto.core.sse.requests.RequestTrackingConfig;
import com.priroto.core.sse.requests.RequestTrackingHandlerInterceptor;
import com.priroto.core.util.PrirotoUtility;
import com.priroto.core.util.user.UserUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The rules the tracking and audit jobs rest on.
 */
class RequestRulesTest {

	/**
	 * Built without Spring, so only the endpoint and IP helpers are of use here.
	 */
	final PrirotoUtility prirotoUtility = new PrirotoUtility();

	@Test
	void standardizedEndpointsGroupIdsAndKeepNames() {
		// The trailing slash is dropped and the numeric segment becomes {id}. Below, doubled
		// slashes collapse, the query goes and the UUID segment is replaced. v1 stays because it
		// is not all digits.
		assertThat(prirotoUtility.getStandardizedEndpoint("/api/files/42/")).isEqualTo("/api/files/{id}");
		assertThat(prirotoUtility.getStandardizedEndpoint("//api/users/3f2a1c4e-9b7d-4e21-8c3a-0a1b2c3d4e5f/files?x=1"))
				.isEqualTo("/api/users/{id}/files");
		assertThat(prirotoUtility.getStandardizedEndpoint("/api/v1/files")).isEqualTo("/api/v1/files");
		// Text without a slash comes back unchanged and null gives an empty string. The root keeps
		// its single slash because trimming needs a length above one.
		assertThat(prirotoUtility.getStandardizedEndpoint("FileService")).isEqualTo("FileService");
		assertThat(prirotoUtility.getStandardizedEndpoint(null)).isEmpty();
		assertThat(prirotoUtility.getStandardizedEndpoint("/")).isEqualTo("/");
	}

	@Test
	void excludedPathsAreNotTrackedAndOnlyMatchingPatternsAndMethodsAreAudited() {
		RabbitMQSender<Object> sender = mock();
		RemoteAuditEventService audit = mock();
		RabbitMQProperties properties = new RabbitMQProperties();
		for (String name : List.of("q0", "q1")) {
			RabbitMQProperties.QueueConfig queue = new RabbitMQProperties.QueueConfig();
			queue.setName(name);
			properties.getQueues().add(queue);
		}
		RequestTrackingConfig tracking = new RequestTrackingConfig();
		// Exclusion works by contained text, so /api/v1/sse/x is skipped as well as the actuator
		// call.
		tracking.setExcludePaths(List.of("/actuator", "/sse"));
		AuditFilterConfig auditConfig = new AuditFilterConfig();
		// ** spans several segments but only POST and DELETE count; * spans one segment and
		// matches any method.
		auditConfig.getUrlPatternsWithMethods().add(pattern("/api/files/**", "POST", "DELETE"));
		auditConfig.getUrlPatternsWithMethods().add(pattern("/api/admin/*", "*"));
		@SuppressWarnings({ "rawtypes", "unchecked" })
		RequestTrackingHandlerInterceptor interceptor = new RequestTrackingHandlerInterceptor((RabbitMQSender) sender, audit, properties,
				prirotoUtility, mock(UserUtility.class), tracking, auditConfig);

		// Only DELETE /api/files/7 and GET /api/admin/users are audited. GET and PUT on files fail
		// the method rule, and /api/admin/a/b has two segments below admin.
		String[][] calls = { { "GET", "/actuator/health" }, { "GET", "/api/v1/sse/x" }, { "GET", "/api/files/7" },
				{ "DELETE", "/api/files/7" }, { "PUT", "/api/files/7" }, { "GET", "/api/admin/users" }, { "GET", "/api/admin/a/b" } };
		for (String[] call : calls) {
			MockHttpServletRequest request = new MockHttpServletRequest(call[0], call[1]);
			interceptor.preHandle(request, new MockHttpServletResponse(), null);
			interceptor.afterCompletion(request, new MockHttpServletResponse(), null, null);
		}
		// two entries and two exits for each of the five tracked calls, none for the excluded two
		verify(sender, times(10)).send(any(), anyString());
		// Audits go through the request-based log method and never through the five-string one.
		verify(audit, times(2)).log(any(HttpServletRequest.class));
		verify(audit, never()).log(anyString(), anyString(), anyString(), anyString(), anyString());
	}

	@Test
	void aLaterFailureIsNoBadRequestOfTheMalformedRequestFilter() {
		// A downstream ServletException must not become a 400; the original exception and its
		// message must reach the caller.
		APISecurityConfig.MalformedRequestFilter filter = new APISecurityConfig.MalformedRequestFilter(prirotoUtility);
		assertThatThrownBy(() -> filter.doFilter(new MockHttpServletRequest("GET", "/api/files/1"), new MockHttpServletResponse(),
				(request, response) -> {
					throw new ServletException("database down");
				})).hasMessage("database down");
	}

	/**
	 * Builds one audit pattern entry with its allowed methods.
	 */
	static AuditFilterConfig.PatternMethods pattern(String pattern, String... methods) {
		AuditFilterConfig.PatternMethods patternMethods = new AuditFilterConfig.PatternMethods();
		patternMethods.setPattern(pattern);
		patternMethods.setMethods(List.of(methods));
		return patternMethods;
	}
}
