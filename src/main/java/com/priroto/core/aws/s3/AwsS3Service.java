/*
 * Stores uploaded files either in an S3 bucket or in a local folder and keeps one database row per
 * file through FileRepository. The store is picked by whether a bucket name is configured: a
 * non-blank name selects S3, otherwise fileLocation is used. An upload saves a row first to get
 * its generated id, moves the bytes under a name built from that id, then saves the row again with
 * status, name and location. Reads, downloads and deletes look the row up and apply the
 * owner-or-admin check before touching the stored copy, and most steps write an audit entry.
 */
package com.priroto.core.aws.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.priroto.core.audit.AuditService;
import com.priroto.core.file.AbstractFileStorageService;
import com.priroto.core.file.FileRepository;
import com.priroto.core.file.FileSpecification;
import com.priroto.core.file.dto.FileModel;
import com.priroto.core.file.response.FileListDto;
import com.priroto.core.user.dto.IUserDto;
import com.priroto.core.user.remote.RemoteUserService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.core.io.InputStreamResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring bean named awsS3Service; the configured bucket name and file folder decide at runtime
 * which storage branch uploads and deletes take.
 */
@CacheConfig(cacheNames = {"priroto-s3-file-cache"})
@Service("awsS3Service")
public class AwsS3Service implements IFileStorageService {
	
	@Autowired
	private AmazonS3 amazonS3Client;
	
	@Autowired(required = true)
    private AuditService auditService;
	
	final Logger log = LogManager.getLogger(AwsS3Service.class);
	private static final String CLASS_NAME = "AwsS3Service";
	
	// A blank or missing value switches uploads and deletes to the local folder; see
	// isAWSS3Configured.
	@Value("${priroto.file.aws.s3.bucketname}")
    private String bucketName;
	
	// Used as a plain string prefix for paths, so a value like /data/files/ with stored name
	// 42a.txt yields /data/files/42a.txt; without a trailing separator the name is joined onto the
	// last folder name.
	@Value("${priroto.file.location}")
	private String fileLocation;
	
	@Autowired(required = true)
    FileRepository fileRepository;
	
	@Autowired(required = true)
    private RemoteUserService userService;
	
	// Returns every row with no owner filter or paging; only the call itself is audited.
	@Override
	public Iterable<FileModel> getFiles(String userName) {
		auditService.logAudit(userName, "FileService", "", "getFiles", "Called.");
		return fileRepository.findAll();
	}

    @Override
	public FileListDto getAllFiles(Integer pageNo,
			 Integer pageSize,
			 String sortBy, String order,
			 String searchString, 
			 String userName)
	{
		auditService.logAudit(userName, "FileService", "", "getAllFiles",
				"pageNo = " + pageNo + " :: pageSize = " + pageSize + " :: sortBy = " + sortBy + " :: order = " + order +
				" :: searchString = " + searchString + " :; userName = " + userName);
	    
		log.debug(String.format("AwsS3Service.getAllFiles() Fetching List of files on Pagination :: pageNo =%d" +
	    		"  :: pageSize = %d :: sortBy = '%s' :: order = '%s' :: searchString = %s :: userName = %s",
				pageNo, pageSize, sortBy, order, searchString, userName));
		
		// The user record decides scope: admins see all rows, others only rows stored under their
		// own username.
		IUserDto userDto = userService.getUser(userName);
	    
	    PageRequest request;
	    // Any order value other than asc, in any letter case, sorts descending; sortBy names the
	    // entity property to sort on.
	    if (order.equalsIgnoreCase("asc")) {
	        request = PageRequest.of(pageNo, pageSize, Sort.by(sortBy).ascending());
	    } else {
	        request = PageRequest.of(pageNo, pageSize, Sort.by(sortBy).descending());
	    }

	    Page<FileModel> pagedResult = null;

	    // An empty string counts as no search, so "" and null both take the unfiltered branch.
	    boolean searchActive = (searchString != null && !searchString.isEmpty());
  
  
	    if (searchActive) {
	        FileSpecification spec = null;
	        
	        // Admins pass null where non-admins pass their own username, so the owner part of the
	        // search differs by role.
	        if (userDto.isAdmin())
	        	spec = new FileSpecification(null, searchString);
	        else
	        	spec = new FileSpecification(userDto.getUsername(), searchString);
	        
	        pagedResult = fileRepository.findAll(spec.getSpec(), request);
	    }
	    else {
	    	
	    	if (userDto.isAdmin())
	    		pagedResult = fileRepository.findAll(request);
	    	else
	    		pagedResult = fileRepository.findByUserName(userDto.getUsername(), request);
	    }
	    
	    FileListDto fileList = new FileListDto();
	    // An empty page leaves the DTO with no items and its default total of zero.
	    if (pagedResult.hasContent()) {
	        fileList.copy(pagedResult.getContent(), pagedResult.getTotalElements());
	    } 
	    
	    return fileList;
	}
    
    
    
