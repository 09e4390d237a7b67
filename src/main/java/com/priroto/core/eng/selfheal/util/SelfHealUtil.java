package com.priroto.core.eng.selfheal.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class SelfHealUtil {

    private SelfHealUtil() {
    }

    /**
     * Serializes obj as indented JSON and returns it with status 200 as an attachment named
     * "<filePrefix>_<yyyyMMddHHmmss>.json".
     */
    public static final ResponseEntity<Resource> getJSonDownloadResponse(Object obj, String filePrefix) throws Exception
    {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            
            // Configure the ObjectMapper for pretty-printing
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

            // Convert the object to JSON string
            String jsonContent = objectMapper.writeValueAsString(obj);

            // Create an InputStream from the JSON content
            InputStream inputStream = new ByteArrayInputStream(jsonContent.getBytes());

            // Uses the server's default time zone, so the file name shows local time rather than
            // UTC.
            LocalDateTime currentTime = LocalDateTime.now();

            // Define a formatter for the timestamp
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

            // Format the timestamp and append it to the filename
            String formattedTimestamp = currentTime.format(formatter);
            // The timestamp is always 14 digits (4+2+2+2+2+2), so "report" gives "report_" plus 14
            // digits plus ".json".
            String filename = filePrefix + "_" + formattedTimestamp + ".json";

            // Set the response headers
            HttpHeaders headers = new HttpHeaders();
            // "attachment" makes browsers save the body as a file rather than display it.
            headers.add("Content-Disposition", "attachment; filename=" + filename);
            headers.add("Content-Type", "application/json");

            InputStreamResource inputStreamResource = new InputStreamResource(inputStream);

            // Return a ResponseEntity with the file content
            return ResponseEntity.ok()
                    .headers(headers)
                    .body(inputStreamResource);

        } catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw e;
        }
    }
}
