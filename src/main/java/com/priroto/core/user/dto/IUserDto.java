/*
 * Read-only view of a user's identity, status, per-user AI and file limits, and content languages,
 * implemented here by UserDetailsDto and AnonymousUser.
 */
package com.priroto.core.user.dto;

import java.util.Date;
import java.util.List;

public interface IUserDto {

	String getCountrycode();

	String getPhonenumber();

	String getFirstname();

	String getMiddlename();

	String getLastname();

	String getUsername();

	boolean isAdmin();

	boolean isActive();

	String getVerificationCode();

	long getId();

	Date getCreatedAt();

	long getMaxtokensai();

	long getMaxapicallsperwindowai();

	/**
	 * Implementers that don't override this report a cost limit of 0.
	 */
	default long getMaxcostperwindowaimicrodollars() { return 0L; }

	long getMaxfilestoragebytes();

	long getMaxfilecount();

	List<String> getContentLanguages();
}
