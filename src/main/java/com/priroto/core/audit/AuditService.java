/*
 * Delegates to RemoteAuditEventService for both entry points: one takes the caller's logger and
 * log type, the other a user name. Each returns the boolean it gets back.
 */
package com.priroto.core.audit;

import org.springframework.stereotype.Service;

import com.priroto.core.logger.ILogger;

/**
 * The audit entry point of the services: records go to the audit queue through
 * RemoteAuditEventService.
 */
@Service
public class AuditService {

	private final RemoteAuditEventService remoteAuditEventService;

	public AuditService(RemoteAuditEventService remoteAuditEventService) {
		this.remoteAuditEventService = remoteAuditEventService;
	}

	public boolean log(ILogger callerLogger, ILogger.LogTypes logType, String entityName, String action, String entityId,
			String comments) {
		return remoteAuditEventService.log(callerLogger, logType, entityName, action, entityId, comments);
	}

	public boolean logAudit(String userName, String entityName, String entityId, String action, String comments) {
		// The parameter order here is entity id before action, but the remote call takes action
		// before entity id; callers must use this method's order.
		return remoteAuditEventService.log(userName, entityName, action, entityId, comments);
	}
}
