/*
 * Exposes three GET endpoints under priroto/api: cloud provider, version summary and dependency
 * audit download. Each one writes a DEBUG audit entry with its class and method name, then hands
 * the call to a service. The service's ResponseEntity is returned unchanged, so status codes and
 * errors come from the services.
 */
package com.priroto.core.eng.selfheal;

import com.priroto.core.audit.AuditService;
import com.priroto.core.eng.selfheal.deployment.CloudProviderService;
import com.priroto.core.logger.ILogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller to expose SelfHeal endpoint.
 */

@RestController
@RequestMapping("priroto/api")
@CrossOrigin(origins = "*")
public class PrirotoSelfHealController {

	/**
	 * This label goes into every audit entry as the class identifier, so it stays the same even if
	 * the class is renamed.
	 */
	private static final String CLASS_NAME = "PrirotoSelfHealController";

	/**
	 * Instance of AuditService.
	 */
	@Autowired(required = true)
	private AuditService auditService;

	/**
	 * Instance of PrirotoSelfHealService.
	 */
	@Autowired(required = true)
	private PrirotoSelfHealService apiService;

	/**
	 * Instance of CloudProviderService.
	 */
	@Autowired(required = true)
	private CloudProviderService cloudProviderService;

	/**
	 * Retrieves the cloud provider the service is hosted on.
	 *
	 * return ResponseEntity<Object> the response entity.
	 */
	@GetMapping("/cloud-provider")
	public ResponseEntity<Object> getCloudProvider() {
		String methodName = "getCloudProvider";
		String comments = "Called!!";
		// The audit entry is written before delegating, so it is recorded even when the service
		// call fails.
		auditService.log(null, ILogger.LogTypes.DEBUG, CLASS_NAME, methodName, "", comments);
		return this.cloudProviderService.getCloudProvider();
	}


	@GetMapping("/version")
	public ResponseEntity<Object> getVersion() {
		String methodName = "getVersion";

		String comments = "Called!!";
		auditService.log(null, ILogger.LogTypes.DEBUG, CLASS_NAME, methodName, "", comments);
		return this.apiService.getVersion();
	}

	/**
	 * The recursive flag defaults to false when the query parameter is absent. A plain request
	 * gives false, and ?recursive=true gives true.
	 */
	@GetMapping("/audit-spring-boot-dependencies")
	public ResponseEntity<Resource> auditSpringBootDependencies(
			@RequestParam(defaultValue = "false", required = false) boolean recursive) {

		String methodName = "auditSpringBootDependencies";

		// The flag is recorded in the audit comment, for example "recursive = false".
		String comments = String.format("recursive = %s", recursive);
		auditService.log(null, ILogger.LogTypes.DEBUG, CLASS_NAME, methodName, "", comments);
		// On failure the service throws a ResponseStatusException with status 500 instead of
		// returning an error body.
		return this.apiService.auditSpringBootDependencies(recursive);
	}
}
