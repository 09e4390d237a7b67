package com.priroto.core.user;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Spring Data derives queries from the method names, except findByVerificationCode, whose JPQL
 * binds its argument as ?1. The single-result findByUsername returns null when no user matches and
 * fails if several do. The Page variants return an empty page instead.
 */
public interface UserRepository extends JpaRepository<APIUser, Long>, JpaSpecificationExecutor<APIUser> {
	// Define query methods for APIUser entity

	// Find APIUser by ID with pagination
	Page<APIUser> findById(Long id, Pageable pageable);

	// Find APIUser by ID and username with pagination
	Page<APIUser> findByIdAndUsername(Long id, String username, Pageable pageable);

	// Find APIUser by username with pagination
	Page<APIUser> findByUsername(String userName, Pageable pageable);

	// Find a single APIUser by username
	APIUser findByUsername(String userName);

	// Find APIUser by a given specification with pagination
	@Override
	Page<APIUser> findAll(Specification<APIUser> spec, Pageable pageable);

	// Find APIUser by username and specification with pagination; a derived query would bind the
	// username alone
	default Page<APIUser> findAllByUsername(String username, Specification<APIUser> spec, Pageable pageable) {
		Specification<APIUser> byUsername = (root, query, criteriaBuilder) -> criteriaBuilder.equal(root.get("username"), username);
		return findAll(byUsername.and(spec), pageable);
	}

	// Find APIUser by verification code using a custom query
	@Query("SELECT u FROM APIUser u WHERE u.verificationCode = ?1")
	APIUser findByVerificationCode(String verificationCode);
}