    // Responds 200 with status success and a copy of the saved row, or 406 with status fail and
    // the collected messages. A failed transfer still keeps the row, saved with upload status
    // false and a failure marker as its name.
    @Override
    public ResponseEntity<Object> uploadFile(MultipartFile file2upload, String userName) {
    	
    	String fileName = file2upload.getOriginalFilename();
    	
    	log.debug("FileService.uploadFile() file name = " + fileName + " :: type = " + file2upload.getContentType() + " :: target file location = " + fileLocation);
        auditService.logAudit(userName, "FileService", "", "uploadFile", "file name = " + fileName + " :: type = " + file2upload.getContentType());
        
        boolean success = false, exception = false;
        // Stays -1 only if the first save fails, and that path returns before the id is used.
        Long id = -1L;
        
        StringBuffer successResponse = new StringBuffer();
        
        try {
        	
        	// The row is saved before the transfer, with upload status false, because its
        	// generated id is needed to name the stored object.
        	FileModel file2uploadModel = new FileModel(fileName, file2upload.getContentType(), "TBD", userName, success,
        			file2upload.getOriginalFilename(),  file2upload.getSize());
        	
        	fileRepository.save(file2uploadModel);
        	id = file2uploadModel.getId();
        	
        } 
        catch (Exception e) {
        	
        	exception = true;
        	log.error("FileService.uploadFile() Exception. " + e.getMessage());
        	successResponse.append("Failed to create a model/DB entry. Filename = " + fileName);

			auditService.logAudit(userName, "FileService", "", "uploadFile", successResponse.toString());
			return uploadFileFailed(successResponse, exception, success);
        }
        
        // Example: id 42 and original name C:\docs\a.txt give the stored name 42a.txt; the id
        // prefix keeps equal original names apart.
        String fileName2Save = getFileName2Save(file2upload.getOriginalFilename(), id);
    	// Re-reads the row just saved so the transfer step can set its location fields on it.
    	FileModel fileUploadedModel = getFileById(id, userName);
    	
    	// transferFile2Location also sets location and location type on the model, which reach the
    	// database only through the save below.
    	success = transferFile2Location(fileUploadedModel, file2upload, fileName2Save, userName);
    	if (success == false) {
    		successResponse.append("File transfer failed. Filename = " + fileName + " : new location transfer failed to " + fileLocation);
    		log.error("FileService.uploadFile() File upload status : " + successResponse.toString() + " :: exception = " + exception + " :: success = " + success);
    	}
    	
    	try {
    		
    		fileUploadedModel.setUploadStatus(success);
    		if (success) {
    			fileUploadedModel.setName(fileName2Save);
    		}
    		else {
    			fileUploadedModel.setName("File upload failed!!");
    		}
    		
    		fileRepository.save(fileUploadedModel);
    		
    	} 
	    catch (Exception e) {
	    	
	    	exception = true;
	    	log.error("FileService.uploadFile() Exception. " + e.getMessage());
	    	successResponse.append("Failed to update the model/DB entry. Filename = " + fileName + " :: id = " + id);

			auditService.logAudit(userName, "FileService", "", "uploadFile", successResponse.toString());
			return uploadFileFailed(successResponse, exception, success);
	    }
    	
    	// Both catch blocks return, so at this point success alone decides between the success
    	// reply and the failure reply.
    	if ((exception == false) && (success == true))
    	{
    		successResponse.append("File transfer successful. New location = " + fileLocation);
        	// The response carries a copy of the row rather than the entity itself.
        	FileModel fileResponse = new FileModel();
        	fileResponse.copy(fileUploadedModel);
    		
    		auditService.logAudit(userName, "FileService", "", "uploadFile", successResponse.toString());
    		log.debug("FileService.uploadFile() File upload status : " + successResponse.toString());
    		
        	Map<String, Object> response = new HashMap<>();
    		response.put("status", "success");
    		response.put("data", fileResponse);
    		
    		return new ResponseEntity(response, HttpStatus.OK);
    	}

    	return uploadFileFailed(successResponse, exception, success);
    }
    
    
	// Shared failure reply: status fail, the accumulated messages as data, and HTTP 406 Not
	// Acceptable.
	private ResponseEntity<Object> uploadFileFailed(StringBuffer successResponse, boolean exception, boolean success)
	{
		Map<String, Object> response = new HashMap<>();
		response.put("status", "fail");
		response.put("data", successResponse);
		log.error("FileService.uploadFile() File upload status : " + successResponse.toString() + " :: exception = " + exception + " :: success = " + success);
		
		return new ResponseEntity(response, HttpStatus.NOT_ACCEPTABLE);
	}
    
