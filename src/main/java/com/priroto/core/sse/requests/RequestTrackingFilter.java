package com.priroto.core.sse.requests;

import com.priroto.core.rabbitmq.RabbitMQProperties;
import com.priroto.core.rabbitmq.impl.RabbitMQSender;
import com.priroto.core.util.PrirotoUtility;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

// Custom filter for request tracking
@Component
public class RequestTrackingFilter extends HttpFilter {

    @Value("${spring.application.name}")
    private String eventSourceApp;

    @Autowired
    private RabbitMQProperties properties;

    private final RabbitMQSender rabbitMQSender;

    @Autowired
    private PrirotoUtility prirotoUtility;

    @Autowired
    public RequestTrackingFilter(RabbitMQSender rabbitMQSender) {
        this.rabbitMQSender = rabbitMQSender;
    }

    /**
     * Both events go to the second configured queue, so at least two queues must be configured. If
     * the ENTRY send throws, the chain never runs.
     */
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Get the request URI, client IP and logged-in user name
        HTTPRequestDto reqDto = new HTTPRequestDto(request.getRequestURI(),request.getRemoteAddr(), prirotoUtility.getLoggedInUserName());
        // Send a request tracking event when the request enters
        rabbitMQSender.send(new ActiveRequestEntryEvent(reqDto, ActiveRequestEntryEvent.PayLoadType.ENTRY), this.properties.getQueues().get(1).getName());


        // The finally block sends EXIT even when the chain throws, so every ENTRY sent above gets
        // a matching EXIT. Both events share one reqDto, so EXIT carries the URI, IP and user
        // captured at entry.
        try {
            // Continue processing the request
            chain.doFilter(request, response);
        } finally {
            // Send a request tracking event when the request exits
            rabbitMQSender.send(new ActiveRequestEntryEvent(reqDto, ActiveRequestEntryEvent.PayLoadType.EXIT), this.properties.getQueues().get(1).getName());
        }
    }
}
