/*
 * Registers the rate-limiting servlet filter with Spring Boot. It builds the filter by hand and
 * passes in the four injected collaborators, so the filter's constructor receives the service,
 * audit, property and utility beans.
 */
package com.priroto.core.ratelimit;

import com.priroto.core.audit.RemoteAuditEventService;
import com.priroto.core.util.PrirotoUtility;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FilterConfig {	

    @Bean
    public FilterRegistrationBean<RateLimitingFilter> rateLimitingFilterBean(  
        RateLimitingService rateLimitingService, 
        RemoteAuditEventService remoteAuditService,         
        RateLimitProperties rateLimitProperties,        
        PrirotoUtility prirotoUtility) {
        FilterRegistrationBean<RateLimitingFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new RateLimitingFilter(rateLimitingService,
            remoteAuditService, rateLimitProperties, prirotoUtility ));
        // No URL patterns or order are set on the registration, so the registration's defaults
        // apply.
        return registrationBean;
    }
}
