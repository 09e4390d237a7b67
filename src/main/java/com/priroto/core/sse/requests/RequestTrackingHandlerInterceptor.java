/*
 * Reports each handled HTTP request as an ENTRY event before the handler runs and an EXIT event
 * after completion, both sent to the second configured RabbitMQ queue. It also forwards matching
 * requests to the remote audit service. A request whose URI contains any exclude-list entry sends
 * neither event, because isExcluded is applied the same way at both ends. The audit check is
 * separate: it runs on the standardized endpoint and ignores the exclude list.
 */
package com.priroto.core.sse.requests;

import com.priroto.core.audit.AuditFilterConfig;
import com.priroto.core.audit.RemoteAuditEventService;
import com.priroto.core.rabbitmq.RabbitMQProperties;
import com.priroto.core.rabbitmq.impl.RabbitMQSender;
import com.priroto.core.util.PrirotoUtility;
import com.priroto.core.util.user.UserUtility;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class RequestTrackingHandlerInterceptor implements HandlerInterceptor {

	private final Logger log = LogManager.getLogger(RequestTrackingHandlerInterceptor.class);
	private static final String CLASS_NAME = RequestTrackingHandlerInterceptor.class.getSimpleName();
	

	@Value("${spring.application.name}")
	private String eventSourceApp;
	
	
	// Define class-level instance variables
	private final RabbitMQProperties properties;
	private final RabbitMQSender rabbitMQSender;
	private final PrirotoUtility prirotoUtility;
	private final UserUtility userUtility;
	private final RequestTrackingConfig reqTrackingConfig;
	private final RemoteAuditEventService remoteAuditService;
	private AuditFilterConfig auditFilterConfig;
	
	public RequestTrackingHandlerInterceptor(RabbitMQSender rabbitMQSender, RemoteAuditEventService remoteAuditService, RabbitMQProperties properties, PrirotoUtility prirotoUtility, UserUtility userUtility,
			RequestTrackingConfig reqTrackingConfig, AuditFilterConfig auditFilterConfig) {
		super();
		this.rabbitMQSender = rabbitMQSender;
		this.remoteAuditService=remoteAuditService;
		this.properties = properties;
		this.prirotoUtility = prirotoUtility;
		this.userUtility = userUtility;
		this.reqTrackingConfig = reqTrackingConfig;
		this.auditFilterConfig = auditFilterConfig;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		// Entry tracking runs before the audit call; both run on every request, and neither can
		// reject it.
		handleRequestEntry(request);
		handleAudit(request);
		// Always true, so this interceptor never stops a request from reaching its handler.
		return true;
	}

	/**
	 * Spring calls this after completion whether or not the handler threw, so a request that sent
	 * an entry also sends an exit.
	 */
	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// An excluded request sent no entry, so it sends no exit either
		if (isExcluded(request.getRequestURI())) {
			return;
		}
		// Capture state at completion (this is the actual exit point)
		var reqDto = new HTTPRequestDto(userUtility, prirotoUtility, ActiveRequestEntryEvent.PayLoadType.EXIT, request, response, userUtility.getLoggedInUserName());
		log.debug(CLASS_NAME+".afterCompletion() -> reqDto = "+reqDto);

		// get(1) is the second queue in the list; with fewer than two queues, List.get throws
		// IndexOutOfBoundsException here and in handleRequestEntry.
		rabbitMQSender.send(new ActiveRequestEntryEvent(reqDto, ActiveRequestEntryEvent.PayLoadType.EXIT), properties.getQueues().get(1).getName());
	}

	
	private void handleAudit(HttpServletRequest request) {
		// Matching uses the standardized form of the URI from prirotoUtility, not the raw URI that
		// isExcluded checks.
		String requestUri = prirotoUtility.getStandardizedEndpoint(request.getRequestURI());
		String requestMethod = request.getMethod();

		if (matchesAuditPattern(requestUri, requestMethod)) {
			remoteAuditService.log(request);
		}
	}
	
	private boolean matchesAuditPattern(String requestUri, String requestMethod) {
		 
		log.debug(CLASS_NAME+".matchesAuditPattern() URI: {} | Method: {} ", requestUri, requestMethod);
		
		AntPathMatcher pathMatcher = new AntPathMatcher();
		return auditFilterConfig.getUrlPatternsWithMethods().stream().anyMatch(patternMethod -> {

			boolean patternMatch = pathMatcher.match(patternMethod.getPattern(), requestUri);
			boolean methodMatch = patternMethod.getMethods().contains("*") || patternMethod.getMethods().contains(requestMethod);

			log.debug("Matching pattern: {} with URI: {} | Method: {} | Result: {}", patternMethod.getPattern(), requestUri, requestMethod, patternMatch && methodMatch);

			return patternMatch && methodMatch;
		});
		

	}
	
	
	private void handleRequestEntry(HttpServletRequest request) {
		String requestUri = request.getRequestURI();
		if (isExcluded(requestUri)) {
			log.debug(CLASS_NAME+".preHandle() Part of exclude list, so ignoring : "+requestUri);
			return;
		}

		// Each request gets a fresh random id; it and the start time in milliseconds are stored as
		// request attributes before the ENTRY snapshot is built.
		String requestId = UUID.randomUUID().toString();
		request.setAttribute("requestId", requestId);
		request.setAttribute("requestStartTime", System.currentTimeMillis());
		// Capture initial state BEFORE processing
		var reqDto = new HTTPRequestDto(userUtility, prirotoUtility, ActiveRequestEntryEvent.PayLoadType.ENTRY, request, userUtility.getLoggedInUserName());
		
		log.debug(CLASS_NAME+".handleRequestEntry() -> reqDto = "+reqDto);

		rabbitMQSender.send(new ActiveRequestEntryEvent(reqDto, ActiveRequestEntryEvent.PayLoadType.ENTRY), properties.getQueues().get(1).getName());
	}

	private boolean isExcluded(String requestUri) {
		List<String> excludePaths = reqTrackingConfig.getExcludePaths();
		// This is a substring match, not a prefix match: an entry "/health" excludes
		// "/actuator/health" and "/api/health/check" alike, and an empty list excludes nothing.
		return excludePaths.stream().anyMatch(requestUri::contains);
	}

}
