/*
 * Listens for active-request count events raised inside the application and forwards each count to
 * RabbitMQ, tagged with the application's spring.application.name. Spring calls the handler once
 * for each published ActiveRequestCountEvent, and it wraps the count and app name into a request
 * sent to one configured queue.
 */
package com.priroto.core.sse.requests;

import com.priroto.core.rabbitmq.RabbitMQProperties;
import com.priroto.core.rabbitmq.impl.RabbitMQSender;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PublishActiveRequestsCountToRabbitMQ {

	private final Logger log = LogManager.getLogger(PublishActiveRequestsCountToRabbitMQ.class);

	private static final String CLASS_NAME = "PublishActiveRequestsCountToRabbitMQ";

	@Value("${spring.application.name}")
	private String eventSourceApp;

	@Autowired
	private RabbitMQProperties properties;

	private final RabbitMQSender rabbitMQSender;

	@Autowired
	public PublishActiveRequestsCountToRabbitMQ(RabbitMQSender rabbitMQSender) {
		this.rabbitMQSender = rabbitMQSender;
	}

	@EventListener
	public void handleActiveRequestCountEvent(ActiveRequestCountEvent event) {
		long count = event.getCount();
		log.debug("PublishActiveRequestsCountToRabbitMQ.handleActiveRequestCountEvent() -> active requests count = " + count);
		// The message carries the source application name so that a consumer can tell which
		// service reported the count.
		ActiveRequestsCountRequest req = new ActiveRequestsCountRequest(count, this.eventSourceApp);
		// The target is the queue at index 1 of the configured queue list, so reordering queues in
		// the RabbitMQ properties changes where counts go.
		this.rabbitMQSender.send(req, this.properties.getQueues().get(1).getName());
	}
	

}
