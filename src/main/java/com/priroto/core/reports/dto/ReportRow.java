package com.priroto.core.reports.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One report row: the cell values in column order.
 */
public class ReportRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String> values;

	public ReportRow(List<String> values) {
		this.values = values;
	}

	public List<String> getValues() {
		return values;
	}
}
