/*
 * Holds the open server-sent event connections and pushes each active request count taken from the
 * message queue to all of them as an "activeRequests" event. streamActiveRequests registers a new
 * emitter, and its lifecycle callbacks drop it again when it completes, times out or fails.
 * process is the queue consumer that fans the count out to the emitters. cleanupEmitters runs once
 * a minute and sends an empty payload to prune connections that no longer accept writes. All three
 * paths share the emitters list.
 */
package com.priroto.core.stats.requests;

import com.priroto.core.rabbitmq.impl.IRabbitMQConsumerService;
import com.priroto.core.util.PrirotoUtility;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class BroadCastRequestStatsService<T> implements IRabbitMQConsumerService<ActiveRequestsCountRequest> {
    private final Logger log = LogManager.getLogger(BroadCastRequestStatsService.class);
    private static final String CLASS_NAME = "BroadCastRequestStatsService";

    /**
     * A copy-on-write list lets process and cleanupEmitters iterate over a snapshot while
     * callbacks remove entries, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<SseEmitter> emitters = new CopyOnWriteArrayList<>();

    /**
     * Reads the current value from Redis through RequestTrackingService, not the last value that
     * was broadcast.
     */
    public long getActiveRequestCount() {
        return requestTrackingService.getActiveRequestCount();
    }


    @Autowired(required = true)
    private RequestTrackingService requestTrackingService;

    @Autowired(required = true)
    private PrirotoUtility utility;

    /**
     * Creates an SSE emitter that allows the client to subscribe to
     * server-sent events.
     *
     * @return Response-body: event:activeRequests, data:activeRequestsCount
     */
    public SseEmitter streamActiveRequests(HttpServletResponse response) {
        log.debug("BroadCastRequestStatsService.streamActiveRequests() -> Called.");
        try {
            // These headers are set before the emitter is returned, so the client sees an event
            // stream in UTF-8.
            response.setContentType("text/event-stream");
            response.setCharacterEncoding("UTF-8");

            // The timeout is in milliseconds. When it expires, the onTimeout callback below
            // removes the emitter.
            SseEmitter emitter = new SseEmitter(utility.getMaxTimeout());
            emitters.add(emitter);

            // Without these callbacks, finished or broken connections would stay in the list and
            // be written to on every broadcast.
            emitter.onCompletion(() -> emitters.remove(emitter));
            emitter.onTimeout(() -> emitters.remove(emitter));
            emitter.onError((e) -> {
                log.error("BroadCastRequestStatsService.streamActiveRequests() -->onError");
                emitters.remove(emitter);
            });

            return emitter;
        } catch (Exception e) {
            log.error("BroadCastRequestStatsService.streamActiveRequests() -> e: ", e);
            // The error is logged and rethrown unchanged, so the caller still decides the
            // response.
            throw e;
        }
    }

    /**
     * Fixed rate of 60000 ms, measured from the start of each run.
     */
    @Scheduled(fixedRate = 60000) // Run every minute
    private void cleanupEmitters() {
        log.warn("BroadCastRequestStatsService.cleanupEmitters() -> Started, emitters count = " + emitters.size());
        // Only an IOException from the empty send marks an emitter for removal. A successful send
        // keeps it.
        emitters.removeIf(emitter -> {
            try {
                emitter.send("");
                return false;
            } catch (IOException e) {
                return true;
            }
        });
        log.warn("BroadCastRequestStatsService.cleanupEmitters() -> Ended, emitters count = " + emitters.size());
    }

    // Consumer: ActiveRequestCountRequests are consumed from RabbitMQ channel
    @Override
    public void process(ActiveRequestsCountRequest request) {
        log.debug("BroadCastRequestStatsService.process() -> count = " + request.getCount() + " :: Source " + request.getEventSource()
                + " :: emitters count = " + emitters.size());
        // Failed emitters are collected first and removed in one removeAll after the loop, instead
        // of copying the array once per removal.
        List<SseEmitter> sseEmitterListToRemove = new ArrayList<>();
        emitters.forEach(emitter -> {
            try {
                // The event carries only the count as its data, under the name "activeRequests".
                emitter.send(SseEmitter.event().name("activeRequests").data(request.getCount()));
            } catch (Exception e) {
                log.error("BroadCastRequestStatsService.broadcast() -> Error sending event to emitter: ", e);
                // This ends the client's response. removeAll below still works if a callback has
                // already taken the emitter out of the list.
                emitter.completeWithError(e);
                sseEmitterListToRemove.add(emitter);
            }
        });
        emitters.removeAll(sseEmitterListToRemove);
        log.debug("BroadCastRequestStatsService.process() -> # of emitters removed = " + sseEmitterListToRemove.size()
                + " :: total active emitters = " + emitters.size());
        sseEmitterListToRemove.clear();
    }
}
