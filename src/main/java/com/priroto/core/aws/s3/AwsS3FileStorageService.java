/*
 * Stores uploaded files as objects in one S3 bucket and serves them back through short-lived
 * presigned URLs, filling in the upload, delete and download steps that AbstractFileStorageService
 * leaves abstract. Each storage step first checks that a bucket name is configured, then makes
 * sure the bucket exists and creates it on demand. Uploads pass through a local temp file that is
 * removed after the put. The object key is the id-prefixed name computed by the base class, and it
 * is read back from the model's name for delete and download. The injected AmazonS3 client does
 * uploads and deletes, while downloads are signed by a separate S3Presigner.
 */
package com.priroto.core.aws.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.priroto.core.file.AbstractFileStorageService;
import com.priroto.core.file.dto.FileModel;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

@Service("s3FileStorageService")
@CacheConfig(cacheNames="priroto-s3-file-cache")
public class AwsS3FileStorageService extends AbstractFileStorageService {
	
	/**
	 * Client built by AwsS3Config; it handles bucket checks, puts and deletes, but not presigning.
	 */
	@Autowired 
	private AmazonS3 amazonS3Client;
	
	final Logger log = LogManager.getLogger(AwsS3FileStorageService.class);
	private static final String CLASS_NAME = "AwsS3FileStorageService";
	
	@Override
	protected boolean transferFile2Location(FileModel fileUploadedModel, MultipartFile sourceFile, String fileName2Save, String userName){
    		
		if (!isAWSS3Configured()) {
			return false;
		}
		
		try {
			
			// The location fields are set on the model before the upload is tried, so the base
			// class saves them even when the upload then fails.
			fileUploadedModel.setLocation(getBucketName());
			fileUploadedModel.setLocationType(FileModel.LOCATION_TYPE_S3);
			/**
			 * Upload the file to local tmp folder and Amazon S3.
			 **/
			return uploadFileToS3(sourceFile, fileName2Save);
			
		} catch (IOException e){
			// Catches IOException, which here comes from writing the multipart content to the temp
			// file.
			log.error(CLASS_NAME + ".transferFile2Location() Exception. " + e.getMessage());
			auditService.logAudit(userName, CLASS_NAME, "", "transferFile2Location", "Failed to create/upload file. Bucket Name = " + bucketName +
						   " :: source file type = " + sourceFile.getContentType() + " :: Original Filename = " + sourceFile.getOriginalFilename());
			return false;
		}
	}

	/**
	 * Writes the multipart file to a local temp file, uploads it to the S3 bucket and deletes the temp file.
	 */	
	private boolean uploadFileToS3(MultipartFile multipartFile, String fileName2Save) throws IOException {
	
		if(!isAWSS3Configured()) {
			log.error(CLASS_NAME + ".uploadFile() File upload not possible, bucket name is not configured and/or aws is not accessable. bucket name = " + bucketName +
					   " :: fileName2Save = " + fileName2Save);
			auditService.logAudit("", "S3", "", "uploadFile", "File upload not possible, bucket name is not configured and/or aws is not accessable. bucket name = " + bucketName +
									":: fileName2Save = " + fileName2Save);
			return false;
		}
		
		// createBucket repeats the configured check and returns true when the bucket already
		// exists or was just created.
		boolean success = createBucket();
		if (success) {
			// The temp file's name ends with the original file name, but the object is stored
			// under fileName2Save.
			File tempFile = convertMultiPartFileToFile(multipartFile); 
			if (tempFile.exists()) {
				PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, fileName2Save, tempFile);
	        	try {
	        		amazonS3Client.putObject(putObjectRequest);
	        	} finally {
	        		// Runs even if the put throws, so the temp file is removed either way; after a
	        		// normal put, the method's result becomes the outcome of this delete.
	        		success = tempFile.delete();
	        	}
        	} else {
        		success = false;
        		log.error(CLASS_NAME + ".uploadFile() Temp file doesn't exists/not accessable?? bucket name = " + bucketName + " :: temp file = " + tempFile.getAbsolutePath());
        	}
		}
		
