/*
 * Issues and reads the application's own HMAC-signed JWTs and supplies credentials backed by
 * secrets. Tokens are built from a normalized user name, given a lifetime derived from the
 * configured expiry hours, and signed with a key decoded from the other-secrets bundle. getUser
 * verifies tokens with that same key and returns the subject. Each secret-backed method fetches
 * OtherSecrets fresh from SecretsService and throws a RuntimeException when it is null or fails
 * its validity check. Google ID tokens take a separate path: a supplied JwtDecoder decodes them,
 * default validators with the given issuer check them, and they are wrapped as an OIDC user.
 */
package com.priroto.core.user.util;

import com.google.auth.oauth2.GoogleCredentials;
import com.priroto.core.exception.security.PrirotoTokenExpiredException;
import com.priroto.core.exception.user.UserNotFoundException;
import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.SecretsService;
import com.priroto.core.secrets.dto.OtherSecrets;
import com.priroto.core.util.PrirotoUtility;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidationException;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.stereotype.Component;

@Component
public class UserUtility {
	@Autowired
	private SecretsService secrets;
	
	private ILogger log = new ILogger(UserUtility.class);

	private static final String CLASS_NAME = UserUtility.class.getSimpleName();
	/**
	 * Path to a service-account JSON file. getGoogleCredentials reads it only when the key held in
	 * secrets is empty.
	 */
	@Value("${google.cloud.vision.service-account-json}")
	private String gcpServiceKeyJsonPath;

	@Autowired
	private PrirotoUtility prirotoUtility;


	/**
	 * Only secrets is set here; prirotoUtility and gcpServiceKeyJsonPath depend on Spring field
	 * injection.
	 */
	public UserUtility(final SecretsService secrets) {
		this.secrets = secrets;
	}

	/**
	 * Expired tokens throw PrirotoTokenExpiredException. A null token, a malformed token or a
	 * failed signature check returns null instead.
	 */
	public String getUser(final String token) {
		String jwtToken = token;

		if(jwtToken != null) {
			// Strips the word Bearer and the surrounding spaces, so 'Bearer abc.def.ghi ' becomes
			// 'abc.def.ghi'. replace removes every occurrence of the word, not only a leading one.
			jwtToken = jwtToken.trim().replace("Bearer", "").trim();
			// A cheap shape check runs first, so strings without three dot-separated parts return
			// null without being parsed.
			if(isValidJWTFormat(jwtToken)) {
				try {
					Jws<Claims> claimsJws = Jwts.parser()
								.verifyWith(getKey())
								.build()
								.parseSignedClaims(jwtToken);
					// The subject is the normalized user name that getToken wrote.
					return claimsJws.getPayload().getSubject();
				} catch(ExpiredJwtException ex) {
					log.error(CLASS_NAME + ".getUser() :: JWT Token expired. " + ex.getMessage());
					throw new PrirotoTokenExpiredException("Token expired :: " + ex.getMessage());
				} catch(Exception e) {
					log.error(CLASS_NAME + ".getUser() :: exception. " + e.getMessage()); 
					return null;
				}				
			}
		}
		return null;
	}

	private boolean isValidJWTFormat(final String token) {
		if(token == null) {
			return false;
		}

		try {
			// Split the token into its parts (header, payload, and signature)
			String[] tokenParts = token.split("\\.");

			// Only the number of parts is checked, so 'a..c' passes with an empty middle part.
			// split drops trailing empty strings, so 'a.b.' gives two parts and fails.
			if (tokenParts.length != 3) {
				return false; // Invalid JWT format
			}

			// At this point, the token has the expected format with 3 parts
			return true;
		} catch (Exception e) {
			// Handle any exceptions that occurred during parsing
			log.error(CLASS_NAME + ".isJWTFormatValid() :: exception. " + e.getMessage()
				+ " :: token = " + token);
			return false;
		}
	}

	public final String verifyUserNameFormat(final String userNameRaw) {
		String userName = (userNameRaw != null) ? userNameRaw.toLowerCase().trim() : userNameRaw;
		if((userName == null) || (userName.length() < 1)) {
			log.error(CLASS_NAME + ".verifyUserNameFormat() :: User not found/No access/invalid! :: userName = " + userNameRaw);
			throw new UserNotFoundException("User not found/No access/invalid! :: userName = " + userNameRaw);
		}

		return userName;
	}

	public String getToken(final String userNameRaw) {
		String userName = verifyUserNameFormat(userNameRaw);

	    // The expiry is computed in milliseconds from the minutes value. With 8 configured hours:
	    // 480 minutes * 60 * 1000 = 28,800,000 ms after now, done in long arithmetic. The same
	    // normalized name fills the subject, name and email claims.
	    return Jwts.builder()
			.issuedAt(new Date())
			.expiration(new Date(System.currentTimeMillis() + ((this.getAutoLogoutTimeMinutes() * 60) * 1000)))
			.claim("name", userName)
			.claim("email", userName)
			.subject(userName)
			.issuer("issuer.example")
			.signWith(getKey())
			.compact();
	}

	/**
	 * Uses the field-injected PrirotoUtility, which is set only when Spring builds this bean.
	 */
	public String getToken() {
		return getToken(prirotoUtility.getLoggedInUserName());
	}

	
	/**
	 * The secret is read on every call, so the key follows whatever SecretsService currently
	 * holds. The secret is decoded as Base64URL, and hmacShaKeyFor rejects keys shorter than 256
	 * bits.
	 */
	private SecretKey getKey() {	
		OtherSecrets otherSec = secrets.getOtherSecrets();
		if((otherSec == null) || !otherSec.isValid()) {
			String error = CLASS_NAME + ".getKey() Other secrets are NULL/invalid!!, " + otherSec;
			log.errorWithSeparator(error);
			throw new RuntimeException(error);
		}
		return Keys.hmacShaKeyFor(Decoders.BASE64URL.decode(otherSec.getJwttokensecret()));
	}

