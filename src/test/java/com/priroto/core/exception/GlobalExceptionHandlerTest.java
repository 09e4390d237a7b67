/*
 * Drives the global exception handler through a standalone MockMvc with one controller that throws
 * the exception chosen by a request parameter. It checks the status and JSON body of each mapped
 * exception and the fallback for unknown ones, both as JSON and as an event stream. Two handler
 * methods are also called directly.
 */
package com.priroto.core.exception;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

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

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Each handled exception maps to its status with a JSON body repeating it; anything else is 500.
 */
class GlobalExceptionHandlerTest {

	/**
	 * Maps each parameter value to a prebuilt exception whose message is "m", so the test can
	 * assert that the body repeats it.
	 */
	@RestController
	static class Thrower {
		static final Map<String, RuntimeException> EXCEPTIONS = Map.of("order", new OrderNotFoundException("m"),
				"feature", new FeatureNotSupportedException("m"), "invalid", new InvalidDataException("m"),
				"usage", new UsageLimitExceededException("m"), "access", new NoAccessException("m"),
				"expired", new PrirotoTokenExpiredException("m"), "report", new ReportDownloadFailedException("m"),
				"file", new FileNotFoundException("m"), "duplicate", new DuplicateFileException("m"),
				"user", new UserNotFoundException("m"));

		@GetMapping("/throw")
		String fail(@RequestParam String what) {
			// Any unmapped value throws an IllegalStateException, which the test expects to reach
			// the 500 fallback.
			throw EXCEPTIONS.getOrDefault(what, new IllegalStateException("boom"));
		}
	}

	/**
	 * Only this controller and the advice are registered, so no other configuration takes part in
	 * the mapping.
	 */
	final MockMvc mvc = MockMvcBuilders.standaloneSetup(new Thrower()).setControllerAdvice(new GlobalExceptionHandler()).build();

	@Test
	void mapsEachExceptionToItsStatusAndJson() throws Exception {
		// Usage limits map to 509, and expired tokens share 403 with denied access. Missing
		// orders, files and users all give 404, and a duplicate file gives 409.
		Map<String, Integer> expected = Map.of("order", 404, "feature", 501, "invalid", 400, "usage", 509, "access", 403,
				"expired", 403, "report", 500, "file", 404, "duplicate", 409, "user", 404);
		for (Map.Entry<String, Integer> e : expected.entrySet()) {
			// Both the HTTP status and the status field in the body must equal the expected code.
			mvc.perform(get("/throw").param("what", e.getKey())).andExpect(status().is(e.getValue()))
					.andExpect(jsonPath("$.status").value(e.getValue())).andExpect(jsonPath("$.message").value("m"));
		}
		// The fallback puts fixed text before the exception's message.
		mvc.perform(get("/throw").param("what", "other")).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.message").value("An unexpected error occurred: boom"));
		// For a client that accepts an event stream, the fallback writes a plain "error:" line
		// instead of JSON.
		mvc.perform(get("/throw").param("what", "other").header("Accept", "text/event-stream"))
				.andExpect(status().isInternalServerError()).andExpect(content().string("error: boom"));
		// Called directly, no text content answers 204 rather than an error status.
		ResponseEntity<?> noText = new GlobalExceptionHandler().handleNoTextContentException(new NoTextContentException("m"));
		assertThat(noText.getStatusCode().value()).isEqualTo(204);
		// An unexpected exception on a Swagger UI resource path answers 404 instead of 500.
		MockHttpServletRequest swagger = new MockHttpServletRequest("GET", "/swagger-ui/x.png");
		assertThat(new GlobalExceptionHandler().handleUnexpectedException(new RuntimeException(), swagger).getStatusCode().value()).isEqualTo(404);
	}
}
