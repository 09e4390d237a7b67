/*
 * Writes a fixed 401 JSON reply whenever Spring Security needs authentication the request lacks.
 */
package com.priroto.core.security.common;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Answers unauthenticated requests with 401 and the same JSON shape as GlobalExceptionHandler.
 */
public class PrirotoAuthenticationEntryPoint implements AuthenticationEntryPoint {

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
			throws IOException {
		response.setStatus(HttpStatus.UNAUTHORIZED.value());
		response.setContentType(MediaType.APPLICATION_JSON_VALUE);
		// The encoding must be set before getWriter, since the writer's charset is fixed when it
		// is first obtained.
		response.setCharacterEncoding("UTF-8");
		// The body is constant and ignores authException, so every cause gives the same reply.
		response.getWriter().write("{\"message\":\"Unauthorized: authentication is required\",\"status\":401}");
	}
}
