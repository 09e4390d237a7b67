package com.priroto.core.rabbitmq;

import java.io.Serializable;

/**
 * Marker for the payloads this library publishes to RabbitMQ.
 */
public interface IRabbitMQRequest extends Serializable {
}
