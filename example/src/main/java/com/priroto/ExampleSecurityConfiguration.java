/*
 * Builds the host's Spring Security filter chain by reusing the library's WebSecurityConfiguration
 * and adding a JSON login filter. The constructor only forwards its injected collaborators to the
 * parent, whose fields filterChain then reads to build the AuthenticationFilter.
 */
package com.priroto;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

import com.priroto.core.security.common.AuthenticationFilter;
import com.priroto.core.security.common.SecurityProperties;
import com.priroto.core.security.common.WebSecurityConfiguration;
import com.priroto.core.security.jwt.JWTTokenServiceClient;
import com.priroto.core.util.user.JWTUtility;
import com.priroto.core.util.user.UserUtility;

/**
 * The host's security: the library's chain plus its JSON login filter.
 */
@Configuration
public class ExampleSecurityConfiguration extends WebSecurityConfiguration {

	public ExampleSecurityConfiguration(ApplicationContext ctx, UserUtility userUtility, JWTUtility jwtUtility,
			JWTTokenServiceClient authClientService, ApplicationEventPublisher eventPublisher,
			SecurityProperties securityProperties) {
		super(ctx, userUtility, jwtUtility, authClientService, eventPublisher, securityProperties);
	}

	/**
	 * The login filter is added to httpSecurity before the parent call, so it belongs to whatever
	 * chain the parent builds, and the parent's SecurityFilterChain is returned unchanged.
	 */
	@Override
	public SecurityFilterChain filterChain(HttpSecurity httpSecurity, AuthenticationManager authenticationManager) throws Exception {
		httpSecurity.addFilter(new AuthenticationFilter(authenticationManager, applicationContext, userUtility, eventPublisher,
				securityProperties));
		return super.filterChain(httpSecurity, authenticationManager);
	}
}
