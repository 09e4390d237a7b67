/*
 * Base for JPA search specifications. Subclasses list the searchable attributes through
 * getConfigElements, and getSpec builds one predicate from them: an OR of a match on each
 * attribute, ANDed with an optional equality on the user-name attribute. ReportGenerationService
 * calls getSpec when search text or additional filters are present.
 */
package com.priroto.core.search;

import com.priroto.core.search.util.SpecificationUtility;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public abstract class AbsractSpecification {

    private String userName;
    private String searchString;
    private String userNameKey;

    protected AbsractSpecification(String userName, String searchString, String userNameKey) {
        this.userName = userName;
        this.searchString = searchString;
        this.userNameKey = userNameKey;
    }

    protected String getUserNameFieldName() {
        return userNameKey;
    }

    protected String getUserName() {
        return userName;
    }

    public String getSearchString() {
        return searchString;
    }

    protected abstract List<SpecificationConfigElement> getConfigElements();

    /**
     * Subclasses that filter beyond the search text override this to return true. That makes
     * report queries use getSpec even without search text.
     */
    public boolean hasAdditionalFilters() {
        return false;
    }


    public Specification getSpec() {

        // The lambda runs each time the specification is applied, so getConfigElements is called
        // again for every query.
        return (root, query, criteriaBuilder) -> {

            // Without search text only the user name filter applies.
            String likeSearchString = (searchString != null) ? SpecificationUtility.getSearchLikeString(searchString) : null;

            ArrayList<Predicate> predicateListOr = new ArrayList<>();
            Predicate predicateUserNameUserAccess = null;

            //first check if the call is for user ( for ex get users tasks )
            if (userName != null && !userName.isEmpty()) {
                // userNameKey names the entity attribute being compared. A null or empty user name
                // adds no user restriction.
                predicateUserNameUserAccess = criteriaBuilder.equal(root.get(userNameKey), userName);
            }

            List<SpecificationConfigElement> configElements = getConfigElements();
            int count = configElements.size();

            for(int i = 0;  i < count; i++) {
                SpecificationConfigElement element = configElements.get(i);
                predicateListOr.add(SpecificationUtility.createPredicate(root, criteriaBuilder, element, searchString, likeSearchString));
            }

            Predicate predicateSearch = SpecificationUtility.joinPredicateMultipleOr(criteriaBuilder, predicateListOr);
            Predicate predicateFinal = SpecificationUtility.joinPredicatesAnd(criteriaBuilder, predicateSearch, predicateUserNameUserAccess);

            List<Predicate> predicates = new ArrayList<>();

            if (predicateFinal != null) {
                predicates.add(predicateFinal);
            }

            // With no final predicate the array is empty, and and() with no arguments is an
            // always-true conjunction that matches every row.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

    }

}
