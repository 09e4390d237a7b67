/*
 * Receives each EmailEvent published through Spring's application events and hands its message,
 * along with the injected UserUtility and this class's logger, to
 * RemoteEmailUtility.sendEmailUtility.
 */
package com.priroto.core.email.eventdriven;

import com.priroto.core.email.RemoteEmailUtility;
import com.priroto.core.user.util.UserUtility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * The Class EmailEventListener.
 *
 * @see {@link RemoteEmailUtility}
 */
@Component
public class EmailEventListener {

	/** The log. */
	private final Logger log = LogManager.getLogger(EmailEventListener.class);

	private static final String CLASS_NAME = EmailEventListener.class.getSimpleName();
	
	/**
	 * Filled by Spring field injection, so it stays null if the listener is created with new
	 * outside the container.
	 */
	@Autowired
	private UserUtility userUtility;
	/**
	 * Handle user event.
	 *
	 * @param event the event
	 */
	@EventListener
	public void handleUserEvent(EmailEvent event) {
		// The log string, including the message's toString, is built even when debug logging is
		// off.
		log.debug(CLASS_NAME + ".handleUserEvent()-->" + " Email event received. " + event.getMessage());
		RemoteEmailUtility.sendEmailUtility(userUtility, log, event.getMessage());
	}
}
