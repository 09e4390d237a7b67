package com.priroto.core.audit;

import com.priroto.core.audit.entity.AuditRecord;
import com.priroto.core.logger.ILogger;
import com.priroto.core.rabbitmq.RabbitMQProperties;
import com.priroto.core.rabbitmq.impl.RabbitMQSender;
import com.priroto.core.util.PrirotoUtility;
import com.priroto.core.util.user.UserUtility;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class RemoteAuditEventService {

	/**
	 * Private field to create class specific Log4J object instance for logging class specific logs..!
	 * Logger object is never transferred via REST, so no need to keep it as Serializable... 
	 */
	@SuppressWarnings("serial")
	private final Logger log = LogManager.getLogger(RemoteAuditEventService.class);

	/**
	 * a private static constant used only for logging purpose, to identify the class from which a method is invoked,
	 * when this.getClass().getSimpleName() reports something at runtime, micro-optimizer in me knows it will be calculated multiple
	 * times for each single API call, resulting in some function calls multiple time and wasting CPU cycles and stuff
	 */
	private static final String CLASS_NAME = RemoteAuditEventService.class.getSimpleName();

	private UserUtility userUtility;
	private RabbitMQProperties properties;
	private RabbitMQSender rabbitMQSender;
	private PrirotoUtility prirotoUtility;

	/**
	 * @param userUtility user-utility class having all the generic methods to fetch session specific values
	 */

	public RemoteAuditEventService(UserUtility userUtility, RabbitMQProperties properties, RabbitMQSender rabbitMQSender, PrirotoUtility prirotoUtility) {
		this.userUtility = userUtility;
		this.properties = properties;
		this.rabbitMQSender = rabbitMQSender;
		this.prirotoUtility = prirotoUtility;
	}


	/**
	 * Pushes the AuditRecord to the audit RabbitMQ queue.
	 * @param auditLog The fully populated AuditRecord object.
	 */
	private boolean sendToQueue(AuditRecord auditLog) {
		log.debug("{}.sendToQueue() -> auditLog = {}", CLASS_NAME, auditLog);
		try {
			// the audit queue is the third configured queue
			rabbitMQSender.send(auditLog, properties.getQueues().get(2).getName());
			return true;
		} catch (Exception e) {
			// Note: We do not rethrow here as audit failure should not break the main business task
			log.error("{}.sendToQueue() - Failed to send AuditRecord: {}", CLASS_NAME, auditLog, e);
			return false;
		}
	}

	/**
	 * Helper to retrieve the current HttpServletRequest from Spring's context holder.
	 * Uses getRequestAttributes() instead of currentRequestAttributes() to avoid 
	 * IllegalStateException in RabbitListener/Background threads.
	 */
	private HttpServletRequest getCurrentRequest() {
		try {
			RequestAttributes attribs = RequestContextHolder.getRequestAttributes();
			// This also covers null attributes, which is what a thread with no bound request sees.
			if (!(attribs instanceof ServletRequestAttributes)) {
				return null;
			}
			return ((ServletRequestAttributes) attribs).getRequest();
		} catch (Exception e) {
			// Gracefully handle cases where no request exists
			return null;
		}
	}


	/**
	 * Valuable information are extracted from the underline HTTP request and populated to the AuditRecord entity.
	 * @param auditLog the AuditRecord which needs to be enriched
	 */
	private void populateRequestFields(AuditRecord auditLog) {
		HttpServletRequest request = getCurrentRequest();
		if (request != null) {
			String ipAddress = prirotoUtility.getClientIpAddress(request);
			
			auditLog.setIpAddress(ipAddress);
			auditLog.setUserAgent(request.getHeader("User-Agent"));
			
			// Set defaults if not already set by the caller
			if (auditLog.getStatus() == null) auditLog.setStatus("SUCCESS");
			if (auditLog.getHttpStatusCode() == null) auditLog.setHttpStatusCode(200);
		}
	}

	/**
	 * Audits as the given actor; IP, agent and default status come from the current request if one
	 * is bound.
	 */
	public boolean log(String actor, String entityName, String action, String entityId, String comments) {
		// A blank actor falls back to the anonymous name, so a missing actor alone does not reject
		// the record.
		if (actor == null || actor.trim().isEmpty()) {
			actor = userUtility.getAnonymousUserName();
		}

		AuditRecord auditLog = new AuditRecord(actor, prirotoUtility.getStandardizedEndpoint(entityName), action, entityId, comments);
		populateRequestFields(auditLog);
		
		// The id is checked separately because it stays null until the record is persisted.
		if (!auditLog.isValidExcludingId()) {
			log.warn("{}.log(actor) AuditRecord is NOT valid, ignoring :: auditLog={}", CLASS_NAME, auditLog);
			return false;
		}
		// The send result is ignored, so true means only that the record passed validation, not
		// that it reached the queue.
		sendToQueue(auditLog);
		return true;
	}

	/**
	 * No request lookup here: IP, agent, status and code are stored exactly as passed, nulls
	 * included.
	 */
	public boolean log(String actor, String entityName, String action, String entityId, String comments,
					   String ipAddress, String userAgent, String status, Integer httpStatusCode) {
		if (actor == null || actor.trim().isEmpty()) {
			actor = userUtility.getAnonymousUserName();
		}

		AuditRecord auditLog = new AuditRecord(actor, prirotoUtility.getStandardizedEndpoint(entityName), action, entityId, comments,
				ipAddress, userAgent, status, httpStatusCode);

		if (!auditLog.isValidExcludingId()) {
			log.warn("{}.log(explicit) AuditRecord is NOT valid, ignoring :: auditLog={}", CLASS_NAME, auditLog);
			return false;
		}
		sendToQueue(auditLog);
		return true;
	}

	/**
	 * The actor comes from the session; callerLogger is optional and gets the same fields as a
	 * local log line before the audit is built.
	 */
	public boolean log(ILogger callerLogger, ILogger.LogTypes logType, String entityName, String action, String entityId, String comments) {
		if (callerLogger != null) {
			callerLogger.log(logType, String.format("entityName = %s :: action = %s :: entityId = %s :: comments: %s", entityName, action, entityId, comments));
		}

		String actor;
		// Both a null name and a failed lookup fall back to the anonymous name.
		try {
			actor = userUtility.getLoggedInUserNameForAudit();
			if (actor == null) {
				actor = userUtility.getAnonymousUserName();
			}
		} catch (Exception e) {
			// no active user session available
			actor = userUtility.getAnonymousUserName();
			log.debug("{}.log() :: No active user session, auditing as Anonymous User", CLASS_NAME);
		}

		AuditRecord auditLog = new AuditRecord(actor, prirotoUtility.getStandardizedEndpoint(entityName), action, entityId, comments);
		populateRequestFields(auditLog);

		if (!auditLog.isValidExcludingId()) {
			log.warn("{}.log() AuditRecord is NOT valid, ignoring :: auditLog={}", CLASS_NAME, auditLog);
			return false;
		}
		sendToQueue(auditLog);
		return true;
	}

	/**
	 * Audits the given request: action is the HTTP method, entityId is empty, comments hold the
	 * cleaned query string. Status and code are always SUCCESS and 200, whatever the outcome.
	 */
	public boolean log(HttpServletRequest httpRequest) {
		String actor;
		try {
			actor = userUtility.getLoggedInUserNameForAudit();
			if (actor == null) {
				actor = userUtility.getAnonymousUserName();
			}
		} catch (Exception e) {
			actor = userUtility.getAnonymousUserName();
		}

		String ipAddress = prirotoUtility.getClientIpAddress(httpRequest);
		AuditRecord auditLog = new AuditRecord(actor,
				prirotoUtility.getStandardizedEndpoint(httpRequest.getRequestURI()),
				httpRequest.getMethod(),
				"", 
				cleanQueryString(httpRequest),
				ipAddress,
				httpRequest.getHeader("User-Agent"),
				"SUCCESS",
				200
		);
		
		if (!auditLog.isValidExcludingId()) {
			log.warn("{}.log(httpRequest) AuditRecord is NOT valid, ignoring :: auditLog={}", CLASS_NAME, auditLog);
			return false;
		}
		sendToQueue(auditLog);
		return true;
	}

	/**
	 * Returns null for an absent or empty query. Otherwise decodes it and keeps only letters,
	 * digits, whitespace and ": , . !". For example, "q=a%20b&x=1" becomes "qa bx1".
	 */
	private String cleanQueryString(HttpServletRequest request) {
		String queryString = request.getQueryString();
		if (queryString != null && !queryString.isEmpty()) {
			try {
				String decodedString = URLDecoder.decode(queryString, "UTF-8");
				return decodedString.replaceAll("[^a-zA-Z0-9\\s:,.!]", "");
			} catch (IllegalArgumentException e) {
				// A malformed percent escape must not fail the audited request: the query is
				// filtered as it came.
				return queryString.replaceAll("[^a-zA-Z0-9\\s:,.!]", "");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is required on every Java platform, so this branch is not expected to run.
				// If it did, the raw query would be stored without filtering.
				log.error("{}.cleanQueryString() - Failed to decode query string: {}", CLASS_NAME, queryString, e);
				return queryString; 
			}
		}
		return null;
	}
}
