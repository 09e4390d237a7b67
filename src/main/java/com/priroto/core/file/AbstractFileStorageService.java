/*
 * Handles the storage-independent side of files: metadata records in FileRepository, per-user
 * access checks, paging and search, and the bookkeeping around upload, delete and download, while
 * subclasses supply the three location-specific steps. An upload first saves a record to get an
 * id, builds the stored name from that id, asks the subclass to transfer the bytes, then saves the
 * record again with the outcome. A delete removes the stored bytes through the subclass before it
 * removes the record. Single-file lookups check isOwnerOrAdmin, and most public entry points write
 * an audit entry through AuditService.
 */
package com.priroto.core.file;

import com.priroto.core.audit.AuditService;
import com.priroto.core.file.dto.FileModel;
import com.priroto.core.file.response.FileListDto;
import com.priroto.core.user.dto.IUserDto;
import com.priroto.core.user.remote.RemoteUserService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public abstract class AbstractFileStorageService {
	
	@Autowired (required = true)
	protected AuditService auditService;
	
	final Logger log = LogManager.getLogger(AbstractFileStorageService.class);
	/**
	 * Source name used in the audit entries and log prefixes of the base-class methods.
	 */
	private static final String CLASS_NAME = "IFileStorageService";
	
	/**
	 * Subclasses use this too; the S3 service stores objects in this bucket and treats a blank
	 * value as unconfigured.
	 */
	@Value("${priroto.file.aws.s3.bucketname}")
	protected String bucketName;
	
	/**
	 * In this class it only appears in log and response messages.
	 */
	@Value("${priroto.file.location}")
	protected String fileLocation;
	
	@Autowired (required = true)
	protected FileRepository fileRepository;
	
	@Autowired (required = true)
	protected RemoteUserService userService;
	
	/**
	 * Returns every file record of every user; no owner check is applied here.
	 */
	public final Iterable<FileModel> getFiles(String userName){
		auditService.logAudit(userName, CLASS_NAME, "", "getFiles", "Called.");
		return fileRepository.findAll();
	}
	
	public final FileListDto getAllFiles(Integer pageNo, Integer pageSize, String sortBy, String order, String searchString, String userName){
		
		auditService.logAudit(userName, CLASS_NAME, "", "getAllFiles", "pageNo = " + pageNo + " :: " + "pageSize = " + pageSize + " :: " + "sortBy = " + sortBy +
								" :: " + "order = " + order + " :: " + "searchString = " + searchString + " :; " + "userName = " + userName);
		
		log.debug(String.format("%s.getAllFiles() Fetching List of files on Pagination :: pageNo =%d " +
							" :: pageSize = %d :: sortBy = '%s' :: order = '%s'" +
							" :: searchString = %s :: userName = %s" ,CLASS_NAME, pageNo, pageSize, sortBy, order, searchString, userName));
		
		// The caller's admin flag decides whether the listing is limited to their own files.
		IUserDto userDto = userService.getUser(userName);
		
		PageRequest request = null; //either ASCENDING or DESCENDING
		// Any order other than asc, matched case-insensitively, sorts descending, e.g. desc, DESC
		// or an empty string.
		if (order.equalsIgnoreCase("asc")) {
			request = PageRequest.of(pageNo, pageSize, Sort.by(sortBy).ascending());
		} else {
			request = PageRequest.of(pageNo, pageSize, Sort.by(sortBy).descending());
		}
		
		Page<FileModel> pagedResult = null;
		// An empty search string lists the same as no search at all.
		boolean searchActive = ((searchString != null) && (!searchString.isEmpty()));
		
		if (searchActive) {
			FileSpecification spec = null;			
			
			if (userDto.isAdmin()) {
				// Admins search without a user name and others with their own, matching the owner
				// rule of the unsearched branch below.
				spec = new FileSpecification (null, searchString);
			} else {
				spec = new FileSpecification (userDto.getUsername(), searchString);
			}
			pagedResult = fileRepository.findAll(spec.getSpec(), request);
		} else {
			if (userDto.isAdmin()) {
				pagedResult = fileRepository.findAll(request);
			} else {
				pagedResult = fileRepository.findByUserName(userDto.getUsername(), request);
			}
		}
		
		FileListDto fileList = new FileListDto();      
            // An empty page leaves the DTO as freshly constructed, so no total count is copied.
            if (pagedResult.hasContent()) {
        		fileList.copy(pagedResult.getContent(), pagedResult.getTotalElements());      
            }		
            
            return fileList;
	}

	public final ResponseEntity<Object> uploadFile(MultipartFile file2upload, String userName) {
	
		String fileName = file2upload.getOriginalFilename();
		log.debug(CLASS_NAME + ".uploadFile() file name = " + fileName + " :: type = " + file2upload.getContentType() + " :: target file location = " + fileLocation);
		auditService.logAudit(userName, CLASS_NAME, "", "uploadFile", "file name = " + fileName + " :: type = " + file2upload.getContentType());
		
		boolean success = false;
		boolean exception = false;
		FileModel file2uploadModel;	
		Long id = -1L;
		StringBuffer successResponse = new StringBuffer();
		
		try {
			//file name is only its original name, but not with its id.
			file2uploadModel = new FileModel(fileName, file2upload.getContentType(), "TBD", userName, success, file2upload.getOriginalFilename(), file2upload.getSize());
			fileRepository.save(file2uploadModel);
			
			id = file2uploadModel.getId();
		} catch (Exception e){
			exception = true;
			log.error(CLASS_NAME + ".uploadFile() Exception. " + e.getMessage());
			successResponse.append("Failed to create a model/DB entry. Filename = " + fileName);
			auditService.logAudit(userName, CLASS_NAME, "", "uploadFile", successResponse.toString());
			return uploadFileFailed (successResponse, exception, success);
		}
		
		// For example, id 42 and report.pdf give 42report.pdf, the name under which the subclass
		// stores the bytes.
		String fileName2Save = getFileName2Save(file2upload.getOriginalFilename(), id);
		// Reloads the saved record through the owner check; the uploader owns it, so the lookup
		// returns it.
		FileModel fileUploadedModel = getFileById(id, userName);
		success = this.transferFile2Location(fileUploadedModel, file2upload, fileName2Save, userName);
		
		if (!success) {
			successResponse.append("File transfer failed. Filename = " + fileName + " : new location transfer failed to " + fileLocation);
			log.error(CLASS_NAME + ".uploadFile() File upload status : " + successResponse.toString() + " :: exception = " + exception + " :: success = " + success);
		}
		
		//Set the actual name of the file which is saved to the AWS or FS
		try {
			// The record is kept even when the transfer failed, with status false and a
			// placeholder in place of the stored name.
			fileUploadedModel.setUploadStatus(success);
			if (success) {
				fileUploadedModel.setName(fileName2Save);
			} else {
				fileUploadedModel.setName("File upload failed!!");
			}
			fileRepository.save(fileUploadedModel);
		} catch (Exception e){
			exception = true;
			log.error(CLASS_NAME + ".uploadFile() Exception. " + e.getMessage());
			successResponse.append("Failed to update the model/DB entry. Filename = " + fileName + " :: id = " + id);
			auditService.logAudit(userName, CLASS_NAME, "", "uploadFile", successResponse.toString());
			return uploadFileFailed (successResponse, exception, success);
		}
		
		if (!exception && success) {
			successResponse.append("File transfer successful. New location = " + fileLocation);
						
			// The response carries a separate FileModel filled by copy, not the entity that was
			// just saved.
			FileModel fileResponse = new FileModel(); 
			fileResponse.copy(fileUploadedModel);
			
			auditService.logAudit(userName, CLASS_NAME, "", "uploadFile", successResponse.toString());
			log.debug(CLASS_NAME + ".uploadFile() File upload status : " + successResponse.toString());
			
			Map<String,Object> response = new HashMap<>();
	        response.put("status", "success");
	        response.put("data", fileResponse);
	        
	        return new ResponseEntity<>(response,HttpStatus.OK);
		} else {			
			return uploadFileFailed (successResponse, exception, success);
		}			
	}

	public final ResponseEntity<Object> deleteFiles(String idsString, String userName) {
		
		Long[] numbers = null;
		auditService.logAudit(userName, CLASS_NAME, "", "deleteFiles", "idString = " + idsString);
		log.debug(CLASS_NAME + ".deleteFiles() Deleting list of files (Comma separated) : " + idsString);
		
		StringBuffer responseMessage = new StringBuffer();
		
		try {
			// Ids are split on commas without trimming, so "1, 2" fails to parse and returns 422;
			// null input fails the same way.
			List<String> idsStringList = Arrays.asList(idsString.split(","));
			numbers = new Long[idsStringList.size()];
			for (int i = 0; i<idsStringList.size(); i++) { 
			   numbers[i] = Long.parseLong(idsStringList.get(i));
			}
		} catch (Exception e) {
			responseMessage.append("Error: Failed to parse or convert list of file ids string delimeted by comma (,), please fix and re-initiate the operation. List of File Ids String = " + idsString);
			log.error(CLASS_NAME + ".deleteFiles() Deleting list of Files (Comma separated) : " + responseMessage);
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(responseMessage.toString());
		}
		
		// Reached for input such as ",", which split turns into an empty array.
		if ((numbers == null) || (numbers.length < 1))
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("List of files to delete are either empty or some issue with input, i.e. = " + idsString);
		
		responseMessage.append("Overall, status:\n");
		responseMessage.append("Number of file's requested for deleation : " + numbers.length + ".\n");
		responseMessage.append("List of file requested for deleation are : " + idsString + ".\n");
		StringBuffer successMessage = new StringBuffer();
		StringBuffer failMessage = new StringBuffer();
		
		for (int i = 0; i<numbers.length; i++) {
			Long fileId = numbers[i];
			boolean success = false;
			try {
				// Each id is deleted on its own; a thrown error is audited and counted as a
				// failure, so the rest of the list still runs.
				success = deleteFile(fileId, userName);
			} catch (Exception e) {
				//just do audit log and move forward to the next file.
				auditService.logAudit(userName, CLASS_NAME, "", "deleteFiles", "Exception in deleting ther file with id : " + fileId);
				log.error(CLASS_NAME + ".deleteFiles() Exception in deleting ther file with id : " + fileId);
			}
			if (success) {
				// Builds comma-separated id lists; for example, ids 1,2,3 with 2 failing give "1,
				// 3" and "2".
				if (!successMessage.isEmpty()) {
					successMessage.append(", ");
				}
				successMessage.append(fileId);
			} else {
				if (!failMessage.isEmpty()) {
					failMessage.append(", ");
				}
				failMessage.append(fileId);
			}
		}
		
		if (successMessage.isEmpty()) {
			responseMessage.append("\nFailed to delete any file, NO luck!!");
			responseMessage.append("\nFiles failed to delete are: ");
			responseMessage.append(failMessage);
		} else {
			if (failMessage.isEmpty()) {
				responseMessage.append("\nAll requested files are successfully deleted, they are: ");
				responseMessage.append(successMessage);
			} else {
				responseMessage.append("\nPartial success in deletion of requested files!!\n");
				responseMessage.append("\nSuccessfully deleted files are: ");
				responseMessage.append(successMessage);
				responseMessage.append("\nComing to the failed one's: ");
				responseMessage.append(failMessage);
			}
		}
        
		log.debug(CLASS_NAME + ".deleteFiles() Deleting list of Files (Comma separated) : " + responseMessage);
        // The status is success and the HTTP code 200 whatever the outcome; per-file results are
        // only in the message text.
        Map<String,Object> response = new HashMap<>();
        response.put("status", "success");
        response.put("data", responseMessage.toString());
        
        return new ResponseEntity<>(response,HttpStatus.OK);
	}
	
	/**
	 * Returns null both when the id is missing and when the caller is neither owner nor admin, so
	 * callers cannot tell the two apart.
	 */
	public final FileModel getFileById(Long id, String userName) {
		
		
		log.debug(CLASS_NAME + ".getFileById() Fetching File Details of " + id);
		Optional<FileModel> fileDB = fileRepository.findById(id);
			
		if (!fileDB.isPresent() || !isOwnerOrAdmin(fileDB.get(), userName, userService)) {
			auditService.logAudit(userName, CLASS_NAME, "", "getFileById", "File NOT found, id = " + id);
			return null;
		}
		
	    return fileDB.get();
	}
	
	public final ResponseEntity<Resource> downloadFileById(Long id, String userName, HttpServletRequest request) {
		
		auditService.logAudit(userName, CLASS_NAME, "", "downloadFileById", "id = " + id);
		
		
		log.debug(CLASS_NAME + ".downloadFileById() Fetching File Details of " + id);
		Optional<FileModel> fileDB = fileRepository.findById(id);
		if(!fileDB.isPresent() || !isOwnerOrAdmin(fileDB.get(), userName, userService)) {
			auditService.logAudit(userName, CLASS_NAME, "", "downloadFileById", "File NOT found, id = " + id);
			return ResponseEntity.notFound().build();
		}
		
	    FileModel file = fileDB.get();
	    // The subclass decides how the bytes are served; for S3 it is a presigned-URL resource.
	    return downloadFileFromServer (file, request);
	}

	public final FileModel getFile(String fileName, String userName) throws IOException {
		
		auditService.logAudit(userName, CLASS_NAME, "", "getFile", "fileName = " + fileName);
		
		log.debug(CLASS_NAME + ".getFile() Fetching File Details of " + fileName);
		FileModel retrievedFile = fileRepository.findByName(fileName);
		FileModel file = null;
		
		// Records that fail isValid count as not found and give null; a match is returned as a
		// copy.
		if (retrievedFile != null && retrievedFile.isValid() && isOwnerOrAdmin(retrievedFile, userName, userService)) {
			file = new FileModel();
			file.copy(retrievedFile);
		}
 		
		return file;
	}

	/**
	 * Same rule as the listing: a non-admin reaches only the files saved under their own name.
	 * AwsS3Service applies it too.
	 */
	public static boolean isOwnerOrAdmin(FileModel file, String userName, RemoteUserService userService) {
		// An owner match returns without a remote lookup; only non-owners trigger
		// userService.getUser.
		if (userName != null && userName.equals(file.getUserName())) {
			return true;
		}
		IUserDto userDto = userService.getUser(userName);
		// A user the service does not return counts as non-admin.
		return userDto != null && userDto.isAdmin();
	}

	protected abstract ResponseEntity<Resource> downloadFileFromServer(FileModel fileModel, HttpServletRequest request);
	
	protected abstract boolean transferFile2Location(FileModel fileUploadedModel, MultipartFile sourceFile, String fileName2Save, String userName);	
	protected abstract boolean deleteFileFromLocation(FileModel file2Delete, String userName);
	
	/**
	 * Shared failure reply for uploads: status fail with the accumulated message, sent as HTTP
	 * 406.
	 */
	protected final ResponseEntity<Object> uploadFileFailed(StringBuffer successResponse, boolean exception, boolean success) {
		Map<String,Object> response = new HashMap<>();
        response.put("status", "fail");
        response.put("data", successResponse);
        
        log.error(CLASS_NAME + ".uploadFile() File upload status : " + successResponse.toString() + " :: exception = " + exception + " :: success = " + success);
        return new ResponseEntity<>(response,HttpStatus.NOT_ACCEPTABLE);
	}
	
	/**
	 * @return the original file name prefixed with the file id
	 */
	protected final String getFileName2Save(String originalFileName, Long fileId) {
		// Plain concatenation with no separator, e.g. id 7 and a.txt give 7a.txt.
		return (fileId  + originalFileName);
	}
	
	protected final boolean folderExistsOrCreate(File destinationFolder) {
		// An existing path that is a plain file counts as failure; a missing path is created
		// together with any missing parents.
		if (destinationFolder.exists()) {
			return destinationFolder.isDirectory();
		} else {
			//Create the folder if mkdir returns true, else fails.
			try {
				return destinationFolder.mkdirs();
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	public final boolean deleteFile(Long id, String userName) {
        try {
        	// Storage is deleted before the record, so a failed storage delete leaves the record
        	// in place; any error is rethrown wrapped in RuntimeException, which deleteFiles
        	// counts as a failure.
        	FileModel file2Delete = getFileById(id, userName);
        	boolean deleted = deleteFileFromLocation (file2Delete, userName);
        	
        	if (!deleted) {
        		//Failed to delete file from its location, so its an early exit
        		return false;
        	}
        	
        	//Files is also deleted successfully.
        	//so, need to delete from DB    		
        	fileRepository.deleteById(id);
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Error while deleting file # " + id, e);
        }
	}
}
