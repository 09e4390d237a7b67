/*
 * Carries one HTTP request's ENTRY or EXIT snapshot as a Spring application event that also serves
 * as a RabbitMQ request. Jackson serializes it with null fields omitted and integer object ids.
 */
package com.priroto.core.sse.requests;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.priroto.core.rabbitmq.IRabbitMQRequest;

import java.io.Serializable;

import lombok.Data;

import org.springframework.context.ApplicationEvent;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id", scope = ActiveRequestEntryEvent.class )
@Data // Generates @Getter, @Setter, @ToString, @EqualsAndHashCode, @RequiredArgsConstructor
public class ActiveRequestEntryEvent extends ApplicationEvent implements IRabbitMQRequest, Serializable {

	private HTTPRequestDto reqDto;
	private PayLoadType payLoad;

	public ActiveRequestEntryEvent() {
		// ApplicationEvent rejects a null source, so the no-argument constructor passes a
		// placeholder object.
		super(new Object());
	}

	public ActiveRequestEntryEvent(final HTTPRequestDto reqDto, final PayLoadType payLoad) {
		// The request DTO doubles as the event source.
		super(reqDto);
		this.reqDto = reqDto;
		this.payLoad = payLoad;
	}

	public PayLoadType getPayLoad() {
		return payLoad;
	}

	public HTTPRequestDto getReqDto() {
		return reqDto;
	}

	@Override
	public String toString() {
		return "ActiveRequestEntryEvent [reqDto=" + reqDto + ", payLoad=" + payLoad + "]";
	}

	public static enum PayLoadType {
		ENTRY, EXIT
	}

}
