/*
 * Declares the queries for FileModel records: paged lookups by id and by user, a lookup by stored
 * name, and paged specification searches. Because of @NoRepositoryBean, Spring Data builds no
 * repository for this interface itself, only for interfaces that extend it. findAllByUserName
 * narrows a caller's specification to one user before running the paged findAll.
 */
package com.priroto.core.aws.s3;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.query.Param;

@NoRepositoryBean
public interface FileRepository extends JpaRepository<FileModel, Long>, JpaSpecificationExecutor<FileModel> {


    Page<FileModel> findById(Long id, Pageable pageable);

    Page<FileModel> findByIdAndUserName(Long id, String userName, Pageable pageable);

    Page<FileModel> findByUserName(String userName, Pageable pageable);

    @Override
    Page<FileModel> findAll(Specification<FileModel> spec, Pageable pageable);

    /**
     * The user's files that also match spec: a derived query would bind the user name alone.
     */
    default Page<FileModel> findAllByUserName(String username, Specification<FileModel> spec, Pageable pageable) {
        // Matches the userName attribute exactly; and-ing it with spec keeps results to that
        // user's files whatever spec matches.
        Specification<FileModel> byUser = (root, query, criteriaBuilder) -> criteriaBuilder.equal(root.get("userName"), username);
        return findAll(byUser.and(spec), pageable);
    }

    /**
     * Returns a single entity, or null when no row has that name.
     */
    @Query("SELECT u FROM FileModel u WHERE u.name = :name")
    FileModel findByName(@Param("name") String name);
}
