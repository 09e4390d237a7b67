/*
 * Turns exceptions thrown while handling web requests into HTTP error responses, using Spring's
 * controller-advice mechanism to send each exception to the handler declared for its type. Each
 * typed handler pairs one exception class with a fixed status and wraps the exception message in
 * an ErrorResponse, which createJsonResponse returns as JSON. Any exception without its own
 * handler reaches handleUnexpectedException, which chooses a plain-text or JSON reply from the
 * Accept header and the request path. ErrorResponse carries the same numeric status as the HTTP
 * response, so clients can read it from the body.
 */
package com.priroto.core.exception;

import com.priroto.core.exception.access.NoAccessException;
import com.priroto.core.exception.access.UsageLimitExceededException;
import com.priroto.core.exception.feature.FeatureNotSupportedException;
import com.priroto.core.exception.file.DuplicateFileException;
import com.priroto.core.exception.file.FileNotFoundException;
import com.priroto.core.exception.openai.NoTextContentException;
import com.priroto.core.exception.report.ReportDownloadFailedException;
import com.priroto.core.exception.security.PrirotoTokenExpiredException;
import com.priroto.core.exception.sim.OrderNotFoundException;
import com.priroto.core.exception.user.UserNotFoundException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;

@ControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Only the catch-all handler logs; the typed handlers return their response without logging.
     */
    private static final Logger log = LogManager.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(OrderNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleOrderNotFoundException(OrderNotFoundException ex) {
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.NOT_FOUND.value()), HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler(FeatureNotSupportedException.class)
    public ResponseEntity<ErrorResponse> handleFeatureNotSupportedException(FeatureNotSupportedException ex) {
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.NOT_IMPLEMENTED.value()), HttpStatus.NOT_IMPLEMENTED);
    }

    @ExceptionHandler(InvalidDataException.class)
    public ResponseEntity<ErrorResponse> handleInvalidDataException(InvalidDataException ex) {
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.BAD_REQUEST.value()), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(UsageLimitExceededException.class)
    public ResponseEntity<ErrorResponse> handleUsageLimitExceededException(UsageLimitExceededException ex) {
        // BANDWIDTH_LIMIT_EXCEEDED is status 509, so clients see 509 for this exception.
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.BANDWIDTH_LIMIT_EXCEEDED.value()), HttpStatus.BANDWIDTH_LIMIT_EXCEEDED);
    }

    @ExceptionHandler(NoAccessException.class)
    public ResponseEntity<ErrorResponse> handleNoAccessException(NoAccessException ex) {
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.FORBIDDEN.value()), HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler(NoTextContentException.class)
    public ResponseEntity<ErrorResponse> handleNoTextContentException(NoTextContentException ex) {
        // Status 204 is paired with an ErrorResponse body here, the same way as for the other
        // handlers.
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.NO_CONTENT.value()), HttpStatus.NO_CONTENT);
    }

    @ExceptionHandler(PrirotoTokenExpiredException.class)
    public ResponseEntity<ErrorResponse> handlePrirotoTokenExpiredException(PrirotoTokenExpiredException ex) {
        // An expired token gets the same 403 as NoAccessException, so clients can tell the two
        // apart only by the message.
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.FORBIDDEN.value()), HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler(ReportDownloadFailedException.class)
    public ResponseEntity<ErrorResponse> handleReportDownloadFailedException(ReportDownloadFailedException ex) {
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR.value()), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(FileNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleFileNotFoundException(FileNotFoundException ex) {
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.NOT_FOUND.value()), HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler(DuplicateFileException.class)
    public ResponseEntity<ErrorResponse> handleDuplicateFileException(DuplicateFileException ex) {
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.CONFLICT.value()), HttpStatus.CONFLICT);
    }
    
    @ExceptionHandler(UserNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleUserNotFoundException(UserNotFoundException ex) {
        return createJsonResponse(new ErrorResponse(ex.getMessage(), HttpStatus.NOT_FOUND.value()), HttpStatus.NOT_FOUND);
    }
    
    @ExceptionHandler(AsyncRequestTimeoutException.class)
    public ResponseEntity<ErrorResponse> handleAsyncRequestTimeoutException(AsyncRequestTimeoutException ex) {
        // The "Request timed out: " prefix is added because the timeout exception's own message
        // may say little; the status is 408.
        return createJsonResponse(new ErrorResponse("Request timed out: " + ex.getMessage(), HttpStatus.REQUEST_TIMEOUT.value()), HttpStatus.REQUEST_TIMEOUT);
    }

    /**
     * Spring picks the handler with the closest matching exception type, so this one receives only
     * exceptions that none of the typed handlers above declare.
     */
    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<?> handleUnexpectedException(Exception ex, HttpServletRequest request) {
        // Passing ex as the last argument logs the full stack trace as well as the message.
        log.error("Unexpected error on {}: {}", request.getRequestURI(), ex.getMessage(), ex);

        // Safely retrieve Accept header
        String acceptHeader = request.getHeader("Accept");
        // The URI is read once here and reused by the SSE log line and the Swagger check below.
        String requestURI = request.getRequestURI();

        // With no Accept header the content-type checks are skipped and only the Swagger path
        // check or the JSON default can apply.
        if (acceptHeader != null) {
            // Handle SSE specifically
            if (acceptHeader.contains("text/event-stream")) {
                // The checks run in order and the first match wins, so an Accept of
                // "text/event-stream, text/javascript" takes this SSE branch; it logs a warning in
                // addition to the error already logged.
                log.warn("SSE request failed on {}: {}", requestURI, ex.getMessage());
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.TEXT_PLAIN);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .headers(headers)
                        .body("error: " + ex.getMessage());
            }

            // Handle JavaScript
            if (acceptHeader.contains("text/javascript")) {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.TEXT_PLAIN);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .headers(headers)
                        .body("An error occurred while processing JavaScript assets.");
            }

            // Handle CSS
            if (acceptHeader.contains("text/css")) {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.TEXT_PLAIN);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .headers(headers)
                        .body("An error occurred while processing CSS assets.");
            }
        }

        // Handle Swagger UI
        if (requestURI.contains("swagger-ui")) {
            // This check comes after the Accept checks, so a swagger-ui request that asks for CSS
            // still gets the 500 CSS reply; otherwise the reply here is 404, whatever the
            // exception was.
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.TEXT_PLAIN);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .headers(headers)
                    .body("Swagger asset not found.");
        }

        // Default case (JSON response)
        ErrorResponse errorResponse = new ErrorResponse(
                "An unexpected error occurred: " + ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR.value());
        // Every request not matched above, including those with an Accept of application/json or
        // none at all, ends here with a 500 JSON body.
        return createJsonResponse(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    // Helper method to create JSON response
    private ResponseEntity<ErrorResponse> createJsonResponse(ErrorResponse errorResponse, HttpStatus status) {
        // The content type is set explicitly so the ErrorResponse goes out as JSON with message
        // and status taken from its getters.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<>(errorResponse, headers, status);
    }

    /**
     * Mutable holder for the error body; the status field is an int copied from the HttpStatus
     * value rather than the enum itself.
     */
    public static class ErrorResponse {
        private String message;
        private int status;

        public ErrorResponse(String message, int status) {
            this.message = message;
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
