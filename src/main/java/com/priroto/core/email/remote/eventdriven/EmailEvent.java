/*
 * Spring application event that carries one EmailMessage from its publisher to listeners such as
 * EmailServiceClient.handleUserEvent.
 */
package com.priroto.core.email.remote.eventdriven;

import com.priroto.core.email.remote.EmailMessage;

import org.springframework.context.ApplicationEvent;

public class EmailEvent extends ApplicationEvent {
    /**
     * Marked transient, so Java serialization of the event drops the message and a deserialized
     * copy returns null.
     */
    private transient EmailMessage message;
    public EmailEvent(Object source, EmailMessage message) {
        super(source);
        this.message = message;
    }
    public EmailMessage getMessage() {
        return message;
    }
}