    private String getFileName2Save(String originalFileName, Long fileId) {
    	return fileId + baseFileName(originalFileName);
    }
    
    // Strips any directory part sent by the client, splitting on either / or \; with no separator
    // lastIndexOf gives -1 and the whole name is kept, e.g. a.txt stays a.txt.
    private String baseFileName(String originalFileName) {
    	if (originalFileName == null) {
    		return null;
    	}
    	int separatorIndex = Math.max(originalFileName.lastIndexOf('/'), originalFileName.lastIndexOf('\\'));
    	return originalFileName.substring(separatorIndex + 1);
    }
    
    
	// Returns true only when the bytes reach the chosen store; IOExceptions are logged, audited
	// and turned into false.
	private boolean transferFile2Location(FileModel fileUploadedModel, MultipartFile sourceFile, String fileName2Save, String userName) {
        
        File destinationFolder = null;
        
        try {
        	
        	if (isAWSS3Configured())
        	{
        		// Location fields are set before the transfer is tried, so they are recorded even
        		// when the transfer fails.
        		fileUploadedModel.setLocation(getBucketName());
        		fileUploadedModel.setLocationType(FileModel.LOCATION_TYPE_S3);
        		
        		return uploadFileToS3(sourceFile, fileName2Save);
        	}
        	else
        	{
        		fileUploadedModel.setLocation(fileLocation);
        		fileUploadedModel.setLocationType(FileModel.LOCATION_TYPE_FILE_SHARE);
        		
        		destinationFolder = new File(fileLocation);
	            boolean avilable = folderExistsOrCreate(destinationFolder);
	            if (avilable)
	            {
	            	File destinationFile = new File(fileLocation + fileName2Save);
	                // MultipartFile.transferTo writes the upload straight to the destination path.
	                sourceFile.transferTo(destinationFile);
	                
	        		auditService.logAudit(userName, "FileService", "", "transferFile2Location",
	        				"File successfully transferred. New location = " + destinationFile.getPath());
	        		log.debug("FileService.transferFile2Location() File successfully transferred. New location = " + destinationFile.getPath());
	        			                
	                return true;
	            }
	            else
	            {
	        		log.error("FileService.transferFile2Location() Upload Path not valid/having issue, i.e. : " + destinationFolder.getPath());
	            }
        	}
        }
        catch (IOException e) {
        	
        	log.error("FileService.transferFile2Location() Exception. " + e.getMessage());
        	auditService.logAudit(userName, "FileService", "", "transferFile2Location", 
        			"Failed to create/upload file. Destination file name = " + destinationFolder + " :: source file type = " + sourceFile.getContentType()
        			+ " :: Original Filename = " + sourceFile.getOriginalFilename());
        }
        
        return false;
    }
	
	
	// An existing path that is a regular file counts as unavailable; a missing one is created with
	// all parent folders, and mkdirs returns false if that fails.
	private boolean folderExistsOrCreate(File destinationFolder) {
        if(destinationFolder.exists()){
            return destinationFolder.isDirectory();
        }else {
            try {
                return destinationFolder.mkdirs();
            } catch (Exception e){
                return false;
            }
        }
    }

    
	// Removes the stored copy first and the row only after that succeeded, so a failed store
	// delete leaves the row in place. A missing or not-permitted id makes getFileById return null,
	// the call on it throws, and every exception is rethrown wrapped with the id.
	@Override
    public boolean deleteFile(Long id, String userName) {
		try
		{
			FileModel file2Delete = getFileById(id, userName);
			
			boolean deleted = deleteFileFromLocation(file2Delete, userName);
			if (deleted) {
				fileRepository.deleteById(id);
			}
			return deleted;
		}
        catch (Exception e) {
            throw new RuntimeException("Error while deleting file # " + id, e);
        }
	}
    
