/*
 * Contract for a handler that processes one queue message of type T.
 */
package com.priroto.core.rabbitmq.impl;

public interface IRabbitMQConsumerService<T> {
    public void process(T queueMessage);
}
