/*
 * Immutable holder: every field is final and set once by the constructor.
 */
package com.priroto.core.reports.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A table report: its columns, one page of rows and the paging figures of that page.
 */
public class ReportData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final List<ReportColumn> columns;
	private final List<ReportRow> rows;
	private final int totalPages;
	private final int pageNumber;
	private final int pageSize;
	private final long totalElements;

	/**
	 * The lists are stored as passed, without copying, so later changes by the caller appear here.
	 * The constructor does not check the paging figures against each other or against the size of
	 * rows.
	 */
	public ReportData(String title, List<ReportColumn> columns, List<ReportRow> rows, int totalPages, int pageNumber,
			int pageSize, long totalElements) {
		this.title = title;
		this.columns = columns;
		this.rows = rows;
		this.totalPages = totalPages;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.totalElements = totalElements;
	}

	public String getTitle() {
		return title;
	}

	public List<ReportColumn> getColumns() {
		return columns;
	}

	public List<ReportRow> getRows() {
		return rows;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public long getTotalElements() {
		return totalElements;
	}
}