	// Picks the store from the current configuration, not from the row's location type; on the
	// file share a missing file returns false, so the row is kept.
	private boolean deleteFileFromLocation(FileModel file2Delete, String userName)
	{
    	if (isAWSS3Configured())
    	{
    		return deleteFile(file2Delete.getName());
    	}
    	else
    	{
	    	File file = new File(fileLocation + file2Delete.getName());
	    	if (file.exists())
	    	{
	    		boolean deleted = file.delete();
	            auditService.logAudit(userName, "FileService", "", "deleteFileFromLocation", 
				         		"file2delete from location = " + file2Delete.getName() + " :: id = " + file2Delete.getId() + " :: deleted = " + deleted);
	            if (deleted)
		            log.debug("AwsS3Service.deleteFileFromLocation() :: file2delete from location = " + file2Delete.getName() + " :: id = " + file2Delete.getId() + " :: deleted = " + deleted);
	            else
		            log.error("AwsS3Service.deleteFileFromLocation() :: file2delete from location = " + file2Delete.getName() + " :: id = " + file2Delete.getId() + " :: deleted = " + deleted);
	
	            return deleted;
	    	}
	    	else
	    	{
	    		auditService.logAudit(userName, "FileService", "", "deleteFileFromLocation", 
				         		"File doesn't exists!! file2delete from location = " + file2Delete.getName() + " :: id = " + file2Delete.getId());
	    		
	            log.error("AwsS3Service.deleteFileFromLocation() :: File doesn't exists!! file2delete from location = " + file2Delete.getName() + " :: id = " + file2Delete.getId());
	    	}
    	}

    	return false;
	}
    
	// All ids are parsed before any delete, so one bad entry such as 3,x or 3, 5 with a space
	// rejects the whole request with 422 and nothing is deleted. Each id is then deleted on its
	// own and sorted into a success or failure list; the reply is 200 with status success even
	// when every delete failed, and the message says which case applied.
	@Override
	public ResponseEntity<Object> deleteFiles(String idsString, String userName) {
		
        auditService.logAudit(userName, "FileService", "", "deleteFiles", "idString = " + idsString);
        log.debug("AwsS3Service.deleteFiles() Deleting list of files (Comma separated) : " + idsString);
    
        StringBuffer responseMessage = new StringBuffer();
        Long[] numbers = null;
        
        try {
        	// An empty input splits into one empty string, which fails parsing and also yields
        	// 422.
        	List<String> idsStringList = Arrays.asList(idsString.split(","));
        	numbers = new Long[idsStringList.size()];
        	
        	//converting to Long array
        	for (int i = 0; i < idsStringList.size(); i++) {
        		numbers[i] = Long.parseLong(idsStringList.get(i));
        	}
        }
        catch (Exception e) {
        	
        	responseMessage.append("Error: Failed to parse or convert list of file ids string delimeted by comma (,), " + 
        						"please fix and re-initiate the operation. List of File Ids String = " + idsString);
        	
        	log.error("AwsS3Service.deleteFiles() Deleting list of Files (Comma separated) : " + responseMessage);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(responseMessage.toString());
        }

        if (numbers != null && numbers.length >= 1) {
        	
            responseMessage.append("Overall, status:\n");
            responseMessage.append("Number of file's requested for deleation : " + numbers.length + ".\n");
            responseMessage.append("List of file requested for deleation are : " + idsString + ".\n");
            
            StringBuffer successMessage = new StringBuffer();
            StringBuffer failMessage = new StringBuffer();
            boolean success = false;
            
            for (int i = 0; i < numbers.length; i++) {
            	
            	Long fileId = numbers[i];
            	// Reset for each id so a failure is not masked by the previous id's success.
            	success = false;
            	
                try {
                	
                	// A duplicate id is tried twice; the second try finds no row, throws, and
                	// lands in the failure list.
                	success = deleteFile(fileId, userName);
                    
                } catch (Exception e) {
                	
                	auditService.logAudit(userName, "FileService", "", "deleteFiles", "Exception in deleting ther file with id : " + fileId);
                    log.error("AwsS3Service.deleteFiles() Exception in deleting ther file with id : " + fileId);
                }
                
                if (success) {
                	
                	// Comma-joins ids without a leading separator.
                	if (successMessage.isEmpty() == false)
            			successMessage.append(", ");
                	
                	successMessage.append(fileId);
                }
                else {
                	
                	if (failMessage.isEmpty() == false)
                		failMessage.append(", ");
                	
                	failMessage.append(fileId);
                }
            }
            
            // Example: ids 3,5,9 where only 5 fails take the partial branch, listing 3, 9 as
            // deleted and 5 as failed.
            if (successMessage.isEmpty()) {
            	
            	responseMessage.append("\nFailed to delete any file, NO luck!!");
            	responseMessage.append("\nFiles failed to delete are: ");
            	responseMessage.append(failMessage);
            }
            else if (failMessage.isEmpty()) {
            	
            	responseMessage.append("\nAll requested files are successfully deleted, they are: ");
            	responseMessage.append(successMessage);
            }
            else { //handling the case: partial execution
            	
            	responseMessage.append("\nPartial success in deletion of requested files!!\n");
            	responseMessage.append("\nSuccessfully deleted files are: ");
            	responseMessage.append(successMessage);
            	responseMessage.append("\nComing to the failed one's: ");
            	responseMessage.append(failMessage);
            }

            log.debug("AwsS3Service.deleteFiles() Deleting list of Files (Comma separated) : " + responseMessage);
            
            Map<String, Object> response = new HashMap<>();
    		response.put("status", "success");
    		response.put("data", responseMessage.toString());
    		
    		return new ResponseEntity(response, HttpStatus.OK);
        } else {
        	
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("List of files to delete are either empty or some issue with input, i.e. = " + idsString);
        }
    }

