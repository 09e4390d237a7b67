/*
 * Reads an entity's own declared fields by reflection, not inherited ones, giving report column
 * names and row values and skipping a shared set of excluded names. Both methods apply the same
 * filter, so a row's values line up with its columns.
 */
package com.priroto.core.reports.utility;

import com.priroto.core.reports.dto.ReportColumn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReportsUtility {
	/**
	 * Names are matched exactly, case included.
	 */
	private final static List<String> EXCLUDE_FIELDS = Arrays.asList("serialVersionUID", "password", "verificationCode");

	public static List<ReportColumn> getColumnsFromEntity(Class<?> entityClass) {
		List<ReportColumn> columns = new ArrayList<>();
		Field[] fields = entityClass.getDeclaredFields();
		for (Field field : fields) {
			// Skip unwanted fields
			if (EXCLUDE_FIELDS.contains(field.getName())) {
				continue;
			}
			columns.add(new ReportColumn(field.getName()));
		}
		return columns;
	}

	public static List<String> getValuesFromEntity(Object entity) {
		List<String> values = new ArrayList<>();
		Field[] fields = entity.getClass().getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			// Skip unwanted fields
			if (EXCLUDE_FIELDS.contains(field.getName())) {
				continue;
			}
			try {
				// A null field becomes an empty string so the row keeps one entry per column.
				values.add(field.get(entity) != null ? field.get(entity).toString() : "");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				// A failed read still adds a placeholder, so later values keep their positions.
				values.add("");
			}

		}
		return values;
	}
}
