/*
 * Declares paged lookups of report rows, each returning a Spring Data Page of untyped objects.
 */
package com.priroto.core.reports;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

/**
 * Generalised data access functions needed for report generation
 */
public interface IReportService {
	/**
	 * The Specification filters rows; it is a raw type, so any entity's specification fits.
	 */
	public Page<Object> findAll(Specification spec, Pageable pageable);

	public Page<Object> findAll(Pageable pageable);

	public Page<Object> findByUserName(String username, Pageable pageable);

	public boolean canAdminSeeAll();
}
