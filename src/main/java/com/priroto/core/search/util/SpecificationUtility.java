/*
 * Builds JPA Criteria predicates that search one free-text string across configured entity fields.
 * getSearchLikeString prepares the like pattern. createPredicate sends each field, by its source
 * type, to a type-specific builder. The join helpers then fold the results with OR or AND. A null
 * predicate means the field adds no condition, and the joins skip nulls.
 */
package com.priroto.core.search.util;

import com.priroto.core.search.ISpecificationModel;
import com.priroto.core.search.SpecificationConfigElement;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Date;
import java.util.List;

import org.hibernate.query.SemanticException;

public class SpecificationUtility {
	private SpecificationUtility() {
	}
	
	public static String getSearchLikeString(final String searchString) {
		final String likeSearchString;
		// Example: "Ab" becomes "%ab%", while "a%b" is kept as "a%b", so a caller's own wildcard
		// decides the match. A null input throws here.
		if (!searchString.contains("%")) {
			likeSearchString = "%" + searchString.toLowerCase() + "%";
		} else {
			likeSearchString = searchString.toLowerCase();
		}
		
		return likeSearchString;
	}

	public static Predicate createPredicate(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, SpecificationConfigElement element, final String searchString, final String likeSearchString) {
		if (element == null) return null;
			
		// Classes are compared by identity, so a primitive type such as long.class, or any
		// subclass, falls through to null.
		if(element.getSourceDataType() == String.class) {			
			return createPredicateString(root, criteriaBuilder, element.getFieldName(), searchString, likeSearchString);
		}else if(element.getSourceDataType() == Boolean.class) {
			return createPredicateBoolean(root, criteriaBuilder, element.getFieldName(), searchString, likeSearchString);	
		}else if(element.getSourceDataType() == Date.class) {
				return createPredicateDate(root, criteriaBuilder, element.getFieldName(), searchString, likeSearchString);
		}else if(element.getSourceDataType() == Long.class) {
			return createPredicateLong(root, criteriaBuilder, element.getFieldName(), searchString, likeSearchString);
		}
		
		return null;
	}

	/** 
	 * toLowerCase test not needed of boolean data by hibernate.
	 */
	public static Predicate createPredicateBoolean(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, final String fieldName, final String searchString, final String likeSearchString) {
		if(searchString != null && !searchString.isEmpty()) {
			try {
				// Any text other than "true" in any case parses to false, so searching "yes"
				// matches rows whose field is false.
				boolean searchBoolean = Boolean.parseBoolean(searchString);
				return criteriaBuilder.equal(root.get(fieldName), searchBoolean);
			}catch(Exception e) {
				return null;
			}		
		}
		
		return null;
	}

	/** 
	 * toLowerCase test not needed of date data by hibernate.
	 */
	public static Predicate createPredicateDate(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, final String fieldName, final String searchString, final String likeSearchString) {
		if(searchString != null && !searchString.isEmpty()) {
			// Renders the column as text with the database TO_CHAR function and the pattern shown,
			// then matches the like string against it, so a partial value such as a year finds
			// rows containing it.
			Expression<String> dateStringExpr = criteriaBuilder.function("TO_CHAR", String.class, root.get(fieldName),
                    criteriaBuilder.literal("YYYY-MM-DD HH:MI:SS"));

			return criteriaBuilder.like(dateStringExpr, likeSearchString);
		}
	
		return null;
	}
	
	/** 
	 * toLowerCase test needed of general string data by hibernate.
	 */
	public static Predicate createPredicateString(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, final String fieldName, final String searchString, final String likeSearchString) {
		try {
			if(searchString == null || searchString.isEmpty()) return null;
			
			// Both sides are lowercase (the like string from getSearchLikeString), which makes the
			// match case-insensitive. A field that is not a string raises Hibernate's
			// SemanticException, and the field is skipped.
			return criteriaBuilder.like(criteriaBuilder.lower(root.<String>get(fieldName)), likeSearchString);
			
		} catch(SemanticException e) {
			// non string generic field
			return null;
		}
	}
	
	public static Predicate createPredicateLong(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, final String fieldName, final String searchString, final String likeSearchString) {
		Long searchLong = 0L;
		
		try {
			// Null or unparsable text such as "12a" leaves searchLong at 0. The next check returns
			// null for 0, so searching for the value 0 itself adds no condition.
			searchLong = Long.parseLong(searchString);
			
        } catch (NumberFormatException ignored) {}
		
		if(searchLong == null || searchLong.longValue() == 0) return null;
		
		return criteriaBuilder.equal(root.get(fieldName), searchLong);
	}

	public static Predicate joinPredicateMultipleOr(CriteriaBuilder criteriaBuilder, List<Predicate> predicateListOr) {
		Predicate predicateSearch = null;
		// A null or empty list gives null. Null entries are skipped, so [p1, null, p2] becomes
		// or(p1, p2).
		for (int i = 0, count = predicateListOr != null ? predicateListOr.size() : 0; i < count; i++) {
			Predicate searchOr = predicateListOr.get(i);
			predicateSearch = joinPredicatesOr(criteriaBuilder, predicateSearch, searchOr);
		}
		
		return predicateSearch;
	}

	/**
	 * When one side is null the other is returned unchanged, so a caller can start from null and
	 * accumulate. Both null gives null.
	 */
	public static Predicate joinPredicatesOr(CriteriaBuilder criteriaBuilder, Predicate master, Predicate slave) {
		if (master != null && slave != null) {
			return criteriaBuilder.or(master, slave);
		} else if (master != null) {
			return master;
		} else if (slave != null) {
			return slave;
		}
		
		return null;
	}

	/**
	 * Same null handling as joinPredicatesOr, but combines with AND.
	 */
	public static Predicate joinPredicatesAnd(CriteriaBuilder criteriaBuilder, Predicate master, Predicate slave) {
		if (master != null && slave != null) {
			return criteriaBuilder.and(master, slave);
		} else if (master != null) {
			return master;
		} else if (slave != null) {
			return slave;
		}
		
		return null;
	}
}
