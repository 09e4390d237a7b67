/*
 * Declares the file storage operations a service offers: listing, paged search, upload, single and
 * bulk delete, lookup and download, each called with the name of the user it acts for.
 */
package com.priroto.core.aws.s3;

import com.priroto.core.file.dto.FileModel;
import com.priroto.core.file.response.FileListDto;

import java.io.IOException;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface IFileStorageService {
    public Iterable<FileModel> getFiles(String userName);

    public FileListDto getAllFiles(Integer pageNumber, Integer pageSize, String sortBy, String sortOrder, String searchString, String userName);

    public ResponseEntity<Object> uploadFile(MultipartFile file, String userName);

    public boolean deleteFile(Long id, String userName);

    public ResponseEntity<Object> deleteFiles(String deleteFileIds, String userName);

    public FileModel getFileById(Long id, String userName);

    public ResponseEntity<InputStreamResource> downloadFileById(Long id, String userName);

    public FileModel getFile(String fileName, String userName) throws IOException;


}
