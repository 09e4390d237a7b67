/*
 * Exposes one GET route for server-sent events; each request gets the SseEmitter that the injected
 * BroadCastSSEService creates for that servlet response.
 */
package com.priroto;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import com.priroto.core.sse.BroadCastSSEService;

import jakarta.servlet.http.HttpServletResponse;

/**
 * The host's SSE route: the library broadcasts, a host decides where clients connect.
 */
@RestController
public class ExampleSseController {

	private final BroadCastSSEService<?> broadCastSSEService;

	public ExampleSseController(BroadCastSSEService<?> broadCastSSEService) {
		this.broadCastSSEService = broadCastSSEService;
	}

	/**
	 * The emitter is returned as-is, so Spring MVC keeps the response open for the service's
	 * events.
	 */
	@GetMapping("/api/v1/infuser/sse/active-counts")
	public SseEmitter streamActiveCounts(HttpServletResponse response) {
		return broadCastSSEService.streamActiveRequests(response);
	}
}
