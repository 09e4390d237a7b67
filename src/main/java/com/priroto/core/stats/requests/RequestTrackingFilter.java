/*
 * A servlet filter that counts in-flight requests. It increments the shared counter before handing
 * the request down the chain and decrements it afterwards. Both steps publish the new count, so
 * every request produces two updates.
 */
package com.priroto.core.stats.requests;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestTrackingFilter extends HttpFilter {

    private final RequestTrackingService requestTrackingService;

    @Autowired
    public RequestTrackingFilter(RequestTrackingService requestTrackingService) {
        this.requestTrackingService = requestTrackingService;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The increment comes before the chain, so the count includes the request while the
        // controller runs.
        requestTrackingService.incrementRequestCount();
        try {
            chain.doFilter(request, response);
        } finally {
            // The decrement sits in finally, so the count falls back even when downstream code
            // throws.
            requestTrackingService.decrementRequestCount();
        }
    }
}
