/*
 * Turns any object into an indented JSON download. Jackson serializes the object, its bytes are
 * wrapped in an in-memory stream, and a 200 response carries that stream with headers that make a
 * client save it as a timestamped .json file.
 */
package com.priroto.core.eng.selfheal;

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

public class EngineeringInsightUtil {

    public static final ResponseEntity<Resource> getJSonDownloadResponse(Object obj,
                                                                         String filePrefix) throws Exception {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // INDENT_OUTPUT adds line breaks and indentation so the downloaded file is readable by
            // hand, at the cost of a larger body.
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            String jsonContent = mapper.writeValueAsString(obj);
            InputStream inputStream = new ByteArrayInputStream(jsonContent.getBytes());

            LocalDateTime currentTime = LocalDateTime.now();
            // Fourteen digits, from year down to seconds, so a prefix of report yields report_
            // plus those digits plus .json; two calls in the same second produce the same name.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            String formattedTimestamp = currentTime.format(formatter);

            String filename = filePrefix + "_" + formattedTimestamp + ".json";
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + filename);
            headers.add(HttpHeaders.CONTENT_TYPE, "application/json");

            InputStreamResource inputStreamResource = new InputStreamResource(inputStream);

            return ResponseEntity.ok().headers(headers).body(inputStreamResource);

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }
}
