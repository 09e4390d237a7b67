/*
 * An email request for the mail service, carried over the queue as an IRabbitMQRequest. Every
 * field is set in the constructor, and fileId, which can be null, is the only one with a setter.
 */
package com.priroto.core.email.remote;

import com.priroto.core.email.entity.EmailPriority;
import com.priroto.core.rabbitmq.IRabbitMQRequest;

/**
 * One email for the mail service, sent over the email queue. fileId optionally names an
 * attachment.
 */
public class EmailMessage implements IRabbitMQRequest {

	private static final long serialVersionUID = 1L;

	private EmailPriority priority;
	private String userName;
	private String subject;
	private String message;
	private String fileId;

	public EmailMessage(EmailPriority priority, String userName, String subject, String message, String fileId) {
		this.priority = priority;
		this.userName = userName;
		this.subject = subject;
		this.message = message;
		this.fileId = fileId;
	}

	public EmailPriority getPriority() {
		return priority;
	}

	public String getUserName() {
		return userName;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getFileId() {
		return fileId;
	}

	/**
	 * RemoteEmailUtility sets the file id here after construction, leaving it null when there is
	 * no attachment.
	 */
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	@Override
	public String toString() {
		// The message body is left out, so logging a message does not print its content, such as a
		// verification link.
		return "EmailMessage [priority=" + priority + ", userName=" + userName + ", subject=" + subject + ", fileId=" + fileId + "]";
	}
}
