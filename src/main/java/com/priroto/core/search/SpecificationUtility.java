/*
 * Builds JPA Criteria predicates from one free-text search string. getSearchLikeString turns the
 * text into a lowercase LIKE pattern. createPredicate picks a builder from a config element's
 * source type, and each builder returns null when it adds no condition. The OR and AND join
 * helpers treat null as "no condition", so folding the predicates for several fields gives an OR
 * of only those fields that produced one, or null if none did.
 */
package com.priroto.core.search;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Date;

import org.hibernate.query.SemanticException;

public class SpecificationUtility {
    /**
     * searchString must be non-null. "Report" becomes "%report%". "rep%" already has a wildcard,
     * so it is only lowercased, which lets the caller anchor the pattern.
     */
    public static String getSearchLikeString(final String searchString) {
        String likeSearchString;
        if( searchString.contains("%") == false ) {
            likeSearchString="%".concat(searchString.toLowerCase())
                    .concat("%");
        } else {
            likeSearchString = searchString.toLowerCase();
        }
        return likeSearchString;
    }

    /**
     * The builder is chosen by identity of the source Class. A null element or any type other than
     * String, Boolean, Date or Long returns null, meaning no condition. The element's second type
     * is not read here.
     */
    static Predicate createPredicate(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, SpecificationConfigElement element, final String searchString, final String likeSearchString) {
        if( element == null ) {
            return null;
        }
        if( element.getSourceDataType() == String.class) {
            return SpecificationUtility.createPredicateString(root, criteriaBuilder, element.getFieldName(), searchString, likeSearchString);
        } else if( element.getSourceDataType() == Boolean.class) {
            return SpecificationUtility.createPredicateBoolean(root, criteriaBuilder, element.getFieldName(), searchString, likeSearchString);
        } else if( element.getSourceDataType() == Date.class) {
            return SpecificationUtility.createPredicateDate(root, criteriaBuilder, element.getFieldName(), searchString, likeSearchString);
        } else if( element.getSourceDataType() == Long.class) {
            return SpecificationUtility.createPredicateLong(root, criteriaBuilder, element.getFieldName(), searchString, likeSearchString);
        }
        return null;
    }

    /**
     * Boolean.parseBoolean does not throw: "TRUE" gives true and "yes" gives false, so any
     * non-empty text adds field = true or field = false. likeSearchString is not used.
     */
    static Predicate createPredicateBoolean(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, final String fieldName, final String searchString, final String likeSearchString) {
        if( searchString == null || searchString.isEmpty() ) {
            return null;
        }
        try {
            boolean searchBoolean = Boolean.parseBoolean(searchString);
            return criteriaBuilder.equal(root.get(fieldName), searchBoolean);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * fieldName is ignored. The database TO_CHAR function formats createdAt as text, which is then
     * LIKE-matched. For example, search text "05" becomes "%05%" and matches any timestamp whose
     * formatted text contains 05.
     */
    static Predicate createPredicateDate(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, final String fieldName, final String searchString, final String likeSearchString) {
        if( searchString == null || searchString.isEmpty() ) {
            return null;
        }
        // compare the creation timestamp as formatted text
        Expression<String> dateStringExpr = criteriaBuilder.function("TO_CHAR",
                String.class, root.get("createdAt"), criteriaBuilder.literal("YYYY-MM-DD HH:MI:SS"));
        return criteriaBuilder.like(dateStringExpr, likeSearchString);
    }

    /**
     * Lowercasing the column to match the lowercase pattern makes the match case-insensitive. If
     * Hibernate throws SemanticException while building the path, the message is printed and null
     * is returned, so that field is skipped.
     */
    static  Predicate createPredicateString(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, final String fieldName, final String searchString, final String likeSearchString) {
        try {
            if (searchString == null || searchString.isEmpty()) {
                return null;
            }
            return criteriaBuilder.like(criteriaBuilder.lower(root.get(fieldName)), likeSearchString);
        } catch(SemanticException e) {
            System.out.println("SpecificationUtility.createPredicateString()--> exception : "+e.getMessage());
        }
        return null;
    }

    /**
     * Only non-zero numeric text adds a condition. "42" becomes LIKE "%42%" on the column cast to
     * text, so 142 and 420 also match. "abc", "0", "4%" and null fail to parse or equal zero, so
     * they give null.
     */
    static Predicate createPredicateLong(Root<ISpecificationModel> root, CriteriaBuilder criteriaBuilder, final String fieldName, final String searchString, final String likeSearchString) {
        Long searchLong =0l;
        try {
            searchLong = Long.parseLong(searchString);
        } catch(Exception e) {}
        // non-numeric or zero search text adds no condition
        if( searchLong == null || searchLong.longValue()==0 ) {
            return null;
        }
        return criteriaBuilder.like(root.get(fieldName).as(String.class), likeSearchString);
    }

    /**
     * Folds from left to right. For [a, null, b] the result is or(a, b). A null or empty list
     * gives null.
     */
    static Predicate joinPredicateMultipleOr(CriteriaBuilder criteriaBuilder, ArrayList<Predicate> predicateListOr) {
        Predicate predicateSearch=null;

        Predicate searchOr;
        int count=predicateListOr!=null ? predicateListOr.size() : 0;
        for(int i=0; i<count; i++ ) {
            searchOr=predicateListOr.get(i);
            predicateSearch = SpecificationUtility.joinPredicatesOr(criteriaBuilder, predicateSearch, searchOr);
        }
        return predicateSearch;
    }

    /**
     * Null acts as "no condition": one non-null side is returned as it is, and two nulls give
     * null.
     */
    static Predicate joinPredicatesOr(CriteriaBuilder criteriaBuilder, Predicate master, Predicate slave) {
        if( master != null && slave != null ) {
            return criteriaBuilder.or(master, slave);
        } else if( master != null ) {
            return master;
        } else if( slave != null ) {
            return slave;
        }
        return null;
    }

    /**
     * The same null handling as joinPredicatesOr, but combining with AND.
     */
    static Predicate joinPredicatesAnd(CriteriaBuilder criteriaBuilder, Predicate master, Predicate slave) {
        if( master != null && slave != null ) {
            return criteriaBuilder.and(master, slave);
        } else if( master != null ) {
            return master;
        } else if( slave != null ) {
            return slave;
        }
        return null;
    }
}
