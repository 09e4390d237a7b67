/*
 * Exposes three GET endpoints under api/v1/infuser that only delegate: cloud-provider goes to
 * CloudProviderService, while version and the dependency audit go to SelfHealService, and each
 * ResponseEntity is returned unchanged.
 */
package com.priroto.core.eng.selfheal;

import com.priroto.core.eng.selfheal.deployment.CloudProviderService;

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/infuser")
public class SelfHealController {
    private SelfHealService apiService;
    private CloudProviderService cloudProviderService;

    public SelfHealController(SelfHealService apiService, CloudProviderService cloudProviderService) {
        this.apiService = apiService;
        this.cloudProviderService = cloudProviderService;
    }

    @GetMapping("/cloud-provider")
    public ResponseEntity<Object> getCloudProvider() {
        return cloudProviderService.getCloudProvider();
    }

    @GetMapping("/version")
    public ResponseEntity<Object> getVersion() {
        return apiService.getVersion();
    }

    /**
     * Returns a JSON dependency report built from pom.xml; recursive defaults to false when the
     * query parameter is absent and is handed to the POMInsightDTO constructor.
     */
    @GetMapping("/audit-spring-boot-dependencies")
    public ResponseEntity<Resource> auditSpringBootDependencies(
            @RequestParam(defaultValue = "false", required = false) boolean recursive) {
        return apiService.auditSpringBootDependencies(recursive);
    }

}