	// Returns null both when the row is absent and when the caller is neither owner nor admin; the
	// audit entry says not found in both cases.
	@Override
    public FileModel getFileById(Long id, String userName) {
		
		log.debug("AwsS3Service.getFileById() Fetching File Details of " + id);
		
        Optional<FileModel> fileDB = fileRepository.findById(id);

        if (fileDB.isPresent() == false || AbstractFileStorageService.isOwnerOrAdmin(fileDB.get(), userName, userService) == false) {
            auditService.logAudit(userName, "FileService", "", "getFileById", "File NOT found, id = " + id);
            return null;
        }

        return fileDB.get();
    }
	
	
    // Answers 404 alike for a missing row and for a caller who fails the owner-or-admin check.
    @Override
    public ResponseEntity<InputStreamResource> downloadFileById(Long id, String userName) {
    	
        auditService.logAudit(userName, "FileService", "", "downloadFileById", "id = " + id);
        
    	log.debug("AwsS3Service.downloadFileById() Fetching File Details of " + id);
    	
        Optional<FileModel> fileDB = fileRepository.findById(id);

        if (fileDB.isPresent() == false || AbstractFileStorageService.isOwnerOrAdmin(fileDB.get(), userName, userService) == false) {
            auditService.logAudit(userName, "FileService", "", "downloadFileById", "File NOT found, id = " + id);
            return ResponseEntity.notFound().build();
        }

        FileModel file = fileDB.get();
        return downloadFileFromServer(file);
    }

