/*
 * Spring binds rabbitmq.exchange.name and the rabbitmq.queues list into these objects, and
 * RabbitMQConfig reads them to declare the exchange and queues.
 */
package com.priroto.core.rabbitmq;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The exchange and the queues bound to it, from rabbitmq.*. Queue positions have fixed roles:
 * 1 = active requests, 2 = audit, 5 = email.
 */
@Component
@ConfigurationProperties(prefix = "rabbitmq")
public class RabbitMQProperties {

	/**
	 * Both fields start non-null, so an absent rabbitmq section yields a nameless exchange and no
	 * queues instead of a NullPointerException.
	 */
	private ExchangeConfig exchange = new ExchangeConfig();
	/**
	 * List order matters: listeners find their queue by index, for example
	 * rabbitmq.queues[1].name. Reordering the configuration moves a listener to a different queue.
	 */
	private List<QueueConfig> queues = new ArrayList<>();

	public ExchangeConfig getExchange() {
		return exchange;
	}

	public void setExchange(ExchangeConfig exchange) {
		this.exchange = exchange;
	}

	public List<QueueConfig> getQueues() {
		return queues;
	}

	public void setQueues(List<QueueConfig> queues) {
		this.queues = queues;
	}

	public static class ExchangeConfig {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class QueueConfig {
		private String name;
		private String routingKey;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getRoutingKey() {
			return routingKey;
		}

		public void setRoutingKey(String routingKey) {
			this.routingKey = routingKey;
		}
	}
}
