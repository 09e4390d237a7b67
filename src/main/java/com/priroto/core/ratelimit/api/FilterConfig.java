/*
 * Registers the rate-limiting servlet filter with Spring Boot. The filter is built by hand from
 * the injected rate-limit, audit, property, utility and security-alert beans.
 */
package com.priroto.core.ratelimit.api;

import com.priroto.core.audit.RemoteAuditEventService;
import com.priroto.core.ratelimit.RateLimitingService;
import com.priroto.core.ratelimit.SecurityAlertService;
import com.priroto.core.util.PrirotoUtility;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FilterConfig {

    @Bean
    public FilterRegistrationBean<RateLimitingFilter> rateLimitingFilterBean(RateLimitingService rateLimitingService,
                                                                     RemoteAuditEventService remoteAuditService,
                                                                     RateLimitProperties rateLimitProperties,
                                                                     PrirotoUtility prirotoUtility,
                                                                    SecurityAlertService securityAlertService) {

        FilterRegistrationBean<RateLimitingFilter> registrationBean = new FilterRegistrationBean<>();
        // The filter is created with new rather than declared as a bean. It receives its
        // collaborators only through this constructor, from the parameters of this bean method.
        registrationBean.setFilter(new RateLimitingFilter(rateLimitingService, remoteAuditService, rateLimitProperties, prirotoUtility,
                securityAlertService));
        return registrationBean;
    }

}
