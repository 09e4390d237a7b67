/*
 * Serializable report column holding only its name, fixed at construction.
 */
package com.priroto.core.reports.dto;

import java.io.Serializable;

public class ReportColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public ReportColumn(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