    // Reads from the store recorded in the row's location type, not from the current
    // configuration. Returns 500 on an S3 read error or when the S3 read yields no resource, 404
    // for a missing local file or an unknown location type, and otherwise 200 with the stored
    // content type and a Content-Disposition carrying the original file name.
    public ResponseEntity<InputStreamResource> downloadFileFromServer(FileModel fileModel) {
    	
    	InputStreamResource resource = null;
    	if ((fileModel.getLocationType()).compareTo(FileModel.LOCATION_TYPE_S3) == 0)
    	{
			try {
				// downloadFile returns null when no bucket is configured, which falls through to
				// the 500 reply below.
				resource = downloadFile(fileModel.getName());
			} catch (IOException e) {
				log.error("AwsS3Service.downloadFileFromServer() -> Exception..!. " + fileModel.getLocationTypeString() + " :: " 
	                  + fileModel.getOriginalName() + " :: " + fileModel.getId());
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();

			}
    	}
    	else if ((fileModel.getLocationType()).compareTo(FileModel.LOCATION_TYPE_FILE_SHARE) == 0)
    	{
    	    File file = new File(fileLocation + fileModel.getName());
    		log.debug("AwsS3Service.downloadFileFromServer() Fetching File Details of " + fileModel.getName());

    		try {
    			resource = new InputStreamResource(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				log.error("AwsS3Service.downloadFileFromServer() -> File not found!!. " + file.getPath());
				return ResponseEntity.notFound().build();
			}
    	    		
    	}
    	else {
    		log.error("AwsS3Service.downloadFileFromServer() -> Unhandled location type!!. location type = " + fileModel.getLocationType()
    				+ " :: location type string = " + fileModel.getLocationTypeString() + " :: location = " + fileModel.getLocation() + " :: original name = " + fileModel.getOriginalName()
    				+ " :: id= " + fileModel.getId());

    		return ResponseEntity.notFound().build();
    	}

    	if (resource != null) {
    		log.debug("AwsS3Service.downloadFileFromServer() -> Successfull in getting the details. " + fileModel.getOriginalName());

            HttpHeaders headers = new HttpHeaders();
            // MediaType.valueOf parses the stored type string such as image/png; an unparsable
            // value throws.
            headers.setContentType(MediaType.valueOf(fileModel.getType()));
            headers.setContentDispositionFormData("attachment", fileModel.getOriginalName());
            
        	log.debug("AwsS3Service.downloadFileFromServer() -> Successfull in getting the details. " + fileModel.getLocation() + " :: " + fileModel.getOriginalName());

            return ResponseEntity.ok().headers(headers).body(resource);
    	}

        log.error("AwsS3Service.downloadFileFromServer() -> Exception..!. " + fileModel.getOriginalName());
        
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
    
    
    // Looks the row up by stored name and returns a copy only if it exists, is valid and the
    // caller is owner or admin; otherwise null.
    @Override
	public FileModel getFile(String fileName, String userName) throws IOException {    	
    	
    	FileModel retrievedFile =  fileRepository.findByName(fileName);
    	
    	FileModel file = null;
    	if (retrievedFile != null && retrievedFile.isValid() && AbstractFileStorageService.isOwnerOrAdmin(retrievedFile, userName, userService))
    	{
    		file = new FileModel();
    		file.copy(retrievedFile);
    	}
    	
    	return file;
	}

	public String getBucketName() {
		return bucketName;
	}
    
    // Whitespace-only names count as unset, so a name of two spaces gives false.
    public boolean isAWSS3Configured() {
    	return ((bucketName != null) && (bucketName.trim().length() != 0));
    }
    
    
    /**
     * Creates the bucket if not already created.
     */
    private boolean createBucket() {
    	
    	// Returns false without contacting S3 when no bucket name is set.
    	if (isAWSS3Configured() == false)
    		return false;
    	
    	// doesBucketExistV2 asks S3 directly; a missing bucket is created under the configured
    	// name and a non-null result counts as success.
    	if (amazonS3Client.doesBucketExistV2(bucketName)) {
    		return true;
    	}
        else { 	
        	return (amazonS3Client.createBucket(bucketName) != null);
        }
    }

    // Returns null after logging and auditing when no bucket is configured; otherwise wraps the S3
    // object's content stream for the response body.
    public InputStreamResource downloadFile(String fileName) throws IOException {
    	
    	if (isAWSS3Configured() == false) {
    		
	        log.error("AwsS3Service.downloadFile() File delete not possible, bucket name is not configured and/or aws is not accessable. bucket name = "
	         		+ bucketName + " :: fileName = " + fileName);
	         
	         auditService.logAudit("", "S3", "", "downloadFile", 
	         		"File delete not possible, bucket name is not configured and/or aws is not accessable. bucket name = " 
	        		+ bucketName + " :: fileName = " + fileName);
	         
	         return null;
    	}
    	
        S3Object s3Object = amazonS3Client.getObject(bucketName, fileName);
        // requireNonNull turns a missing content stream into a NullPointerException instead of an
        // empty resource.
        return new InputStreamResource(Objects.requireNonNull(s3Object.getObjectContent()), "File");
    }
    
    /**
     * Deletes a file from Amazon S3.
     */
    public boolean deleteFile(String fileName) {
    	
    	// Returns false without contacting S3 when no bucket name is set.
    	if (isAWSS3Configured() == false) {
    		
	         log.error("AwsS3Service.deleteFile() File delete not possible, bucket name is not configured and/or aws is not accessable. bucket name = "
	         		+ bucketName);
	         
	         auditService.logAudit("", "S3", "", "deleteFile", 
	         		"File delete not possible, bucket name is not configured and/or aws is not accessable. bucket name = " 
	        		+ bucketName);
	         
	         return false;
		}
    	
    	// Makes sure the bucket exists, creating it if needed, before deleting; true is returned
    	// once deleteObject returns.
    	boolean success = createBucket();
    	if (success)
    	{
    		amazonS3Client.deleteObject(bucketName, fileName);
    		return true;
    	}
    	else
    	{
	         log.error("AwsS3Service.deleteFile() File delete not possible, bucket doesn't exits/not possible to create/aws is not accessable. bucket name = "
	         		+ bucketName);
	         
	         auditService.logAudit("", "S3", "", "deleteFile", 
	         		"File delete not possible, bucket doesn't exits/not possible to create/aws is not accessable. bucket name = " 
	        		+ bucketName);
	         
	         return false;
    	}
    }

    // Copies the upload to a temp file, puts it into the bucket under fileName2Save, then removes
    // the temp file.
    private boolean uploadFileToS3(MultipartFile multipartFile, String fileName2Save) throws IOException {
    	
    	if (isAWSS3Configured() == false) {
    		
	         log.error("AwsS3Service.uploadFile() File upload not possible, bucket name is not configured and/or aws is not accessable. bucket name = "
	         		+ bucketName + " :: fileName2Save = " + fileName2Save);
	         
	         auditService.logAudit("", "S3", "", "uploadFile", 
	         		"File upload not possible, bucket name is not configured and/or aws is not accessable. bucket name = " 
	        		+ bucketName + ":: fileName2Save = " + fileName2Save);
	         
	         return false;
		}
    	
    	boolean success = createBucket();
    	if (success)
    	{
	        File tempFile = convertMultiPartFileToFile(multipartFile);
	        if (tempFile.exists()) {
	        	
		        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, fileName2Save, tempFile);
		        try {
		        	amazonS3Client.putObject(putObjectRequest);
		        } finally {
		        	// The finally block removes the temp file even when putObject throws; success
		        	// then reflects that removal, so a completed put is reported as false if the
		        	// temp file cannot be deleted.
		        	success = tempFile.delete();
		        }
	        }
	        else {
	        	
	        	success = false;
		    	log.error("AwsS3Service.uploadFile() Temp file doesn't exists/not accessable?? bucket name = " + bucketName + " :: temp file = " + tempFile.getAbsolutePath());
	        }   	
    	}
    	
        if (success) {
        	log.warn("AwsS3Service.uploadFile() File transfer successful and temp file deleted successfully. bucket name = " + bucketName);
        	return true;
        }
        else
    	{
	        log.error("AwsS3Service.uploadFile() File delete not possible, bucket doesn't exits/not possible to create/aws is not accessable. bucket name = "
	         		+ bucketName);
	         
	         auditService.logAudit("", "S3", "", "uploadFile", 
	         		"File delete not possible, bucket doesn't exits/not possible to create/aws is not accessable. bucket name = " 
	        		+ bucketName);
	         
	         return false;
    	}
    }
    
    // createTempFile uses the original name as suffix, so a.txt gives S3-F-Transfer, random
    // digits, then a.txt in the system temp folder; on any transfer error the temp file is removed
    // and the error rethrown as IOException.
    private File convertMultiPartFileToFile(MultipartFile file) throws IOException {
    	
        File tempFile = File.createTempFile("S3-F-Transfer", file.getOriginalFilename());

        try {
            file.transferTo(tempFile);
        }
        catch (Exception e) {
        	
        	log.error("AwsS3Service.convertMultiPartFileToFile() Exception in converting multipart file to file = " + file.getOriginalFilename());
        	tempFile.delete();
        	throw new IOException(e);
        }
        
        return tempFile;
    }
}
