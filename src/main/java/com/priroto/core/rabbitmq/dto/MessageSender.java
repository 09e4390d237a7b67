package com.priroto.core.rabbitmq.dto;

/**
 * Publishes payloads of type T to a queue chosen by name.
 */
public interface MessageSender<T> {

	/**
	 * Sends the given message to the named queue.
	 *
	 * @param message the message to send
	 * @param queueName the name of the target queue
	 */
	void send(T message, String queueName);
}
