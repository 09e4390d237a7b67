/*
 * Adds two request-level protections to an API service running on embedded Tomcat. A customizer
 * bean sets properties on each Tomcat connector, covering header checks, a connection timeout,
 * size limits and the protocol. A servlet filter, registered as a component at order 1, rejects
 * requests whose URI looks malformed or whose method is missing with a plain 400 "Bad Request" and
 * passes every other request down the filter chain. The filter uses PrirotoUtility only to resolve
 * the client IP for its log line.
 */
package com.priroto.core.security.common;

import com.priroto.core.util.PrirotoUtility;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * API Service specific security - includes Tomcat-level and filter-level protections
 */
@Configuration
public class APISecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(APISecurityConfig.class);

    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> apiTomcatCustomizer() {
        // The returned lambda runs when Spring customizes the Tomcat factory and registers a
        // connector customizer, which is then applied to the connectors that factory creates.
        return factory -> {
            factory.addConnectorCustomizers((TomcatConnectorCustomizer) connector -> {
                // Basic Tomcat protections
                connector.setProperty("rejectIllegalHeader", "true");
                // Tomcat reads connectionTimeout in milliseconds, so idle connections are closed
                // after 5 seconds.
                connector.setProperty("connectionTimeout", "5000");
                // 8192 bytes caps the request line and headers together at 8 KB.
                connector.setProperty("maxHttpRequestHeaderSize", "8192");
                // 2097152 bytes is 2 MB, the most request body Tomcat will read and discard for a
                // request it aborts.
                connector.setProperty("maxSwallowSize", "2097152");
                connector.setProperty("protocols", "HTTP/1.1");
                connector.setProperty("server", "");
                connector.setProperty("allowedTrailerHeaders", "");
                connector.setProperty("allowHostHeaderMismatch", "false");

                // Logged once for each connector the customizer is applied to.
                log.info("API Service Tomcat security configuration applied");
            });
        };
    }

    /**
     * Filter to catch malformed requests before Spring processes them
     */
    @Component
    @Order(1)
    public static class MalformedRequestFilter implements Filter {

        private static final Logger log = LoggerFactory.getLogger(MalformedRequestFilter.class);

        /**
         * Injected through the constructor and used only to resolve the client address for the
         * warning log.
         */
        private final PrirotoUtility prirotoUtility;

        public MalformedRequestFilter(PrirotoUtility prirotoUtility) {
            this.prirotoUtility = prirotoUtility;
        }

        /**
         * Only a failure of the checks themselves ends as a 400 "Bad Request"; chain.doFilter sits
         * after the try, so errors of later filters and handlers reach the server's error handling.
         */
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {

            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;

            try {
                // Basic request validation
                String remoteAddr = prirotoUtility.getClientIpAddress(httpRequest);
                String method = httpRequest.getMethod();
                String uri = httpRequest.getRequestURI();

                // Block suspicious patterns
                if (containsSuspiciousContent(uri) ||
                        method == null || method.isEmpty()) {

                    log.warn("🔒 Suspicious request blocked - IP: {} - Method: {} - URI: {}",
                            remoteAddr, method, uri);

                    // Returning without calling chain.doFilter means no later filter or controller
                    // sees the rejected request.
                    httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    httpResponse.getWriter().write("Bad Request");
                    return;
                }

            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace, and the client gets
                // the same 400 as a blocked request.
                log.error("Error processing request: {}", e.getMessage());
                httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                httpResponse.getWriter().write("Bad Request");
                return;
            }

            // Reached only when the checks passed without throwing.
            chain.doFilter(request, response);
        }

        /**
         * A URI is flagged if it holds the two characters backslash and x, the text "0x", a NUL
         * character, or more than 1000 characters, so "/item/0x1f" is blocked while a
         * 1000-character path passes. A null value returns false.
         */
        private boolean containsSuspiciousContent(String content) {
            if (content == null) return false;

            return content.contains("\\x") ||           // Binary escape
                    content.contains("0x") ||            // Binary marker
                    content.length() > 1000 ||           // Extremely long
                    content.contains("\0");              // Null byte
        }
    }
}
