/*
 * Describes one searchable field as a field name plus a source type and a search type.
 * SpecificationUtility.createPredicate reads only the field name and the source type. It builds a
 * predicate only for String, Boolean, Date or Long, and any other source type gives no predicate.
 */
package com.priroto.core.search;

public class SpecificationConfigElement {
	private Class sourceDataType;
	private Class searchDataType;
	private String fieldName;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public SpecificationConfigElement(Class sourceDataType, Class searchDataType, String fieldName) {
		this.sourceDataType = sourceDataType;
		this.searchDataType = searchDataType;
		this.fieldName = fieldName;
	}

	public Class getSourceDataType() {
		return sourceDataType;
	}

	public void setSourceDataType(Class sourceDataType) {
		this.sourceDataType = sourceDataType;
	}

	public Class getSearchDataType() {
		return searchDataType;
	}

	public void setSearchDataType(Class searchDataType) {
		this.searchDataType = searchDataType;
	}
}
