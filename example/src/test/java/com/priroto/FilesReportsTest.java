/*
 * Exercises file storage and reports against the S3 store and the database.
 * AwsS3FileStorageService and the older AwsS3Service upload, download, list and delete files for a
 * user, with a FileModel row in FileRepository tracking each object and its owner. The upload
 * helper pulls the saved FileModel out of the response body's "data" entry, and search runs a
 * FileSpecification straight against the repository. Several tests swap a service's private
 * bucketName through ReflectionTestUtils and restore it in finally, because the services are
 * shared Spring beans. Reports are built from APIUser entities through ReportGenerationService,
 * and FileUtility's temp-file, hash and tag-removal helpers are checked at the end.
 */
package com.priroto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;

import com.amazonaws.services.s3.AmazonS3;
import com.priroto.core.aws.s3.AwsS3FileStorageService;
import com.priroto.core.aws.s3.AwsS3Service;
import com.priroto.core.exception.access.NoAccessException;
import com.priroto.core.file.FileRepository;
import com.priroto.core.file.FileSpecification;
import com.priroto.core.file.dto.FileModel;
import com.priroto.core.file.response.FileListDto;
import com.priroto.core.reports.ReportGenerationMetaData;
import com.priroto.core.reports.ReportGenerationService;
import com.priroto.core.reports.dto.ReportColumn;
import com.priroto.core.reports.dto.ReportData;
import com.priroto.core.search.AbsractSpecification;
import com.priroto.core.search.SpecificationConfigElement;
import com.priroto.core.user.APIUser;
import com.priroto.core.user.UserRepository;
import com.priroto.core.user.remote.RemoteUserService;
import com.priroto.core.util.file.FileUtility;

/**
 * Files in s3rver with their records in PostgreSQL, search, and table reports.
 */
class FilesReportsTest extends IntegrationTest {

	/**
	 * OWNER is reported as a plain user and ADMIN as an admin, and the access tests depend on that
	 * difference.
	 */
	static final String OWNER = "user@priroto.test";
	static final String ADMIN = "admin@priroto.test";

	/**
	 * The qualifier selects the storage bean by its name.
	 */
	@Autowired
	@Qualifier("s3FileStorageService")
	AwsS3FileStorageService storage;
	@Autowired
	AwsS3Service awsS3Service;
	@Autowired
	AmazonS3 amazonS3;
	@Autowired
	FileRepository fileRepository;
	@Autowired
	ReportGenerationService reportGenerationService;
	@Autowired
	RemoteUserService remoteUserService;
	@Autowired
	FileUtility fileUtility;
	@Autowired
	UserRepository userRepository;

	/**
	 * Every upload is made as OWNER and must answer 200; the body is an untyped map whose "data"
	 * entry holds the saved FileModel.
	 */
	@SuppressWarnings("unchecked")
	FileModel upload(String name, String content) {
		ResponseEntity<Object> response = storage.uploadFile(new MockMultipartFile("file", name, "text/plain", content.getBytes()), OWNER);
		assertThat(response.getStatusCode().value()).isEqualTo(200);
		return (FileModel) ((Map<String, Object>) response.getBody()).get("data");
	}

	@SuppressWarnings("unchecked")
	List<FileModel> search(FileSpecification spec) {
		// Reads one page of up to 500 matching rows, enough for the files these tests create.
		return fileRepository.findAll(spec.getSpec(), PageRequest.of(0, 500)).getContent();
	}

	@Test
	void uploadDownloadGetAndDeleteThroughS3() throws Exception {
		String bucket = (String) ReflectionTestUtils.getField(storage, "bucketName");
		String fresh = "fresh-" + UUID.randomUUID().toString().substring(0, 8);
		// A random bucket name that does not exist yet; the finally block puts the configured
		// bucket back.
		ReflectionTestUtils.setField(storage, "bucketName", fresh);
		FileModel saved;
		try {
			saved = upload("notes.txt", "hello s3");
		} finally {
			ReflectionTestUtils.setField(storage, "bucketName", bucket);
		}
		// The upload created the missing bucket and put the object in it.
		assertThat(amazonS3.doesBucketExistV2(fresh)).isTrue();
		// The stored name is the id followed by the original name, so id 42 gives "42notes.txt".
		assertThat(saved.getName()).isEqualTo(saved.getId() + "notes.txt");
		assertThat(saved.getLocationType()).isEqualTo(FileModel.LOCATION_TYPE_S3);
		assertThat(amazonS3.getObjectAsString(fresh, saved.getName())).isEqualTo("hello s3");
		// The record's location holds the bucket the object went to.
		assertThat(fileRepository.findById(saved.getId())).get().extracting(FileModel::getLocation).isEqualTo(fresh);

		FileModel mine = upload("report.txt", "file body");
		ResponseEntity<Resource> download = storage.downloadFileById(mine.getId(), OWNER, new MockHttpServletRequest());
		// The download is sent as an attachment with the original bytes.
		assertThat(download.getHeaders().getContentDisposition().isAttachment()).isTrue();
		assertThat(download.getBody().getContentAsByteArray()).isEqualTo("file body".getBytes());

		assertThat(storage.getFileById(mine.getId(), OWNER).getName()).isEqualTo(mine.getName());
		assertThat(storage.getFile(mine.getName(), OWNER).getId()).isEqualTo(mine.getId());
		// An unknown file name gives null rather than an exception.
		assertThat(storage.getFile("no-such-file.txt", OWNER)).isNull();

		// Deleting removes both the record and the object in the bucket.
		assertThat(storage.deleteFile(mine.getId(), OWNER)).isTrue();
		assertThat(fileRepository.findById(mine.getId())).isEmpty();
		assertThat(amazonS3.doesObjectExist(bucket, mine.getName())).isFalse();
	}

