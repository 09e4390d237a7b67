/*
 * Serializable record of one user's activity, built from an HTTP request or a login event. Later
 * changes go through the matching update overload. getKey returns the user name, giving callers a
 * per-user key.
 */
package com.priroto.core.stats.users;

import com.priroto.core.security.common.UserLoggedInEvent;
import com.priroto.core.sse.requests.HTTPRequestDto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data @NoArgsConstructor
public class ActiveUserDto implements Serializable{

	private static final long serialVersionUID = 1L;

	private String userName;
	private Date loggedInTime;
	private Date lastActivityTime;
	private String requestURI;
	private String clientIp;
	private String remarks;

	/**
	 * Leaves loggedInTime null and sets remarks after update, marking a user first seen through a
	 * request rather than a login.
	 */
	public ActiveUserDto(HTTPRequestDto requestDto) {
		this.userName = requestDto.getUserName();
		update(requestDto);
		this.remarks = "User: Either logged out/timed out!!";
	}

	/**
	 * update(event) sets the starred remark, but this constructor then overwrites it. The star
	 * therefore shows only when an existing record is updated by a later login.
	 */
	public ActiveUserDto(UserLoggedInEvent event) {
		this.userName = event.getUserName();
		update(event);
		this.remarks = "User: logged in.";
	}

	/**
	 * Changes only the activity fields; remarks and loggedInTime stay as they were.
	 */
	public void update(HTTPRequestDto requestDto){
		this.lastActivityTime = requestDto.getCreatedAt();
		this.requestURI = requestDto.getRequestURI();
		this.clientIp = requestDto.getClientIp();
	}

	/**
	 * Leaves lastActivityTime, requestURI and clientIp unchanged.
	 */
	public void update(UserLoggedInEvent event){
		this.loggedInTime = event.getLoggedInTime();
		this.remarks = "*User: logged in.";
	}

	public String getKey(){
		return userName;
	}

	@Override
	public String toString() {
		return "ActiveUserDto [userName=" + userName + ", loggedInTime=" + loggedInTime + ", lastActivityTime="
				+ lastActivityTime + ", requestURI=" + requestURI + ", clientIp=" + clientIp + ", remarks=" + remarks
				+ "]";
	}

	// Getters

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getUserName() {
		return userName;
	}

	public Date getLoggedInTime() {
		return loggedInTime;
	}

	public Date getLastActivityTime() {
		return lastActivityTime;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String getRemarks() {
		return remarks;
	}

	// Setter

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setLastActivityTime(Date lastActivityTime) {
		this.lastActivityTime = lastActivityTime;
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

}
