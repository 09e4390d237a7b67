/*
 * Fetches and caches a bearer token for the service account by posting its credentials to the auth
 * service's login endpoint. getServiceAccountToken returns the cached token while it has more than
 * five minutes left. Otherwise refreshToken logs in under tokenLock, reads the token from the
 * response's Authorization header and takes its expiry from the signed JWT. invalidateToken clears
 * the cache so the next call logs in again.
 */
package com.priroto.core.security.serviceaccount;

import com.priroto.core.secrets.SecretsService;
import com.priroto.core.util.user.JWTUtility;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ServiceAccountTokenManager {

	private static final String CLASS_NAME = ServiceAccountTokenManager.class.getSimpleName();

	private static final Logger log = LogManager.getLogger(ServiceAccountTokenManager.class);

	@Value("${priroto.auth.url}")
	private String authServiceUrl;

	@Value("${priroto.user.controller.endpoint}")
	private String authEndpoint;

	/**
	 * Both are volatile so that the lock-free read in getServiceAccountToken sees values written
	 * under tokenLock; they are set and cleared together.
	 */
	private volatile String cachedToken;
	private volatile LocalDateTime tokenExpiry;
	private final Object tokenLock = new Object();
	private final SecretsService secrets;
	private final JWTUtility jwtUtility;

	public ServiceAccountTokenManager(JWTUtility jwtUtility, SecretsService secrets) {
		this.jwtUtility = jwtUtility;
		this.secrets = secrets;
	}

	/**
	 * Example: with an expiry of 10:30 and a clock of 10:26, now plus five minutes is 10:31. Since
	 * 10:30 is not after 10:31, a new login happens even though the token still has four minutes
	 * left.
	 */
	public String getServiceAccountToken() {
		// Check if cached token is still valid (with 5-minute buffer)
		if (cachedToken != null && tokenExpiry != null && tokenExpiry.isAfter(LocalDateTime.now().plusMinutes(5))) {
			return cachedToken;
		}

		return refreshToken();
	}

	private String refreshToken() {
		// Re-checking after taking the lock lets threads that waited behind another refresh reuse
		// its token instead of logging in again.
		synchronized (tokenLock) {
			// Double-check pattern
			if (cachedToken != null && tokenExpiry != null && tokenExpiry.isAfter(LocalDateTime.now().plusMinutes(5))) {
				return cachedToken;
			}

			String serviceAccountUsername = secrets.getOtherSecrets().getServiceAccountName();
			String serviceAccountPassword = secrets.getOtherSecrets().getServiceAccountPasskey();

			log.info("Refreshing service account token for user: {}", serviceAccountUsername);

			try {
				// Build login request
				LoginRequest loginRequest = new LoginRequest();
				loginRequest.setUsername(serviceAccountUsername);
				loginRequest.setPassword(serviceAccountPassword);

				// Make login call
				String loginUrl = authServiceUrl + authEndpoint + "/login";
				// RestTemplate's default error handler throws on 4xx and 5xx replies, so those
				// reach the catch block.
				RestTemplate restTemplate = new RestTemplate();
				ResponseEntity<String> response = restTemplate.postForEntity(loginUrl, loginRequest, String.class);

				if (response.getStatusCode().is2xxSuccessful()) {
					List<String> authHeaders = response.getHeaders().get("Authorization");
					if (authHeaders != null && !authHeaders.isEmpty()) {
						String authHeader = authHeaders.get(0);
						if (authHeader.startsWith("Bearer")) {
							// A header of "Bearer abc" yields "abc": the prefix is cut and
							// surrounding whitespace trimmed.
							cachedToken = authHeader.substring("Bearer".length()).trim();

							// Extract expiry from token or use default (23 hours from now)
							tokenExpiry = extractExpiryFromToken(cachedToken);

							log.info("Service account token refreshed successfully. Expires at: {}", tokenExpiry);
							return cachedToken;
						}
					}
				}

			} catch (Exception e) {
				log.error(CLASS_NAME + ".refreshToken()--> Failed to refresh service account token", e);

				// Clear invalid cached values
				cachedToken = null;
				tokenExpiry = null;
			}

			// Reached after a caught failure, or after a 2xx reply with no Authorization header or
			// one not starting with "Bearer". In that second case the old cached values are left
			// as they were.
			throw new RuntimeException("Failed to acquire service account token, please contact admin!");
		}
	}

	/**
	 * Parsing verifies the signature with jwtUtility's key. A bad signature, an expired token or a
	 * token without an exp claim (a null Date) throws here, and the method falls back to 23 hours
	 * from now.
	 */
	private LocalDateTime extractExpiryFromToken(String token) {
		try {
			Jws<Claims> claimsJws = Jwts.parser().verifyWith(jwtUtility.getKey()).build().parseSignedClaims(token);

			Date expiryDate = claimsJws.getPayload().getExpiration();
			// Converted in the system zone to match the LocalDateTime.now() used in the validity
			// checks.
			return LocalDateTime.ofInstant(expiryDate.toInstant(), ZoneId.systemDefault());
		} catch (Exception e) {
			log.warn("Could not extract expiry from token, using default", e);
			return LocalDateTime.now().plusHours(23); // Default expiry
		}
	}

	/**
	 * Takes tokenLock so it cannot interleave with a refresh in progress.
	 */
	public void invalidateToken() {
		synchronized (tokenLock) {
			log.info("Invalidating cached service account token");
			cachedToken = null;
			tokenExpiry = null;
		}
	}
}
