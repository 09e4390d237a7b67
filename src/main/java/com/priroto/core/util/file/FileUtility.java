/*
 * Hashes file content and manages temporary files for uploads. The three static generateFileHash
 * overloads open a stream from a File, a Spring Resource or a MultipartFile and share hashStream,
 * which returns a Base64 SHA-256 digest; each overload wraps a failure in RuntimeException.
 * convertMultiPartFileToFile copies an upload into a temp file from createTempFile, which cleans
 * the name with getSafeFileName and limits access to the owner. removeHtmlTags is a standalone
 * string helper.
 */
package com.priroto.core.util.file;

import com.priroto.core.logger.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class FileUtility {

    private ILogger log = new ILogger(FileUtility.class);
    private static final String CLASS_NAME = FileUtility.class.getSimpleName();

    private static String hashStream(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
        // Reads in 8 KB chunks, so a large file is never held in memory whole. The 32-byte SHA-256
        // result encodes to a 44-character Base64 string. The stream is not closed here: each
        // caller closes it through try-with-resources.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        int bytesRead;
        
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            digest.update(buffer, 0, bytesRead);
        }
        
        byte[] hashBytes = digest.digest();
        return Base64.getEncoder().encodeToString(hashBytes);
    }

    public static String generateFileHash(File file) {
        try (InputStream is = new FileInputStream(file)) {
            return hashStream(is);
        } catch (Exception e) {
            throw new RuntimeException("Error generating file hash from File", e);
        }
    }

    public static String generateFileHash(Resource resource) {
        try (InputStream is = resource.getInputStream()) {
            return hashStream(is);
        } catch (Exception e) {
            throw new RuntimeException("Error generating file hash from Resource", e);
        }
    }

    public static String generateFileHash(MultipartFile file) {
        // Both checks sit outside the try, so they reach the caller as IllegalArgumentException
        // and are not wrapped. The File and Resource overloads make no such check, and an empty
        // file there yields the hash of empty input.
        if (file == null) {
            throw new IllegalArgumentException("MultipartFile cannot be null");
        }
        if (file.isEmpty()) {
            throw new IllegalArgumentException("MultipartFile cannot be empty");
        }
        try (InputStream is = file.getInputStream()) {
            return hashStream(is);
        } catch (Exception e) {
            throw new RuntimeException("Error generating file hash from MultipartFile: " + e.getMessage(), e);
        }
    }

    public File convertMultiPartFileToFile(String prefix, MultipartFile file) throws IOException {

        File tempFile = null;

        try {
            String originalFilename = file.getOriginalFilename();
            tempFile = createTempFile(prefix, originalFilename);
            // transferTo writes the upload into the temp file created just above. On success the
            // file is returned and not deleted, so removing it is the caller's job.
            file.transferTo(tempFile);
        } catch ( Exception e) {
            log.error(CLASS_NAME + ".convertMultiPartFileToFile() Exception in converting multipart file to file = " + file.getOriginalFilename());
            // The log line records only the original name; the exception itself reaches the
            // caller, and the half-written temp file is removed.
            if (tempFile != null) tempFile.delete();
            // Rethrowing the caught Exception compiles under the IOException signature because the
            // try body can throw only IOException or unchecked exceptions.
            throw e;
        }
        return tempFile;
    }

    public String getSafeFileName(String fileName){
        // Each character other than a letter, digit, dot or hyphen becomes an underscore, so "my
        // report (1).pdf" turns into "my_report__1_.pdf".
        return  fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    /** Creates a temporary file with a safe name and default ".tmp" extension */
    public File createTempFile(String prefix, String fileName) throws IOException {
        return createTempFile(prefix, fileName, null);
    }

    /** Creates a temporary file with a safe name and given extension (e.g. ".pdf") */
    public File createTempFile(String prefix, String fileName, String extension) throws IOException {
        File tempFile = null;
        try {
            // The name is built as prefix, safe name, "_", a random part chosen by the JDK, "_",
            // the millis, then ext. For example, prefix "up_", name "a b.pdf" and extension "pdf"
            // give "up_a_b.pdf_<random>_<millis>.pdf" in the default temp directory.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String safeFilename = getSafeFileName(fileName);
            String ext = (extension != null && !extension.isBlank()) ? extension : ".tmp";

            // Callers can pass "pdf" or ".pdf" and get the same result.
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }

            if (SystemUtils.IS_OS_UNIX) {
                // Set restrictive (700) permissions on POSIX systems
                FileAttribute<Set<PosixFilePermission>> attr =
                        PosixFilePermissions.asFileAttribute(
                                PosixFilePermissions.fromString("rwx------"));
                tempFile = Files.createTempFile(prefix + safeFilename + "_",
                        "_" + timestamp + ext, attr).toFile();
            } else {
                // Non-POSIX systems (like Windows) - restrict access manually
                tempFile = File.createTempFile(prefix + safeFilename + "_",
                        "_" + timestamp + ext);
                // The second argument, true, limits each grant to the owner. A false result only
                // logs a warning, and the file is still returned.
                boolean readable = tempFile.setReadable(true, true);   // owner only
                boolean writable = tempFile.setWritable(true, true);   // owner only
                boolean executable = tempFile.setExecutable(true, true); // owner only

                if (!readable || !writable || !executable) {
                    log.getLogger().warn("{}.createTempFile() - Unable to set desired permissions for file: {}",
                            CLASS_NAME, tempFile.getAbsolutePath());
                }
            }

        } catch (Exception e) {
            log.getLogger().error("{}.createTempFile() - Exception while creating temp file for '{}': {}",
                    CLASS_NAME, fileName, e.getMessage(), e);
            throw e;
        }

        return tempFile;
    }

    public String removeHtmlTags(String htmlContent) {
        // Literal "<br>" is removed first and then every <...> span, with no spaces inserted, so
        // "<p>Hi<br>there</p> " becomes "Hithere" after the trim.
        String plainText = htmlContent.replace("<br>", "").replaceAll("<[^>]*>","");
        plainText = plainText.trim();

        return plainText ;
    }
}
