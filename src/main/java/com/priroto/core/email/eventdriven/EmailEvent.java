package com.priroto.core.email.eventdriven;

import com.priroto.core.email.EmailMessage;

import org.springframework.context.ApplicationEvent;

/**
 * The Class EmailEvent.
 *
 * @see {@link ApplicationEvent}
 */
public class EmailEvent extends ApplicationEvent{

	/** The message. */
	private EmailMessage message;
	
	/**
	 * Instantiates a new email event.
	 *
	 * @param source the source
	 * @param emailMessage the email message
	 */
	public EmailEvent(Object source, EmailMessage emailMessage) {
		// A null source throws IllegalArgumentException; the message is stored unchecked, so it
		// may be null.
		super(source);
		this.message = emailMessage;
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public EmailMessage getMessage() {
		return message;
	}
}
