package com.priroto.core.rabbitmq.dto;

/**
 * Defines the contract for processing messages from a message broker.
 * <p>
 * This interface provides a simple abstraction for handling a single message.
 * The {@link MessageConsumer} can be used to implement the core business logic
 * of a message-driven service or microservice.
 * <p>
 * The {@code onMessage} method may throw a {@link Exception} if
 * deserialization fails or another processing error occurs. Implementers should
 * handle or document any exceptions thrown by this method.
 *
 * @param <T> the type of message payload
 */
public interface MessageConsumer<T> {

	/**
	 * Processes the given message.
	 *
	 * @param message the message to process
	 * @throws Exception if deserialization or processing fails
	 */
	void onMessage(T message) throws Exception;
}
