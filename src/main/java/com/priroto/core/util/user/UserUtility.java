/*
 * Collects user-related helpers around authentication. They normalize user names, issue the
 * application's own signed tokens, validate external OpenID Connect ID tokens, read the current
 * Spring Security principal, and fetch an API key and Google credentials from the secrets service.
 * getToken ties several of them together: verifyUserNameFormat normalizes the name,
 * getAutoLogoutTimeMinutes fixes the lifetime, JWTUtility.getKey signs, and RedisTokenService
 * stores the token with that same lifetime. Each secret-backed getter re-reads the secrets service
 * on every call and throws a RuntimeException when the secrets are absent or fail their check.
 */
package com.priroto.core.util.user;

import com.google.auth.oauth2.GoogleCredentials;
import com.priroto.core.exception.user.UserNotFoundException;
import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.SecretsService;
import com.priroto.core.secrets.dto.OtherSecrets;
import com.priroto.core.security.jwt.ActiveTokenDto;
import com.priroto.core.security.jwt.RedisTokenService;

import io.jsonwebtoken.Jwts;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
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

    private ILogger log = new ILogger(UserUtility.class);
    private static final String CLASS_NAME = UserUtility.class.getSimpleName();

    /**
     * When the property is unset this falls back to "anonymoususer". The audit lookup returns it
     * whenever there is no usable logged-in user.
     */
    @Value("${priroto.auth.anonymous-username:anonymoususer}")
    private String anonymousUsername;

    /**
     * This has no default, so the property must be defined for the context to start. It may still
     * be blank, which getGoogleCredentials treats as unconfigured.
     */
    @Value("${google.cloud.vision.service-account-json}")
    private String gcpServiceKeyJsonPath;

    private final SecretsService secrets;
    private final JWTUtility jwtUtility;
    private final RedisTokenService redisTokenService;

    public UserUtility(SecretsService secrets, JWTUtility jwtUtility, RedisTokenService redisTokenService) {
        this.secrets = secrets;
        this.jwtUtility = jwtUtility;
        this.redisTokenService = redisTokenService;
    }

    public String getAnonymousUserName() {
        return anonymousUsername;
    }

    /**
     * For example, "  Alice " is lower-cased and trimmed to "alice". A whitespace-only name trims
     * to "" and, like null, throws UserNotFoundException.
     */
    public final String verifyUserNameFormat(final String userNameRaw) {
        String userName = (userNameRaw != null) ? userNameRaw.toLowerCase().trim() : userNameRaw;
        if (userName == null || userName.length() < 1) {
            log.error(CLASS_NAME + ".verifyUserNameFormat() :: User not found/No access/invalid! :: userName = " + userNameRaw);
            throw new UserNotFoundException("User not found/No access/invalid! :: userNameRaw = " + userNameRaw);
        }
        return userName;
    }

    public String getOpenAIKey() {
        OtherSecrets otherSec = secrets.getOtherSecrets();
        // This uses isValidOpenAIKey rather than isValid, so its validity rule is separate from
        // the one the JWT and GCP getters use.
        if (otherSec != null && otherSec.isValidOpenAIKey()) {
            return otherSec.getOpenAIKey();
        } else {
            final String error = CLASS_NAME + ".getOpenAIKey() Other secrets are NULL/invalid!!, " + otherSec;
            log.errorWithSeparator(error);
            throw new RuntimeException(error);
        }
    }

    public GoogleCredentials getGoogleCredentials() throws IOException {
        // This call throws when the secrets are invalid. The file-path fallback is therefore
        // reached only when the secrets are valid but their GCP key is blank.
        final String gcpKeyJsonSecret = getGCPServiceAccountKey();
        boolean isSecretEmpty = (gcpKeyJsonSecret == null || gcpKeyJsonSecret.trim().isEmpty());
        boolean isPathEmpty = (gcpServiceKeyJsonPath == null || gcpServiceKeyJsonPath.trim().isEmpty());

        // If both are null/empty, throw
        if (isSecretEmpty && isPathEmpty) {
            String message = "GCP access must not be null or empty. Please contact the administrator for assistance.";
            log.error(CLASS_NAME + ".getGoogleCredentials() --> " + message + " :: gcpKeyJsonSecret = " + gcpKeyJsonSecret + " :: gcpServiceKeyJsonPath = " + gcpServiceKeyJsonPath);
            throw new IllegalArgumentException(message);
        }
        // Prefer the secret; fall back to the configured file path
        try (InputStream credentialsStream = isSecretEmpty ? new FileInputStream(gcpServiceKeyJsonPath) : new ByteArrayInputStream(gcpKeyJsonSecret.getBytes(StandardCharsets.UTF_8))) {
            return GoogleCredentials.fromStream(credentialsStream);
        }
    }

    private String getGCPServiceAccountKey() {
        OtherSecrets otherSec = secrets.getOtherSecrets();
        if (otherSec != null && otherSec.isValid()) {
            return otherSec.getGcpServiceAccountKey();
        } else {
            final String error = CLASS_NAME + ".getGCPServiceAccountKey() Other secrets are NULL/invalid!!, " + otherSec;
            log.errorWithSeparator(error);
            throw new RuntimeException(error);
        }
    }

    /**
     * Returns null only on JwtValidationException; any other error from jwtDecoder.decode
     * propagates. The resulting user carries no authorities.
     */
    public OidcUser getOidcUserByIdTokenString(String idTokenString, JwtDecoder jwtDecoder, String issuerURL) {
        try {
            OidcIdToken validatedToken = validate(idTokenString, jwtDecoder, issuerURL);
            return new DefaultOidcUser(Collections.emptyList(), validatedToken);
        } catch (JwtValidationException e) {
            log.error(CLASS_NAME + ".getOidcUserByIdTokenString() Exception = " + e.getMessage());
            return null;
        }
    }

    private OidcIdToken validate(String idToken, JwtDecoder jwtDecoder, String issuerURL) {
        // The decoder checks the signature and any rules it was configured with before the
        // validators below run.
        Jwt jwt = jwtDecoder.decode(idToken);
        // The default validators check the token timestamps and require the iss claim to equal
        // issuerURL.
        OAuth2TokenValidator<Jwt> validator = JwtValidators.createDefaultWithIssuer(issuerURL);
        OAuth2TokenValidatorResult validation = validator.validate(jwt);
        if (validation.hasErrors()) {
            List<OAuth2Error> errors = (List<OAuth2Error>) validation.getErrors();
            // Only the first error's description is logged and used in the message, but the full
            // list is attached to the exception.
            final String description = errors.get(0).getDescription();
            log.error(CLASS_NAME + ".validate() description = " + description);
            throw new JwtValidationException("Failed to validate ID token: " + description, errors);
        }

        // Wraps the original token string together with its issued-at time, expiry and the full
        // claim map.
        return new OidcIdToken(idToken, jwt.getIssuedAt(), jwt.getExpiresAt(), jwt.getClaims());
    }

    /**
     * Returns anonymousUsername whenever there is no authentication, it is anonymous, it is
     * unauthenticated, or the principal is an unexpected type. Audit fields therefore get a name
     * even outside a login.
     */
    public String getLoggedInUserNameForAudit() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        if (auth == null) {
            log.debug(CLASS_NAME + ".getLoggedInUserNameForAudit() No user logged in (Authentication is null).");
            return anonymousUsername; // or throw exception, depending on use-case
        }

        // This must come before the isAuthenticated check, because Spring's
        // AnonymousAuthenticationToken reports itself as authenticated.
        if (auth instanceof AnonymousAuthenticationToken) {
            log.debug(CLASS_NAME + ".getLoggedInUserNameForAudit() User is anonymous: " + auth);
            return anonymousUsername;
        }

        if (auth.isAuthenticated()) {
            Object principal = auth.getPrincipal();
            if (principal instanceof UserDetails) {
                return ((UserDetails) principal).getUsername();
            } else if (principal instanceof String) {
                return (String) principal;
            } else {
                // Defensive fallback for unexpected types (e.g. custom user object)
                log.errorWithSeparator(CLASS_NAME + ".getLoggedInUserNameForAudit() Unexpected principal type: " + principal.getClass().getName());
                return anonymousUsername; // fallback
            }
        } else {
            // Defensive logging helps debug
            log.errorWithSeparator(CLASS_NAME + ".getLoggedInUserNameForAudit() User is not authenticated: " + auth);
            return anonymousUsername; // fallback or throw exception
        }
    }

    /**
     * Unlike the audit variant this returns null instead of the anonymous name. It does not single
     * out AnonymousAuthenticationToken, so an anonymous String principal is returned as-is.
     */
    public String getLoggedInUserName() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        // Only when user logged in validly
        if (auth == null || !auth.isAuthenticated()) {
            return null;
        }

        Object principal = auth.getPrincipal();
        if (principal instanceof UserDetails) {
            return ((UserDetails) principal).getUsername();
        } else if (principal instanceof String) {
            return (String) principal;
        } else {
            // Defensive fallback for unexpected types (e.g. custom user object)
            log.errorWithSeparator(CLASS_NAME + ".getLoggedInUserName() Unexpected principal type: " + principal.getClass().getName());
        }
        return null;
    }

    public Long getAutoLogoutTimeMinutes() {
        OtherSecrets otherSec = secrets.getOtherSecrets();
        if (otherSec != null && otherSec.isValid()) {
            // Casting to long before the multiplication keeps the product in long arithmetic. For
            // example, 24 hours gives 1440 minutes.
            return (long) otherSec.getJwtTokenExpiryHoursNumber() * 60L;
        } else {
            final String error = CLASS_NAME + ".getAutoLogoutTimeMinutes() Other secrets are NULL/invalid!!, " + otherSec;
            log.errorWithSeparator(error);
            throw new RuntimeException(error);
        }
    }

    /**
     * Issues a signed token for the user that lives as long as the auto-logout time. Its id claim
     * is the key under which the token is kept in Redis, where validation looks it up.
     */
    public String getToken(final String userNameRaw) {
        String userName = verifyUserNameFormat(userNameRaw);
        String tokenId = UUID.randomUUID().toString();
        // For example, 1440 minutes gives 86400 seconds. That value is both the token lifetime and
        // the Redis entry lifetime.
        long ttlSeconds = getAutoLogoutTimeMinutes() * 60L;
        Date issuedAt = new Date();
        // The subject, name and email all carry the normalized user name.
        // JWTUtility.getUsernameFromToken reads the subject back, and getTokenIdFromToken reads
        // the id claim.
        String token = Jwts.builder()
                .issuedAt(issuedAt)
                .expiration(new Date(issuedAt.getTime() + ttlSeconds * 1000L))
                .claim("name", userName)
                .claim("email", userName)
                .claim(UserEnum.JWT_TOKEN_ID_KEY.getValue(), tokenId)
                .subject(userName)
                .issuer("issuer.example")
                .signWith(jwtUtility.getKey())
                .compact();
        // This timestamp is taken separately from issuedAt, so the stored expiry is createdAt plus
        // ttlSeconds and may differ from the token's exp by a few milliseconds.
        LocalDateTime createdAt = LocalDateTime.now();
        redisTokenService.storeToken(new ActiveTokenDto(tokenId, userName, token, createdAt, createdAt.plusSeconds(ttlSeconds), null, null), ttlSeconds);
        return token;
    }
}
