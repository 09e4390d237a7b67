/*
 * Builds paged, tabular reports from JPA entities by reflection. getReport checks the user's
 * access and delegates the query to getRawList. getRawList picks between a search specification,
 * an all-records query for admins and a per-user query. getReport then turns the report class's
 * declared fields into columns and each entity's field values into string rows. Sorting and paging
 * come from the metadata through getPageable and validateSortBy, and one include rule filters both
 * columns and values so they line up.
 */
package com.priroto.core.reports;

import com.priroto.core.exception.access.NoAccessException;
import com.priroto.core.exception.feature.FeatureNotSupportedException;
import com.priroto.core.exception.user.UserNotFoundException;
import com.priroto.core.reports.dto.ReportColumn;
import com.priroto.core.reports.dto.ReportData;
import com.priroto.core.reports.dto.ReportRow;
import com.priroto.core.search.AbsractSpecification;
import com.priroto.core.user.dto.IUserDto;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReportGenerationService  {

    private static final Logger log = LogManager.getLogger(ReportGenerationService.class);
    private static final String CLASS_NAME = ReportGenerationService.class.getSimpleName();
    /**
     * Fields with these names are left out of both the column headers and the row values.
     */
    private static final List<String> EXCLUDE_FIELDS = Arrays.asList("password", "verificationCode");

    /**
     * Only fields declared on the class itself are read, not inherited ones, in the order
     * getDeclaredFields reports them.
     */
    private static List<ReportColumn> getColumnsFromEntity(Class<?> entityClass) {
        List<ReportColumn> columns = new ArrayList<>();
        Field[] fields = entityClass.getDeclaredFields();
        for (Field field : fields) {
            if(include(field)) {
                columns.add(new ReportColumn(field.getName()));
            }
        }
        return columns;
    }

    /**
     * Values are read from each entity's runtime class, while columns come from the metadata
     * class. The two lists line up only when these are the same class.
     */
    private static List<String> getValuesFromEntity(Object entity) {
        List<String> values = new ArrayList<>();
        Field[] fields = entity.getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true); // allow access to private fields
            if(include(field)) {
                try {
                    // A null field becomes an empty string, and an access failure also adds an
                    // empty string, so every row keeps one value per included field.
                    values.add(field.get(entity) != null ? field.get(entity).toString() : "");
                } catch (IllegalAccessException e) {
                    values.add("");
                }
            }
        }
        return values;
    }

    private static boolean include(Field field) {
        if(field.isEnumConstant()) return false;
        if (Modifier.isStatic(field.getModifiers())) return false;
        if (EXCLUDE_FIELDS.contains(field.getName())) return false;
        return true;
    }

    /**
     * Null, blank or literal "undefined" input yields null, meaning unsorted. A name matching no
     * declared field falls back to "id": "email" stays "email" on a class declaring it, while
     * "foo" becomes "id".
     */
    private static String validateSortBy(Class<?> entityClass, String sortBy) {
        if (sortBy == null || sortBy.trim().isEmpty()  ||  "undefined".equalsIgnoreCase(sortBy)) {
            return null;
        }
        boolean  isValidField = Arrays.stream(entityClass.getDeclaredFields())
                .map(Field::getName)
                .anyMatch(fieldName -> fieldName.equals(sortBy));

        return isValidField ? sortBy : "id"; // fallback to "id"
    }

    private static Pageable getPageable(ReportGenerationMetaData metaData) {

        String sortBy = validateSortBy(metaData.getEntityClassName(), metaData.getSortBy());
        if(sortBy == null) {
            return PageRequest.of(metaData.getPageNo(), metaData.getPageSize());
        } else {
            Sort sort = Sort.by(sortBy);
            // Only "asc" in any case sorts ascending; any other order string sorts descending.
            return PageRequest.of(metaData.getPageNo(), metaData.getPageSize(), metaData.getSortOrder().equalsIgnoreCase("asc")
                    ? sort.ascending() : sort.descending());
        }

    }

    @Transactional(
            readOnly = true,
            timeout = 300,
            rollbackFor = Exception.class
    )
    public  ReportData getReport(IUserDto userDto, ReportGenerationMetaData metaData) {

        // A missing user is reported as not found; a non-admin on an admin-only report gets no access.
        if(userDto == null) {
            throw new UserNotFoundException("User not found/No access! userDto = " + userDto);
        }

        if(metaData.isAdminOnly() && userDto.isAdmin() != true) {
            throw new NoAccessException("No access! :: userName = " + userDto.getUsername());
        }

        Page<Object> pagedResult = getRawList(userDto, metaData);

        List<ReportColumn> columns = getColumnsFromEntity(metaData.getEntityClassName());
        List<ReportRow> rows = pagedResult.getContent().stream()
                .map(entity -> new ReportRow(getValuesFromEntity(entity)))
                .collect(Collectors.toList());

        // The title is the entity class's simple name plus " Report". The paging totals are copied
        // from the page, whose page number is zero-based.
        return new ReportData(metaData.getEntityClassName().getSimpleName() + " Report", columns, rows, pagedResult.getTotalPages(), pagedResult.getNumber(), pagedResult.getSize(),
                pagedResult.getTotalElements());
    }

    @Transactional(
            readOnly = true,
            timeout = 300,
            rollbackFor = Exception.class
    )
    public  Page<Object>  getRawList(IUserDto userDto, ReportGenerationMetaData metaData) {

        try {

            Page<Object> pagedResult = null;

            Pageable paging = getPageable(metaData);

            String searchString = metaData.getSearchString();
            boolean searchActive = ((searchString != null) && (!searchString.isEmpty()));
            AbsractSpecification spec = metaData.getSpecification();
            // A specification is used whenever there is search text or the specification reports
            // extra filters. An empty search with no extra filters falls through to the plain
            // queries below.
            boolean useSpec = (searchActive || ((spec != null) && spec.hasAdditionalFilters()));

            if(useSpec) {
                if(spec == null) {
                    // A search requested on a report that supplies no specification is rejected
                    // instead of being ignored.
                    throw new FeatureNotSupportedException("Search not implemented for this report!");
                }
                pagedResult = metaData.getDataService().findAll(spec.getSpec(), paging);
            } else {
                // Unfiltered access needs both the data service allowing it and an admin user;
                // anyone else gets only rows matching their user name.
                if (metaData.getDataService().canAdminSeeAll() && userDto.isAdmin()) {
                    pagedResult = metaData.getDataService().findAll(paging);
                } else {
                    pagedResult = metaData.getDataService().findByUserName(userDto.getUsername(), paging);
                }
            }

            return pagedResult;

        } catch (Exception e) {
            // CLASS_NAME fills the {} placeholder, and the exception is logged with its stack
            // trace. It is then rethrown unchanged, so callers still see the original exception.
            log.error("{}.Error in getRawList for user: " + userDto.getUsername(), CLASS_NAME, e);
            throw e;
        }

    }


}