		if (success) {
        	log.warn(CLASS_NAME + ".uploadFile() File transfer successful and temp file deleted successfully. bucket name = " + bucketName);
        	return true;
        } else {
        	log.error(CLASS_NAME + ".uploadFile() File delete not possible, bucket doesn't exits/not possible to create/aws is not accessable. bucket name = " + bucketName);
			auditService.logAudit("", "S3", "", "uploadFile", "File delete not possible, bucket doesn't exits/not possible to create/aws is not accessable. bucket name = " + bucketName);
			return false;
        }
	}

	@Override
	protected boolean deleteFileFromLocation(FileModel file2Delete, String userName) {
		
		if(!isAWSS3Configured()) {
			log.error(CLASS_NAME + ".deleteFileFromLocation() File delete not possible, bucket name is not configured and/or aws is not accessable. bucket name = " + bucketName);
			auditService.logAudit("", "S3", "", "deleteFileFromLocation", "File delete not possible, bucket name is not configured and/or aws is not accessable. bucket name = " + bucketName);
			return false;
		}
		
		// A missing bucket is created first, and the delete below then reports success on the new,
		// empty bucket.
		boolean success = createBucket();
		if (success) {
			// The key is the model's stored name, which the base upload set to the id-prefixed
			// name; true is returned without checking that the object existed.
			amazonS3Client.deleteObject(bucketName, file2Delete.getName());
			return true;
		} else {
			log.error(CLASS_NAME + ".deleteFileFromLocation() File delete not possible, bucket doesn't exits/not possible to create/aws is not accessable. bucket name = " + bucketName);
			auditService.logAudit("", "S3", "", "deleteFileFromLocation", "File delete not possible, bucket doesn't exits/not possible to create/aws is not accessable. bucket name = " + bucketName);
			return false;
		}
	}
	
	@Override
	protected ResponseEntity<Resource> downloadFileFromServer(FileModel fileModel, HttpServletRequest request){
												
		if(!isAWSS3Configured()) {
			log.error(CLASS_NAME + ".downloadFileFromServer() File delete not possible, bucket name is not configured and/or aws is not accessable. bucket name = " + bucketName + " :: fileName = " + fileModel.getName());
			auditService.logAudit("", "S3", "", "downloadFileFromServer", "File delete not possible, bucket name is not configured and/or aws is not accessable. bucket name = " + bucketName + " :: fileName = " + fileModel.getName());
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
		}
		
		try {

			//
	        // Return the resource directly from S3 without storing to tmp dir.
			//
			log.debug(CLASS_NAME + ".downloadFileFromServer() -> Successfull in getting the details. " + fileModel.getOriginalName());						
			
			// A new presigner is built and closed on each request, with credentials from the
			// default provider chain; it uses neither the injected client nor the configured
			// endpoint.
			S3Presigner s3Presigner = S3Presigner.builder()
					.credentialsProvider(DefaultCredentialsProvider.create())
					.build();			
			
			String fileKey = fileModel.getName();					
			
			GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucketName).key(fileKey).build();
	        
			// Anyone holding the URL can fetch the object until the ten-minute signature expires.
			GetObjectPresignRequest getObjectPresignRequest =
					GetObjectPresignRequest.builder()
					.signatureDuration(Duration.ofMinutes(10))
					.getObjectRequest(getObjectRequest)
					.build();	
			
			PresignedGetObjectRequest presignedRequest = s3Presigner.presignGetObject(getObjectPresignRequest);
			URL url = presignedRequest.url();
			s3Presigner.close();
			
			// the query string carries the signature, so only the location is logged
			log.warn(CLASS_NAME + ".downloadFileFromServer() downloadUrl = " + url.getProtocol() + "://" + url.getHost() + url.getPath());
			
			UrlResource resource = null;
			try {			
				// UrlResource only wraps the URL; the object bytes are read from S3 when the
				// response body is written.
				resource = new UrlResource(url);
			} catch (Exception e) {
				log.error(CLASS_NAME + ".downloadFileFromServer() -> fileKey" + fileKey + " :: Exception Message = " + e.getMessage());
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
			}
			
			log.warn(CLASS_NAME + ".downloadFileFromServer() resource loaded!!");
			// The content type comes from the stored model type, and a value MediaType cannot
			// parse throws, ending in the 500 below. The attachment name is the last segment of
			// the URL path, which is the object key, e.g. 42report.pdf rather than report.pdf.
			return ResponseEntity.ok()
	        		.contentType(MediaType.valueOf(fileModel.getType()))
	        		.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
	        		.body(resource);
			
		} catch (Exception e) {
	    	log.error(CLASS_NAME + ".downloadFileFromServer() -> Exception..!. " + fileModel.getLocationTypeString() + " :: " + fileModel.getOriginalName() + " :: " + fileModel.getId());
	    	return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
	    }
	}
	
	private String getBucketName() {
		return bucketName;
	}
	
	/**
	 * True only for a non-null bucket name that is not all whitespace; for example, a name of
	 * spaces counts as unconfigured and is logged.
	 */
	private boolean isAWSS3Configured() {
		boolean configured = ((bucketName != null) && (bucketName.trim().length() != 0));
		if (!configured) {
			log.error(CLASS_NAME + ".isAWSS3Configured() --> Bucket name NOT configured and/or NOT an aws environment? bucket name = " + bucketName);
		}
		
		return configured;
	}

	/**
	 * Returns true if the bucket exists, else tries to create it; an error thrown by the client
	 * while checking or creating goes to the caller.
	 */
	private boolean createBucket() {
		
		if (!isAWSS3Configured()) {
			return false;
		}
		
		if (amazonS3Client.doesBucketExistV2(bucketName)) {
	        return true;
	    }
		
		Bucket bucket = amazonS3Client.createBucket(bucketName);
		return (bucket != null);
	}
	
	private File convertMultiPartFileToFile(MultipartFile file) throws IOException
	{
	    // The original file name becomes the temp file's suffix, so its extension is kept; a null
	    // name makes createTempFile use its default suffix.
	    File tempFile = File.createTempFile("S3-F-Transfer", file.getOriginalFilename());
	    try {
			file.transferTo(tempFile);
		} catch (Exception e) {
			log.error(CLASS_NAME + ".convertMultiPartFileToFile() Exception in converting multipart file to file = " + file.getOriginalFilename());
			tempFile.delete();
			throw new IOException(e);
		}
	    
	    return tempFile;
	}
}
