/*
 * Runs once per request. It reads the bearer token, asks JWTTokenServiceClient for the user name
 * it carries, and on success stores an authenticated principal in the security context. Later
 * authorization rules then decide access. Whatever happens, the request always continues down the
 * chain.
 */
package com.priroto.core.security.common;

import java.io.IOException;
import java.util.ArrayList;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

import com.priroto.core.security.jwt.JWTTokenServiceClient;
import com.priroto.core.util.user.JWTUtility;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Turns a valid bearer token into the authenticated user of the request. A missing or invalid
 * token leaves the request unauthenticated, so protected paths answer through the entry point.
 */
public class AuthorizationFilter extends BasicAuthenticationFilter {

	private final JWTTokenServiceClient authClientService;

	public AuthorizationFilter(AuthenticationManager authenticationManager, JWTTokenServiceClient authClientService) {
		super(authenticationManager);
		this.authClientService = authClientService;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String token = JWTUtility.getTokenFromRequest(request);
		// With no token, nothing is set and the request goes on anonymous.
		if (token != null) {
			String userName = authClientService.validateToken(token);
			// A null user name means the token was rejected; the context stays empty and no error
			// is written here.
			if (userName != null) {
				// The credentials are null and the authority list is empty, so the user counts as
				// authenticated but holds no roles, and any role-based rule will deny it.
				SecurityContextHolder.getContext().setAuthentication(
						new UsernamePasswordAuthenticationToken(userName, null, new ArrayList<>()));
			}
		}
		// Reached on every path. Rejection comes later, when a protected path finds no
		// authentication.
		chain.doFilter(request, response);
	}
}
