/*
 * Throttles HTTP requests by client address and standardized path. Each request takes its limit
 * settings from the first configured path prefix it matches, or from a built-in fallback of 100
 * requests per minute. The rate limiting service then decides whether that key may proceed. A
 * rejected request is logged locally and to the remote audit service, then answered with status
 * 429 and a plain-text body. Allowed requests continue down the chain.
 */
package com.priroto.core.ratelimit;

import com.priroto.core.audit.RemoteAuditEventService;
import com.priroto.core.logger.ILogger;
import com.priroto.core.util.PrirotoUtility;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;

public class RateLimitingFilter extends HttpFilter {
    private static final String CLASS_NAME = RateLimitingFilter.class.getSimpleName();
	private ILogger log = new ILogger(RateLimitingFilter.class);
    private static final int SC_TOO_MANY_REQUESTS = 429;

    @Autowired(required = true)
    private RemoteAuditEventService remoteAuditService;

    @Autowired(required = true)
    private final RateLimitingService rateLimitingService;

    private PrirotoUtility prirotoUtility;

    @Autowired
    private RateLimitProperties rateLimitProperties;

    // Default rate limit configuration
    private final RateLimitProperties.RateLimitConfig defaultConfig = new RateLimitProperties.RateLimitConfig() {
        {
            setLimit(100); // Default limit
            setDuration(Duration.ofMinutes(1)); // Default duration
            }
    };

    /**
     * FilterConfig passes all four collaborators here, and the filter relies on these assignments.
     */
    @Autowired
    public RateLimitingFilter(
        final RateLimitingService rateLimitingService,         
        final RemoteAuditEventService remoteAuditService,        
        final RateLimitProperties rateLimitProperties,
        final PrirotoUtility prirotoUtility) {
        this.rateLimitingService = rateLimitingService;
        this.remoteAuditService = remoteAuditService;        
        this.rateLimitProperties = rateLimitProperties;
        this.prirotoUtility = prirotoUtility;
    }

    @Override
    protected void doFilter(final HttpServletRequest request, 
        final HttpServletResponse response, 
        final FilterChain chain) throws IOException, ServletException {

            // The same standardized form is used both for the prefix lookup and as part of the
            // counter key.
            String requestURI = prirotoUtility.getStandardizedEndpoint(request.getRequestURI());

        // The chosen config decides whether counting happens at all and which limit and window
        // apply. Because of short-circuiting, an unlimited config never calls isAllowed and so
        // never uses a slot.
        RateLimitProperties.RateLimitConfig config = getConfigForPath(requestURI);
        String clientIp = request.getRemoteAddr(); // Get client IP
        String key = clientIp + ":" + requestURI; // Use a combination of IP and URI as the key

        // Check if the rate limit is unlimited or under the limit
        if (!config.isUnlimited() && 
            !rateLimitingService.isAllowed(key, 
            config.getLimit(), config.getDuration())) {
            this.log.warn(CLASS_NAME + ".doFilter() RateLimit exceeded. "
                +  " requestURI = " + requestURI + " :: " + config);
            // The audit entry passes null as its first argument and leaves out the config, which
            // the local warning includes.
            remoteAuditService.log(null, ILogger.LogTypes.WARN_SEP, CLASS_NAME, 
                "doFilter", "", "RateLimit exceeded. " 
            + " requestURI = " + requestURI);
            // Returning without calling chain.doFilter stops the request here, so later filters
            // and the servlet never run.
            response.setStatus(SC_TOO_MANY_REQUESTS); // Set HTTP 429 Too Many Requests
            response.getWriter().write("Too many requests");
            return;
        }

        chain.doFilter(request, response); // Continue the filter chain
    }

    /**
     * Returns the config of the first prefix that the path starts with, in the key set's iteration
     * order. When prefixes overlap, such as /api and /api/users, that order decides the winner,
     * not prefix length.
     */
    private RateLimitProperties.RateLimitConfig getConfigForPath(String path) {
        return rateLimitProperties.getPaths().keySet().stream()
            .filter(path::startsWith)
            .map(rateLimitProperties.getPaths()::get)
            .findFirst()
            .orElse(defaultConfig); // Fallback to default if no match is found
    }

    /**
     * Both lifecycle methods only delegate to HttpFilter; there is no filter-specific setup or
     * cleanup.
     */
    @Override
    public void init(jakarta.servlet.FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    
    
}
