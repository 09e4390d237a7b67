/*
 * Spring Data repository for file records, offering paged lookups by id and owner,
 * specification-based search and an exact lookup by stored name.
 */
package com.priroto.core.file;

import com.priroto.core.file.dto.FileModel;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FileRepository extends JpaRepository<FileModel, Long>, JpaSpecificationExecutor<FileModel> {
	
	/**
	 * Paged overload, told apart from the inherited Optional-returning findById by its Pageable
	 * parameter.
	 */
	Page<FileModel> findById(Long id, Pageable pageable);
    
	Page<FileModel> findByIdAndUserName(Long fileId, String user, Pageable pageable);

	Page<FileModel> findByUserName(String user, Pageable pageable);

	@Override
	Page<FileModel> findAll(Specification<FileModel> spec, Pageable pageable);

	/**
	 * The user's files that also match spec: a derived query would bind the user name alone.
	 */
	default Page<FileModel> findAllByUserName(String user, Specification<FileModel> spec, Pageable pageable) {
		// Keeps rows whose userName attribute equals user; and-ing with spec keeps only rows that
		// match both.
		Specification<FileModel> byUser = (root, query, criteriaBuilder) -> criteriaBuilder.equal(root.get("userName"), user);
		return findAll(byUser.and(spec), pageable);
	}
	
	/**
	 * Matches the stored name exactly, e.g. 42report.pdf, not the original file name.
	 */
	@Query ("SELECT u FROM FileModel u WHERE u.name = :name")
	FileModel findByName(@Param("name") String name);
}
