/*
 * Builds the broker objects from RabbitMQProperties: one direct exchange, then one queue and one
 * binding for each configured queue, all returned together as a single Declarables bean. It also
 * defines the converter that deserialises the Serializable payloads that consumers receive.
 */
package com.priroto.core.rabbitmq;

import java.util.ArrayList;
import java.util.List;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarable;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Declares the exchange, queues and bindings that RabbitMQProperties describes, and the converter
 * that carries the library's Serializable payloads.
 */
@Configuration
public class RabbitMQConfig {

	@Bean
	public Declarables prirotoRabbitDeclarables(RabbitMQProperties properties) {
		DirectExchange exchange = new DirectExchange(properties.getExchange().getName());
		List<Declarable> declarables = new ArrayList<>();
		declarables.add(exchange);
		for (RabbitMQProperties.QueueConfig queueConfig : properties.getQueues()) {
			// The second argument makes the queue durable, so it survives a broker restart.
			Queue queue = new Queue(queueConfig.getName(), true);
			// On a direct exchange, a message reaches this queue only when its routing key equals
			// the configured key exactly.
			Binding binding = BindingBuilder.bind(queue).to(exchange).with(queueConfig.getRoutingKey());
			declarables.add(queue);
			declarables.add(binding);
		}
		return new Declarables(declarables);
	}

	@Bean
	public MessageConverter prirotoMessageConverter() {
		SimpleMessageConverter converter = new SimpleMessageConverter();
		// Deserialisation is limited to classes matching these patterns. A payload class outside
		// them fails to convert when it is received, so a new payload type must live under one of
		// these packages.
		converter.setAllowedListPatterns(List.of("com.priroto.*", "java.util.*", "java.lang.*", "org.springframework.context.ApplicationEvent"));
		return converter;
	}
}
