package com.priroto.core.reports;

import com.priroto.core.search.AbsractSpecification;

/**
 * One instance of this class is required for each report that needs to be
 * generated.
 */
public class ReportGenerationMetaData {

	/**
	 * pageNo is the zero-based page index passed to PageRequest.of; pageNo and pageSize are
	 * unboxed there, so neither may be null.
	 */
	private Integer pageNo;
	private Integer pageSize;
	private String sortBy;
	/**
	 * Only "asc" (any case) sorts ascending, and any other value sorts descending; must be
	 * non-null whenever sortBy names a sort field.
	 */
	private String sortOrder;
	private String searchString;
	private String userName;
	@SuppressWarnings("rawtypes") 
	private Class entityClassName;
	/**
	 * May be null; a report with a non-empty search string then fails with
	 * FeatureNotSupportedException.
	 */
	private AbsractSpecification specification; // needed for its getSpec() function
	private IReportService dataService;
	/**
	 * When true, getReport rejects users who are not admins.
	 */
	private boolean isAdminOnly;

	/**
	 * @param pageNo: paging support
	 * @param pageSize: paging support
	 * @param sortBy: attribute/key of option to sort by. Report output will be sorted on this attribute
	 * @param sortOrder: asc or desc
	 * @param searchString: search string
	 * @param userName: user name
	 * @param entityClassName: e.g. Order.class
	 * @param specification: An instance of the concrete Specification class for the entity.
	 *        Its getSpec() function will be called to get the specification.
	 * @param dataService: instance of an entity service that implements IReportService interface
	 * @param isAdminOnly: is this report available to admin only or all? 
	 */
	@SuppressWarnings("rawtypes")
	public ReportGenerationMetaData(Integer pageNo, Integer pageSize, String sortBy, String sortOrder,
			String searchString, String userName, Class entityClassName, AbsractSpecification specification, IReportService dataService, boolean isAdminOnly) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.searchString = searchString;
		this.userName = userName;
		this.entityClassName = entityClassName;
		this.specification = specification;
		this.dataService = dataService;
		this.isAdminOnly = isAdminOnly;
	}
	
	public boolean isAdminOnly() {
		return isAdminOnly;
	}

	public Integer getPageNo() {
		return pageNo;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public String getSortBy() {
		return sortBy;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public String getSearchString() {
		return searchString;
	}

	public String getUserName() {
		return userName;
	}

	@SuppressWarnings("rawtypes")
	public Class getEntityClassName() {
		return entityClassName;
	}

	public AbsractSpecification getSpecification() {
		return specification;
	}

	public IReportService getDataService() {
		return dataService;
	}
}