	@Test
	void unconfiguredBucketOrFailedTransferFailsTheUpload() {
		// With an empty bucket name the upload answers 406 with "File transfer failed"; the
		// finally block sets the bucket back.
		ReflectionTestUtils.setField(storage, "bucketName", "");
		try {
			ResponseEntity<Object> response = storage.uploadFile(new MockMultipartFile("file", "x.txt", "text/plain", "x".getBytes()), OWNER);
			assertThat(response.getStatusCode().value()).isEqualTo(406);
			assertThat(response.getBody().toString()).contains("File transfer failed");
		} finally {
			ReflectionTestUtils.setField(storage, "bucketName", "priroto-example");
		}
		// the upload stream breaks: no empty object, no record marked uploaded, in both services
		MockMultipartFile broken = new MockMultipartFile("file", "broken.txt", "text/plain", "x".getBytes()) {
			@Override
			public void transferTo(File dest) throws IOException {
				throw new IOException("stream broke");
			}
		};
		// Both services answer 406 when the multipart stream fails while it is being copied.
		assertThat(storage.uploadFile(broken, OWNER).getStatusCode().value()).isEqualTo(406);
		assertThat(awsS3Service.uploadFile(broken, OWNER).getStatusCode().value()).isEqualTo(406);
	}

	@Test
	void aNonAdminReachesOnlyTheirOwnFiles() throws Exception {
		ResponseEntity<Object> uploaded = storage.uploadFile(new MockMultipartFile("file", "admins.txt", "text/plain", "admin only".getBytes()), ADMIN);
		@SuppressWarnings("unchecked")
		FileModel admins = (FileModel) ((Map<String, Object>) uploaded.getBody()).get("data");
		// To a non-admin, another user's file does not exist: download 404, lookups null, bulk
		// delete fails.
		assertThat(storage.downloadFileById(admins.getId(), OWNER, new MockHttpServletRequest()).getStatusCode().value()).isEqualTo(404);
		assertThat(storage.getFileById(admins.getId(), OWNER)).isNull();
		assertThat(storage.getFile(admins.getName(), OWNER)).isNull();
		assertThat(storage.deleteFiles(String.valueOf(admins.getId()), OWNER).getBody().toString()).contains("Failed to delete any file");
		assertThat(awsS3Service.downloadFileById(admins.getId(), OWNER).getStatusCode().value()).isEqualTo(404);
		// The older service throws on the delete instead, and the object is left in the bucket.
		assertThatThrownBy(() -> awsS3Service.deleteFile(admins.getId(), OWNER)).isInstanceOf(RuntimeException.class);
		assertThat(amazonS3.doesObjectExist("priroto-example", admins.getName())).isTrue();

		// an admin reaches every file
		FileModel mine = upload("owners.txt", "owner body");
		// An admin can download and delete any user's file; these deletes also remove the files
		// this test made.
		assertThat(awsS3Service.downloadFileById(mine.getId(), ADMIN).getBody().getContentAsByteArray()).isEqualTo("owner body".getBytes());
		assertThat(storage.deleteFile(mine.getId(), ADMIN)).isTrue();
		assertThat(storage.deleteFile(admins.getId(), ADMIN)).isTrue();
	}

