/*
 * Defines the audit entry that is stored as a JPA entity and, through IRabbitMQRequest and
 * Serializable, can also be sent as a queue message. Every public constructor stamps createdAt
 * with the current time and caps comments at COMMENTS_MAX_LEN characters; setComments applies the
 * same cap. The id stays null until a database sequence assigns it on persist. Because of that,
 * isValidExcludingId checks a record before it is saved, and isValid also requires a positive id.
 */
package com.priroto.core.audit.entity;

import com.priroto.core.rabbitmq.IRabbitMQRequest;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.SequenceGenerator;

import java.io.Serializable;
import java.util.Date;

@Entity
public class AuditRecord implements Serializable, IRabbitMQRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * allocationSize=1 makes each insert take exactly one value from AUDIT_SEQ, so ids follow the
	 * sequence with no client-side block of ids.
	 */
	@Id
	@SequenceGenerator(name="PRIROTO-AUDIT", sequenceName="AUDIT_SEQ", allocationSize=1)
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="PRIROTO-AUDIT")
	private Long id;

	private Date createdAt;

	private String userEmailId;

	private String entityName;

	private String action;

	private String entityId;

	private String ipAddress;

	private String userAgent;

	private String status;

	private Integer httpStatusCode;

	/**
	 * Used for the column length, for the cut in trimComments and for the length check in
	 * validation, so all three agree.
	 */
	private static final int COMMENTS_MAX_LEN = 1000;

	@Column(length = COMMENTS_MAX_LEN)
	private String comments;


	/**
	 * Entity life-cycle event handler, invoked before the entity is persisted; also called from the constructors
	 */
	@PrePersist
	void createdAt() {
		// Replaces any earlier value, including one copied from another record or given through
		// setCreatedAt.
		this.createdAt = new Date();
	}

	/**
	 * Comments is still null here, so trimComments changes nothing; only the timestamp is set.
	 */
	private AuditRecord() {
		createdAt ();
		trimComments();
	}

	/**
	 * Copy constructor
	 * @param source AuditRecord object to copy from.
	 */
	public AuditRecord(AuditRecord source) {
		// The id is copied too, so the copy stands for the same row as its source.
		this.id = source.id;
		this.userEmailId = source.userEmailId;
		this.entityName = source.entityName;
		this.entityId = source.entityId;
		this.action = source.action;
		this.comments = source.comments;
		// The source's timestamp is kept rather than replaced by the current time.
		this.createdAt = source.createdAt;
		this.ipAddress = source.ipAddress;
		this.userAgent = source.userAgent;
		this.status = source.status;
		this.httpStatusCode = source.httpStatusCode;
		trimComments();
	}

	public AuditRecord(String userEmailId, String entityName, String action, String entityId, String comments) {
		this.userEmailId = userEmailId;
		this.entityName = entityName;
		this.action = action;
		this.entityId = entityId;
		this.comments = comments;
		createdAt ();
		trimComments();
	}

	/**
	 * Status and httpStatusCode are stored as given; a null stays null, because no default is
	 * filled in here.
	 */
	public AuditRecord(String userEmailId, String entityName, String action, String entityId, String comments, String ipAddress, String userAgent, String status, Integer httpStatusCode) {
		this.userEmailId = userEmailId;
		this.entityName = entityName;
		this.action = action;
		this.entityId = entityId;
		this.comments = comments;
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
		this.status = status;
		this.httpStatusCode = httpStatusCode;
		createdAt ();
		trimComments();
	}

	@Override
	public String toString() {
		return "AuditRecord [id=" + id + ", createdAt=" + createdAt + ", userEmailId=" + userEmailId + ", entityName=" + entityName + ", action=" + action + ", entityId=" + entityId +  ", comments="	+ comments +
				", ipAddress=" + ipAddress + ", userAgent=" + userAgent + ", status=" + status + ", httpStatusCode=" + httpStatusCode + "]";
	}

	public Long getId() {
		return id;
	}

	public String getUserEmailId() {
		return userEmailId;
	}

	public void setUserEmailId(String userEmailId) {
		this.userEmailId = userEmailId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
		// Applying the cap on every set stops a caller from storing a longer comment by setting it
		// after construction.
		trimComments();
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(Integer httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	private void trimComments (){
		if (comments != null) {
			if (comments.length() > COMMENTS_MAX_LEN) {
				// For example, a 1500-character comment keeps its first 997 characters plus "...",
				// which makes exactly 1000; a comment of exactly 1000 characters is left
				// unchanged.
				comments = comments.substring(0, COMMENTS_MAX_LEN - 3) + "...";
			}
		}
	}

	/**
	 * Returns false until persistence has assigned a positive id.
	 */
	public boolean isValid() {
		return isValidId(id) && isValidExcludingId();
	}

	/**
	 * Does not check entityId, ipAddress, userAgent, status or httpStatusCode, and a null comment
	 * passes.
	 */
	public boolean isValidExcludingId() {
		return
				isValidDate(this.createdAt) &&
				isNotNullOrEmpty(this.userEmailId) &&
				isNotNullOrEmpty(this.entityName) &&
				isNotNullOrEmpty(this.action) &&
				isCommentsValidLength(this.comments, COMMENTS_MAX_LEN)
		;
	}
	private boolean isValidId(Long id) {
		return id != null && id > 0;
	}
	private boolean isNotNullOrEmpty(String value) {
		// A string of only whitespace, such as "  ", counts as empty.
		return value != null && !value.trim().isEmpty();
	}
	private boolean isCommentsValidLength(String value, int maxLength) {
		if (value == null) {
			return true; // missing comments are allowed
		}
		return value.length() <= maxLength;
	}
	private boolean isValidDate(Date date) {
		return date != null;
	}
}
