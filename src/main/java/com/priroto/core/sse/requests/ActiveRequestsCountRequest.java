package com.priroto.core.sse.requests;

import com.priroto.core.rabbitmq.IRabbitMQRequest;

/**
 * The number of active requests of one service, sent over RabbitMQ to the SSE broadcasters.
 */
public class ActiveRequestsCountRequest implements IRabbitMQRequest {

	private static final long serialVersionUID = 1L;

	private final long count;
	private final String eventSource;

	public ActiveRequestsCountRequest(long count, String eventSource) {
		this.count = count;
		this.eventSource = eventSource;
	}

	public long getCount() {
		return count;
	}

	public String getEventSource() {
		return eventSource;
	}

	@Override
	public String toString() {
		return "ActiveRequestsCountRequest [count=" + count + ", eventSource=" + eventSource + "]";
	}
}
