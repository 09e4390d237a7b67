/*
 * Publishes messages to a RabbitMQ exchange. send looks up the routing key configured for a
 * logical queue name. It then hands the payload to the AMQP template, which converts it and
 * publishes it to the exchange named in the RabbitMQ properties.
 */
package com.priroto.core.rabbitmq.impl;

import com.priroto.core.rabbitmq.RabbitMQProperties;
import com.priroto.core.rabbitmq.dto.MessageSender;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class RabbitMQSender<T> implements MessageSender<T> {

    private static final Logger log = LogManager.getLogger(RabbitMQSender.class);
    private static final String CLASS_NAME = RabbitMQSender.class.getSimpleName();

    private AmqpTemplate rabbitTemplate;
    private RabbitMQProperties properties;

    @Value("${rabbitmq.exchange.name}")
    private String exchange;

    public RabbitMQSender(@Lazy AmqpTemplate rabbitTemplate, RabbitMQProperties properties) {
        this.rabbitTemplate = rabbitTemplate;
        this.properties = properties;
    }

    @Override
    public void send(T request, String queueName) {
        log.debug(CLASS_NAME + ".send()-->Sending message to queue: " + queueName + " :: request = " + request);

        // The first configured queue whose name equals queueName wins. An unknown name fails with
        // IllegalArgumentException before anything is sent.
        String routingKey = properties.getQueues().stream()
                .filter(q -> q.getName().equals(queueName))
                .findFirst()
                .map(RabbitMQProperties.QueueConfig::getRoutingKey)
                .orElseThrow(() -> new IllegalArgumentException("Queue not found: " + queueName));

        log.debug(CLASS_NAME + ".send()-->routingKey: " + routingKey + " :: request = " + request);

        rabbitTemplate.convertAndSend(properties.getExchange().getName(), routingKey, request);

    }

}