	public Long getAutoLogoutTimeMinutes() {
		OtherSecrets otherSec = secrets.getOtherSecrets();
		if((otherSec == null) || !otherSec.isValid()) {
			String error = CLASS_NAME + ".getAutoLogoutTimeMinutes() Other secrets are NULL/invalid!!, " + otherSec;
			log.errorWithSeparator(error);
			throw new RuntimeException(error);
		}
		// The value is stored in hours and converted to minutes, so 8 becomes 480. The cast to
		// long happens before the multiplication.
		return (long) otherSec.getJwtTokenExpiryHoursNumber() * 60;
	}

	/**
	 * Checks isValidOpenAIKey instead of isValid, so this method uses a different validity rule
	 * from the token methods.
	 */
	public String getOpenAIKey() {
		OtherSecrets otherSec = secrets.getOtherSecrets();
		if((otherSec == null) || !otherSec.isValidOpenAIKey()) {
			String error = CLASS_NAME + ".getOpenAIKey() Other secrets are NULL/invalid!!, " + otherSec;
			log.errorWithSeparator(error);
			throw new RuntimeException(error);
		}
		return otherSec.getOpenAIKey();
	}

	public GoogleCredentials getGoogleCredentials() throws IOException {
		String gcpKeyJsonSecret = getGCPServiceAccountKey();
		// A blank value counts as empty for both sources.
		boolean isSecretEmpty = (gcpKeyJsonSecret == null) || gcpKeyJsonSecret.trim().isEmpty();
		boolean isPathEmpty = (gcpServiceKeyJsonPath == null) || gcpServiceKeyJsonPath.trim().isEmpty();

    	// Validate access to GCP key/values (at least one must be valid)
    	if (isSecretEmpty && isPathEmpty) {
    		String message = "GCP access must not be null or empty. Please contact the administrator for assistance.";
    		log.error(CLASS_NAME + ".getGoogleCredentials() --> " + message +
                " :: gcpKeyJsonSecret = " + gcpKeyJsonSecret +
                " :: gcpServiceKeyJsonPath = " + gcpServiceKeyJsonPath);
            throw new IllegalArgumentException(message);			
		}

		// The secret JSON takes precedence; the file path is used only when the secret is empty.
		// For example, a blank secret with a configured path reads the file. The stream is closed
		// after parsing.
		try (InputStream credentialsStream = isSecretEmpty ?
        	new FileInputStream(gcpServiceKeyJsonPath) :
        	new ByteArrayInputStream(gcpKeyJsonSecret.getBytes(StandardCharsets.UTF_8))) {
        	return GoogleCredentials.fromStream(credentialsStream);
		}		
	}

	/**
	 * Throws when the bundle itself is invalid, so getGoogleCredentials reaches the file fallback
	 * only when the bundle is valid but its key is empty.
	 */
	private String getGCPServiceAccountKey() {
		OtherSecrets otherSec = secrets.getOtherSecrets();
		if((otherSec == null) || !otherSec.isValid()) {
			String error = CLASS_NAME + ".getGCPServiceAccountKey() Other secrets are NULL/invalid!!, " + otherSec;
			log.errorWithSeparator(error);
			throw new RuntimeException(error);
		}
		return otherSec.getGcpServiceAccountKey();
	}


    /**
     * Only a JwtValidationException is turned into null; any other exception from decoding
     * propagates to the caller. The resulting user has no authorities.
     */
    public OidcUser getOidcUserByGoogleIdTokenString(String idTokenString, JwtDecoder jwtDecoder, String googleIssuesURL) {
        try {
			OidcIdToken validatedToken = validate(idTokenString, jwtDecoder, googleIssuesURL);
            return new DefaultOidcUser(Collections.emptyList(), validatedToken);
        } catch (JwtValidationException e) {
            log.error(CLASS_NAME + ".getOidcUserByGoogleIdTokenString() Exception = " + e.getMessage());
            return null; // Handle invalid token or other issues
          }
      }
	  
      private OidcIdToken validate(String idToken, JwtDecoder jwtDecoder, String googleIssuesURL) {
        Jwt jwt = jwtDecoder.decode(idToken);
        // Validators are built on each call: the default timestamp checks plus an issuer check
        // against googleIssuesURL. They run on top of any validation the decoder itself performs.
        OAuth2TokenValidator<Jwt> validator = JwtValidators.createDefaultWithIssuer(googleIssuesURL);
        OAuth2TokenValidatorResult validation = validator.validate(jwt);
        if (validation.hasErrors()) {
          List<OAuth2Error> errors = (List<OAuth2Error>) validation.getErrors();
          // Only the first error's description goes into the log and the message; the full list
          // stays on the exception.
          String description = errors.get(0).getDescription();
          log.error(CLASS_NAME + ".validate() description = " + description);
          throw new JwtValidationException("Failed to validate ID token: " + description, errors);
        }
    
        // Issued-at, expiry and all claims are copied from the decoded Jwt into the OIDC token.
        OidcIdToken oidcIdToken = new OidcIdToken(idToken, jwt.getIssuedAt(), jwt.getExpiresAt(), jwt.getClaims()) ;
        return oidcIdToken;
      }
}