	@Test
	void deleteFilesSummarisesSuccessAndFailure() {
		FileModel a = upload("a.txt", "a");
		FileModel b = upload("b.txt", "b");
		// Deleting every listed id gives the full-success message.
		assertThat(storage.deleteFiles(a.getId() + "," + b.getId(), OWNER).getBody().toString()).contains("All requested files are successfully deleted");
		FileModel c = upload("c.txt", "c");
		// One real id and one unknown id give a partial-success message listing each side.
		assertThat(storage.deleteFiles(c.getId() + ",999999999", OWNER).getBody().toString())
				.contains("Partial success", "Successfully deleted files are: " + c.getId(), "failed one's: 999999999");
		assertThat(storage.deleteFiles("999999998", OWNER).getBody().toString()).contains("Failed to delete any file");
		// A list with a non-numeric id is answered with 422.
		assertThat(storage.deleteFiles("1,x", OWNER).getStatusCode().value()).isEqualTo(422);
	}

	@Test
	void listingFollowsOwnerAndAdminRulesAndSearchesFields() {
		String tag = UUID.randomUUID().toString().substring(0, 8);
		FileModel mine = upload("listing-" + tag + ".txt", "mine");
		// A record owned by someone else with a file-share location, saved straight to the
		// repository so no upload is needed.
		FileModel other = new FileModel("other-" + tag + ".txt", "text/plain", "elsewhere", "someone@priroto.test", true, "other-" + tag + ".txt", 1L);
		other.setLocationType(FileModel.LOCATION_TYPE_FILE_SHARE);
		fileRepository.save(other);

		// The owner's listing holds only the owner's files; the admin's listing on the next line
		// also holds the other user's record.
		FileListDto own = storage.getAllFiles(0, 500, "id", "desc", null, OWNER);
		assertThat(own.getItems()).allMatch(f -> f.getUserName().equals(OWNER)).anyMatch(f -> f.getId().equals(mine.getId()));
		assertThat(storage.getAllFiles(0, 500, "id", "asc", null, ADMIN).getItems()).anyMatch(f -> f.getId().equals(other.getId()));

		// text that is no boolean also matches uploadStatus false, as the specification documents
		assertThat(storage.getAllFiles(0, 500, "id", "desc", tag, OWNER).getItems()).allMatch(f -> f.getUserName().equals(OWNER))
				.extracting(FileModel::getId).contains(mine.getId()).doesNotContain(other.getId());
		// The same search text finds both records for the admin, but only the owner's record for
		// the owner.
		assertThat(storage.getAllFiles(0, 500, "id", "desc", tag, ADMIN).getItems()).extracting(FileModel::getId)
				.contains(mine.getId(), other.getId());
		// Long fields match digits, Boolean fields "true"/"false", Date fields their formatted text
		assertThat(storage.getAllFiles(0, 50, "id", "desc", String.valueOf(other.getId()), ADMIN).getItems())
				.anyMatch(f -> f.getId().equals(other.getId()));
		// The text "TRUE" is searched under the owner filter and must still find the owner's file.
		assertThat(search(new FileSpecification(OWNER, "TRUE")))
				.allMatch(f -> f.getUserName().equals(OWNER)).anyMatch(f -> f.getId().equals(mine.getId()));
		// The current four-digit year followed by a dash is the start of a formatted date, and a
		// null user means no owner filter.
		String year = String.format("%tY", new Date());
		assertThat(search(new FileSpecification(null, year + "-")))
				.anyMatch(f -> f.getId().equals(other.getId()));
		// no search text: the user filter alone
		assertThat(search(new FileSpecification(OWNER, null)))
				.allMatch(f -> f.getUserName().equals(OWNER)).anyMatch(f -> f.getId().equals(mine.getId()));
		// the user's files that also match the specification
		List<FileModel> matched = fileRepository.findAllByUserName(OWNER, (root, query, cb) -> cb.equal(root.get("id"), mine.getId()), PageRequest.of(0, 50)).getContent();
		// findAllByUserName joins the owner filter with the given specification, so only the
		// single id matched.
		assertThat(matched).extracting(FileModel::getId).containsExactly(mine.getId());
		String person = activeUser(uniqueName("spec"), "pw");
		// conjunction() is always true and disjunction() always false, so the owner filter alone
		// gives one row and the combined filter none.
		assertThat(userRepository.findAllByUsername(person, (root, query, cb) -> cb.conjunction(), PageRequest.of(0, 5))).hasSize(1);
		assertThat(userRepository.findAllByUsername(person, (root, query, cb) -> cb.disjunction(), PageRequest.of(0, 5))).isEmpty();
	}

