/*
 * Handles JSON login posts at the configured processing URL. attemptAuthentication reads a
 * username and password from the body and looks the user up through UserService. It rejects
 * unknown names, and also inactive users unless the profile contains "dev", before handing the
 * password check to the AuthenticationManager. On success, successfulAuthentication publishes a
 * UserLoggedInEvent, adds a bearer token header built by UserUtility, and writes the user's
 * details as the JSON body. Collaborators come from Spring injection or from init, which pulls
 * them from the ApplicationContext.
 */
package com.priroto.core.security.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priroto.core.audit.AuditService;
import com.priroto.core.exception.user.UserNotFoundException;
import com.priroto.core.security.common.user.UserService;
import com.priroto.core.user.dto.UserCredDto;
import com.priroto.core.user.dto.UserDetailsDto;
import com.priroto.core.util.user.UserUtility;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class AuthenticationFilter extends UsernamePasswordAuthenticationFilter {

	private static final String CLASS_NAME = "AuthenticationFilter";
	
	@Autowired(required=true)
	private AuditService auditService;
	
	@Autowired(required=true)
	private UserService userService;
	
	@Autowired
	private UserUtility userUtility;
	
	@Autowired
	private ApplicationEventPublisher eventPublisher;
	
	@Autowired
	private SecurityProperties securityProperties;
	
	/**
	 * Holds only the first active Spring profile; any name containing "dev" lets inactive users
	 * through.
	 */
	private String activeProfile;

	private Logger log = LogManager.getLogger(AuthenticationFilter.class);
	
	/**
	 * The context doubles as the event publisher, since ApplicationContext extends
	 * ApplicationEventPublisher. No AuthenticationManager is passed here, yet
	 * attemptAuthentication calls getAuthenticationManager(), so a manager has to be supplied
	 * another way.
	 */
	public AuthenticationFilter(ApplicationContext ctx, UserUtility userUtility) {
		super();
		this.userUtility = userUtility;
		this.eventPublisher = ctx;
		this.securityProperties = ctx.getBean(SecurityProperties.class);
		// init runs last because it reads the processing URL from securityProperties, which must
		// already be assigned.
		init(ctx);
	}
	
	public AuthenticationFilter(AuthenticationManager authenticationManager, 
			ApplicationContext ctx, UserUtility userUtility, 
			ApplicationEventPublisher eventPublisher,
			SecurityProperties securityProperties
			) {
		super(authenticationManager);
		this.userUtility = userUtility;
		this.eventPublisher = eventPublisher;
		this.securityProperties = securityProperties;
		
		init(ctx);
	}

	private void init(final ApplicationContext ctx) {
		auditService = ctx.getBean(AuditService.class);
		userService = ctx.getBean(UserService.class);	
		
		activeProfile = ctx.getEnvironment().getActiveProfiles()[0]; 
		// Only requests to this URL reach attemptAuthentication; all other requests pass through
		// the filter untouched.
		setFilterProcessesUrl(securityProperties.getInitConfig().getFilterProcessesUrl());
	}

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
			throws AuthenticationException {
		// If an earlier step already committed the response, null is returned; the base filter
		// reads that as "not finished" and stops without calling success or failure handling.
		if(response.isCommitted()) {
			return null;
		}
		String userName = null;
		String password = null;
		UserDetailsDto userDto = null;
		try {
			// authenticate the user using AuthenticationManager, if successful
			// successfulAuthentication() method will be called later...
			UserCredDto creds = new ObjectMapper().readValue(request.getInputStream(), UserCredDto.class);
			
			// A body of JSON null makes readValue return null, leaving both userName and password
			// null.
			if (creds != null) {
				userName = creds.getUsername();
				password = creds.getPassword();
			}

			if(auditService != null) {
				log.debug("AuthenticationFilter.attemptAuthentication() userName = " + userName);
			} else {
				log.error("AuthenticationFilter.attemptAuthentication() auditService is null for user: " + userName);
			}
			//Validations for user, call user repository layer, make sure user is valid		
			
			if(userService == null) {
				log.error("AuthenticationFilter.attemptAuthentication() userService is null for user: " + userName);
				// An internal service failure, not a credentials problem; failure handling sees it
				// as such.
				throw new InternalAuthenticationServiceException("UserService is not available");
			}
			// The service throws UserNotFoundException for an unknown name; it is reported as a failed
			// login (401), not as a server error.
			try {
				userDto = userService.getMyUserDetails(userName);
			} catch (UserNotFoundException e) {
				userDto = null;
			}
			
			// This is reached both when the service returns null and when it threw
			// UserNotFoundException, which the catch above turned into null.
			if(userDto == null) {
				log.error("AuthenticationFilter.attemptAuthentication() User not found: " + userName);
				throw new UsernameNotFoundException("User not found");
			}
			
			if(! userDto.isActive()) {
				// For example, profile "dev-local" lets an inactive user go on to the password
				// check, while "prod" throws DisabledException.
				if(activeProfile == null || (! activeProfile.contains("dev"))) {
					log.error("AuthenticationFilter.attemptAuthentication() User is NOT active: " + userName + " :: isActive=" 
							+ userDto.isActive()
							+ " :: activeProfile=" + activeProfile);
					throw new DisabledException("User is not active");
				}
			}
			
			// The password is checked only here, after the existence and active checks. The token
			// gets an empty authority list because it just carries the submitted credentials.
			return getAuthenticationManager().authenticate(
					new UsernamePasswordAuthenticationToken(userName, password, new ArrayList<>()));
		} catch (IOException e) {
			log.error("AuthenticationFilter.attemptAuthentication() IOException for user: " + userName 
					+ " :: e = " + e.getMessage());
			// A body that can't be read or parsed becomes an AuthenticationServiceException, so it
			// takes the normal failure path.
			throw new AuthenticationServiceException("Error reading authentication request", e);
		} 
	}

	/**
	 * Replaces the base behaviour: it calls neither super nor filterChain, so no security context
	 * is stored and the JSON written here is the whole response.
	 */
	@Override
	protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain, Authentication authentication) {	
		// Assumes the principal is a Spring Security User, like the one
		// UserService.loadUserByUsername builds. Any other principal type raises
		// ClassCastException.
		String userName = ((User) authentication.getPrincipal()).getUsername();
		
		if(auditService != null) {
			log.debug("AuthenticationFilter.successfulAuthentication() Login successful!! user name = " + userName);
		} else {
			log.error("AuthenticationFilter.successfulAuthentication() auditService is null. ", userName);
		}
		
		// The event is published before the token and body are written, so listeners see the login
		// even if writing the body later fails.
		eventPublisher.publishEvent(new UserLoggedInEvent(this, userName, new Date()));
		
		String token = userUtility.getToken(userName);

		response.addHeader("Authorization", "Bearer " + token);
		// Without this, scripts in a browser on another origin can't read the Authorization
		// header.
		response.addHeader("Access-Control-Expose-Headers", "Authorization");
		
		// This is outside the try, so a lookup failure here propagates instead of being logged.
		UserDetailsDto userDto = userService.getMyUserDetails(userName);
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// Status and headers are set before the body is written, because writing can commit
			// the response.
			response.setStatus(HttpStatus.OK.value());
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
            String jsonText = objectMapper.writeValueAsString(userDto);
            response.getOutputStream().write(jsonText.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.error("AuthenticationFilter.successfulAuthentication() Exception for the user: " + authentication.getName()
					+ " :: e = " + e.getMessage()
					+ " :: userName = " + userName
					);
		}
	}
}
