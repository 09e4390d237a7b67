/*
 * Listens on one queue and routes each message by its runtime type. Entry events are republished
 * through Spring's ApplicationEventPublisher to in-process listeners. Count requests go to the SSE
 * service injected as the count consumer. Anything else is only logged.
 */
package com.priroto.core.rabbitmq.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import com.priroto.core.rabbitmq.IRabbitMQRequest;

import com.priroto.core.sse.BroadCastSSEService;
import com.priroto.core.sse.requests.ActiveRequestEntryEvent;
import com.priroto.core.sse.requests.ActiveRequestsCountRequest;

/**
 * Consumes the active-requests queue (queue[1]). Request entries and exits go back to the local
 * listeners as events; count messages go to the SSE broadcaster.
 */
@Component
public class ActiveRequestsQueueConsumer {

	private static final Logger log = LogManager.getLogger(ActiveRequestsQueueConsumer.class);
	private static final String CLASS_NAME = ActiveRequestsQueueConsumer.class.getSimpleName();

	private final ApplicationEventPublisher eventPublisher;
	private final IRabbitMQConsumerService<ActiveRequestsCountRequest> countConsumer;

	/**
	 * The count consumer is injected as a BroadCastSSEService and used only through its process
	 * method.
	 */
	public ActiveRequestsQueueConsumer(ApplicationEventPublisher eventPublisher, BroadCastSSEService<?> countConsumer) {
		this.eventPublisher = eventPublisher;
		this.countConsumer = countConsumer;
	}

	/**
	 * The index is zero-based, so this is the second entry in rabbitmq.queues; the property must
	 * exist when the context starts.
	 */
	@RabbitListener(queues = "${rabbitmq.queues[1].name}")
	public void onMessage(IRabbitMQRequest message) {
		log.debug("{}.onMessage() -> message = {}", CLASS_NAME, message);
		// Each message goes to at most one target, chosen in this order. A message of neither type
		// is logged at warn and then dropped, and no exception reaches the listener container.
		if (message instanceof ActiveRequestEntryEvent entryEvent) {
			eventPublisher.publishEvent(entryEvent);
		} else if (message instanceof ActiveRequestsCountRequest countRequest) {
			countConsumer.process(countRequest);
		} else {
			log.warn("{}.onMessage() -> unhandled message type: {}", CLASS_NAME, message);
		}
	}
}
