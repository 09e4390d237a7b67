/*
 * Abstract base for Spring Security setup: subclasses pass six collaborators through the protected
 * constructor, and this class contributes the security filter chain and authentication manager
 * beans. The chain enables CORS with defaults and disables CSRF. It permits the whitelist paths
 * from SecurityProperties and requires authentication everywhere else. It inserts an
 * AuthorizationFilter after the username/password filter, keeps sessions stateless and routes
 * unauthenticated failures to PrirotoAuthenticationEntryPoint. Of the stored fields, only
 * securityProperties and authClientService are read here, and the rest are kept for subclasses.
 */
package com.priroto.core.security.common;

import com.priroto.core.security.jwt.JWTTokenServiceClient;
import com.priroto.core.util.user.JWTUtility;
import com.priroto.core.util.user.UserUtility;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * @apiNote Base class that provides the required beans and dependency initialization to be leveraged by the
 * children implementations
 */
public abstract class WebSecurityConfiguration {
    protected final ApplicationContext applicationContext;
    protected final ApplicationEventPublisher eventPublisher;
    protected final UserUtility userUtility;
    protected final JWTUtility jwtUtility;
    protected final JWTTokenServiceClient authClientService;
    protected final SecurityProperties securityProperties;

    /**
     * Being protected, the constructor can only be reached from subclasses, which must supply each
     * collaborator when they are created.
     */
    protected WebSecurityConfiguration(ApplicationContext ctx
            , UserUtility userUtility
            , JWTUtility jwtUtility
            , JWTTokenServiceClient authClientService
            , ApplicationEventPublisher eventPublisher
            , SecurityProperties securityProperties) {
        this.applicationContext = ctx;
        this.userUtility = userUtility;
        this.jwtUtility = jwtUtility;
        this.authClientService = authClientService;
        this.eventPublisher = eventPublisher;
        this.securityProperties = securityProperties;
    }

    /**
     * The AuthorizationFilter below gets its manager from authenticationManager(httpSecurity), not
     * from the injected parameter.
     */
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity httpSecurity
            , AuthenticationManager authenticationManager) throws Exception {
        httpSecurity
                /**
                 * CORS:
                 * Uses the CorsConfigurationSource bean if one is available
                 */
                .cors(Customizer.withDefaults())

                /**
                 * CSRF Configuration:
                 * since Jwt-based auth, we turn off CSRF here
                 */
                .csrf(CsrfConfigurer::disable)

                /**
                 * Configure Request Authorization
                 */
                .authorizeHttpRequests((authz) -> {
                    // The whitelisted patterns must be registered before anyRequest(), because
                    // Spring Security requires anyRequest to be the last matcher. An empty
                    // whitelist means every request needs authentication.
                    authz.requestMatchers(this.securityProperties.getAuthWhitelist().toArray(new String[0])).permitAll()
                            .anyRequest().authenticated();
                })

                /**
                 * add filter which would handle the JWT Token Flow
                 */
                .addFilterAfter(new AuthorizationFilter(authenticationManager(httpSecurity)
                                , this.authClientService)
                        , UsernamePasswordAuthenticationFilter.class)

                /**
                 * Configure session management: stateless, no session handling
                 */
                .sessionManagement((session) -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))

                /**
                 * For non-authenticated request
                 */
                .exceptionHandling((handlings) -> handlings.authenticationEntryPoint(new PrirotoAuthenticationEntryPoint()));
        // build() must come after all the configuration above, since the chain it returns is fixed
        // at that point.
        return httpSecurity.build();
    }

    @Bean
    public AuthenticationManager authenticationManager(HttpSecurity httpSecurity) throws Exception {
        // The AuthenticationManagerBuilder shared on this HttpSecurity is built into the manager,
        // so its configuration comes from whatever was set on that shared builder.
        return httpSecurity.getSharedObject(AuthenticationManagerBuilder.class).build();
    }
}
