/*
 * Keeps a shared list of open Server-Sent Events connections and pushes count updates to every one
 * of them. Clients join through streamActiveRequests, which creates an emitter and registers
 * callbacks that drop it from the list when it completes, times out or fails. Counts arrive by two
 * paths, consumed queue messages through process and Spring application events through
 * handleActiveUserCountEvent, and both go through broadcast. A scheduled job also probes each
 * emitter and removes any that can no longer be written to.
 */
package com.priroto.core.sse;

import com.priroto.core.rabbitmq.impl.IRabbitMQConsumerService;
import com.priroto.core.sse.requests.ActiveRequestsCountRequest;
import com.priroto.core.sse.requests.RequestTrackingService;
import com.priroto.core.stats.users.ActiveUserCountEvent;
import com.priroto.core.util.PrirotoUtility;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 
 * Centralized service to broadcast SSE events Stream active request count
 * updates to connected clients via Server-Sent Events (SSE) for a given
 * endpoint
 */
@Service
public class BroadCastSSEService<T> implements IRabbitMQConsumerService<ActiveRequestsCountRequest> {
	private final Logger log = LogManager.getLogger(BroadCastSSEService.class);
	private static final String CLASS_NAME = "BroadCastSSEService";
	private static final String ACTIVE_REQUESTS = "activeRequests";
	private static final String ACTIVE_USERS = "activeUsers";

	/**
	 * Copy-on-write lets broadcast and cleanup iterate over a snapshot while the emitter callbacks
	 * remove entries from other threads, without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<SseEmitter> emitters = new CopyOnWriteArrayList<>();

	@Autowired(required = true)
	private RequestTrackingService requestTrackingService;

	@Autowired(required = true)
	private PrirotoUtility utility;

	@Value("${spring.application.name}")
	private String eventSourceApp;

	public long getActiveRequestCount() {
		return requestTrackingService.getActiveRequestCount();
	}

	public SseEmitter streamActiveRequests(HttpServletResponse response) {
		log.debug(CLASS_NAME + ".streamActiveRequests() -> Called.");
		try {
			// Headers are set on the response before the emitter is returned and begins streaming.
			response.setContentType("text/event-stream");
			response.setCharacterEncoding("UTF-8");

			SseEmitter emitter = new SseEmitter(utility.getMaxTimeout());
			// The emitter is registered before its callbacks, so a broadcast running at the same
			// moment may already send to it.
			emitters.add(emitter);

			// Without these removals the list would keep growing with finished connections until
			// the next cleanup run.
			emitter.onCompletion(() -> emitters.remove(emitter));
			emitter.onTimeout(() -> emitters.remove(emitter));
			emitter.onError(throwable -> {
				log.error(CLASS_NAME + ".streamActiveRequests() -->onError");
				emitters.remove(emitter);
			});
			return emitter;
		} catch (Exception e) {
			log.error(CLASS_NAME + ".streamActiveRequests() -> e: ", e);
			throw e;
		}
	}

	/**
	 * Periodically clean up of dead emitters every 1 minute
	 */
	@Scheduled(fixedRate = 60000) // Run every 60 seconds
	private void cleanupEmitters() {
		log.warn(CLASS_NAME + ".cleanupEmitters() -> Started, emitters count = " + emitters.size());
		// an emitter that can no longer be written to is treated as dead and removed
		emitters.removeIf(emitter -> {
			try {
				// An empty payload serves as a write probe; an IOException marks the emitter as
				// dead.
				emitter.send("");
				return false;
			} catch (IOException e) {
				return true;
			}
		});
		log.warn(CLASS_NAME + ".cleanupEmitters() -> Ended, emitters count = " + emitters.size());
	}

	/**
	 * Broadcasts the active request count carried by the consumed message.
	 */
	@Override
	public void process(ActiveRequestsCountRequest request) {
		// The source is used only for logging in broadcast; clients receive just the event name
		// and count.
		broadcast(request.getEventSource(), request.getCount(), ACTIVE_REQUESTS);
	}

	@EventListener
	public void handleActiveUserCountEvent(ActiveUserCountEvent event) {
		long count = event.getCount();
		log.warn(CLASS_NAME + ".handleActiveUserCountEvent() -> active users count = " + count);
		// Local user counts are labelled with this application's name as their source.
		broadcast(eventSourceApp, count, ACTIVE_USERS);
	}

	/**
	 * Broadcast the count to all connected clients SSEEmitter object
	 * as an event named by the given key
	 * 
	 * @param source
	 * @param count
	 * @param key
	 */
	private void broadcast(String source, long count, String key) {
		log.debug(CLASS_NAME + ".broadcast() -> count = " + count + " :: Source " + source + " :: key = " + key
				+ " :: emitters count = " + emitters.size());
		// Failed emitters are collected and removed with a single removeAll, so the copy-on-write
		// list is copied once instead of once per failure.
		List<SseEmitter> sseEmitterListToRemove = new ArrayList<>();

		emitters.forEach(emitter -> {
			try {
				// With key activeRequests and count 5, each client receives an SSE event named
				// activeRequests whose data is 5.
				emitter.send(SseEmitter.event().name(key).data(count));
			} catch (Exception e) {
				log.error(CLASS_NAME + ".broadcast() -> Error sending event to emitter: ", e);
				// Completing with an error ends the client's response; if the error callback has
				// already removed the emitter, the later removeAll simply finds nothing to remove.
				emitter.completeWithError(e);
				sseEmitterListToRemove.add(emitter);
			}
		});

		emitters.removeAll(sseEmitterListToRemove);
		log.debug(CLASS_NAME + ".broadcast() -> # of emitters removed = " + sseEmitterListToRemove.size()
				+ " :: total active emitters = " + emitters.size());
		sseEmitterListToRemove.clear();
	}
}