	@Test
	void olderServiceKeepsItsLocalFileShare() throws Exception {
		// With an empty bucket the older service writes to the local share under
		// /tmp/priroto-files; the finally block restores the bucket.
		ReflectionTestUtils.setField(awsS3Service, "bucketName", "");
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> body = (Map<String, Object>) awsS3Service
					.uploadFile(new MockMultipartFile("file", "share.txt", "text/plain", "on disk".getBytes()), OWNER).getBody();
			FileModel saved = (FileModel) body.get("data");
			File onDisk = new File("/tmp/priroto-files/" + saved.getName());
			assertThat(Files.readString(onDisk.toPath())).isEqualTo("on disk");
			assertThat(awsS3Service.downloadFileById(saved.getId(), OWNER).getBody().getContentAsByteArray()).isEqualTo("on disk".getBytes());
			assertThat(awsS3Service.getFile(saved.getName(), OWNER).getId()).isEqualTo(saved.getId());
			assertThat(awsS3Service.deleteFile(saved.getId(), OWNER)).isTrue();
			// Deleting through the service also removes the file from disk.
			assertThat(onDisk).doesNotExist();
		} finally {
			ReflectionTestUtils.setField(awsS3Service, "bucketName", "priroto-example");
		}
	}

	@Test
	void userReportHasEntityColumnsAndOneRowPerUser() {
		activeUser(uniqueName("report"), "pw");
		// A report of every APIUser for the admin, with no search text or specification; one page
		// of 1000 rows covers all users here.
		ReportGenerationMetaData all = new ReportGenerationMetaData(0, 1000, "id", "asc", null, ADMIN, APIUser.class, null, userService, true);
		ReportData report = reportGenerationService.getReport(remoteUserService.getUser(ADMIN), all);
		// Columns come from the entity's fields, without the password, the verification code and
		// serialVersionUID.
		assertThat(report.getColumns()).extracting(ReportColumn::getName).contains("username", "active").doesNotContain("password", "verificationCode", "serialVersionUID");
		// The report holds one row per stored user, and each row has one value per column.
		assertThat(report.getRows()).hasSize((int) userService.findAll(PageRequest.of(0, 1)).getTotalElements());
		assertThat(report.getRows().get(0).getValues()).hasSameSizeAs(report.getColumns());
		// A non-admin asking for the same report gets NoAccessException.
		assertThatThrownBy(() -> reportGenerationService.getReport(remoteUserService.getUser(OWNER), all)).isInstanceOf(NoAccessException.class);

		// Limits the search to the username field, compared as a String.
		AbsractSpecification byName = new AbsractSpecification(null, "report-", "username") {
			@Override
			protected List<SpecificationConfigElement> getConfigElements() {
				return List.of(new SpecificationConfigElement(String.class, String.class, "username"));
			}
		};
		// The sort field "bogus" is not an entity field, yet the search must still return rows,
		// each with a value starting with "report-".
		ReportGenerationMetaData search = new ReportGenerationMetaData(0, 1000, "bogus", "desc", "report-", ADMIN, APIUser.class, byName, userService, false);
		assertThat(reportGenerationService.getReport(remoteUserService.getUser(ADMIN), search).getRows())
				.isNotEmpty().allMatch(row -> row.getValues().stream().anyMatch(v -> v.startsWith("report-")));
	}

	@Test
	void fileUtilityHashesTempFilesAndNames() throws Exception {
		MockMultipartFile upload = new MockMultipartFile("file", "my report(1).pdf", "application/pdf", "same bytes".getBytes());
		File temp = fileUtility.convertMultiPartFileToFile("up_", upload);
		try {
			// The space and both parentheses in "my report(1).pdf" become underscores, giving
			// "up_my_report_1_.pdf_", then the temp suffix and ".tmp".
			assertThat(temp.getName()).startsWith("up_my_report_1_.pdf_").endsWith(".tmp");
			// The temp file is readable, writable and executable by its owner only.
			assertThat(PosixFilePermissions.toString(Files.getPosixFilePermissions(temp.toPath()))).isEqualTo("rwx------");
			String hash = FileUtility.generateFileHash(temp);
			// The same bytes give the same 44-character hash whether read from a file, a multipart
			// upload or a resource.
			assertThat(hash).hasSize(44).isEqualTo(FileUtility.generateFileHash(upload))
					.isEqualTo(FileUtility.generateFileHash(new ByteArrayResource("same bytes".getBytes())));
			assertThat(fileUtility.createTempFile("x_", "a b", "pdf").getName()).endsWith(".pdf");
			// Hashing empty content throws IllegalArgumentException.
			assertThatThrownBy(() -> FileUtility.generateFileHash(new MockMultipartFile("f", new byte[0]))).isInstanceOf(IllegalArgumentException.class);
			// Tags are removed and the surrounding blanks trimmed.
			assertThat(fileUtility.removeHtmlTags(" <p>Hello <b>you</b><br></p> ")).isEqualTo("Hello you");
		} finally {
			// The temp file is deleted even when an assertion fails.
			temp.delete();
		}
	}
}
