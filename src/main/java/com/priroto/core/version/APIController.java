/*
 * Exposes three GET endpoints that only delegate to services. The cloud-provider and version
 * handlers return whatever ResponseEntity their service builds. The dependency audit wraps the
 * service's list in a 200 response.
 */
package com.priroto.core.version;

import com.priroto.core.version.deployment.CloudProviderService;
import com.priroto.core.version.springboot.dto.DependencyDto;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * All endpoints sit under priroto/api, and the wildcard CrossOrigin lets a browser page from any
 * origin call them.
 */
@RestController
@RequestMapping("priroto/api")
@CrossOrigin(origins = "*")
public class APIController {

	/**
	 * Field injection with required=true, so the application context fails to start if no matching
	 * bean exists.
	 */
	@Autowired(required=true)
	private APIService apiService;
	
	
	@Autowired(required = true)
	private CloudProviderService cloudProviderService;
	
	private Logger log = LogManager.getLogger(APIController.class);
	
	@GetMapping("/cloud-provider")
    public ResponseEntity<Object> getCloudProvider() {
        // Status and body come entirely from CloudProviderService, whose shown code always answers
        // 200 with a status/data map.
        return cloudProviderService.getCloudProvider();
    }
	
	
	@GetMapping("/version")
	public ResponseEntity<Object> getVersion() {
		log.debug("APIController.getVersion() Fetching version details " );
		
		// The version text is assembled in APIService, and that assembly includes a fresh web
		// fetch of the latest Java release on every request.
		return apiService.getVersion() ;
	}
	
	
	/**
	 * Always answers 200; the list's contents and order come from
	 * PrirotoSpringBootVersionDetails.
	 */
	@GetMapping("/audit-spring-boot-dependencies")
    public ResponseEntity<List<DependencyDto>> auditSpringBootDependencies() {
        return ResponseEntity.ok(apiService.auditSpringBootDependencies());
    }
}
