/*
 * Turns each in-process ActiveRequestCountEvent into a queue message. The count from the event is
 * wrapped in an ActiveRequestsCountRequest together with this application's name. The result goes
 * to a queue from the RabbitMQ properties, where BroadCastRequestStatsService can consume it.
 */
package com.priroto.core.stats.requests;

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
    /**
     * Tags every message with the sending application, so the consumer can tell which application
     * reported the count.
     */
    @Value("${spring.application.name}")
    private String eventSourceApp;

    @Autowired
    private RabbitMQProperties properties;

    private final RabbitMQSender rabbitMQSender;

    @Autowired
    public PublishActiveRequestsCountToRabbitMQ(RabbitMQSender rabbitMQSender) {
        this.rabbitMQSender = rabbitMQSender;
    }

    /**
     * ActiveRequestCountEvent triggers this method
     * Producer: active requests count is sent to the RabbitMQ queue.
     *
     * @param event ActiveRequestCountEvent
     */
    @EventListener
    public void handleActiveRequestCountEvent(ActiveRequestCountEvent event) {
        long count = event.getActiveRequestCount();
        log.debug("PublishActiveRequestsCountToRabbitMQ.handleActiveRequestCountEvent() -> active requests count = " + count);
        ActiveRequestsCountRequest req = new ActiveRequestsCountRequest(count, eventSourceApp);
        // Uses the second configured queue, at index 1. With fewer than two queues configured,
        // get(1) throws IndexOutOfBoundsException.
        this.rabbitMQSender.send(req, properties.getQueues().get(1).getName());
    }
}
