/*
 * Reads and checks this application's own HMAC-signed tokens. Callers pass a raw token string to
 * getUsernameFromToken or getTokenIdFromToken, and both go through getClaims. getClaims cleans the
 * string with sanitizeToken, then isValidJWTFormat screens it for three non-empty Base64URL
 * segments, then the jjwt parser verifies it against the key from getKey. getKey rebuilds the key
 * from the secrets service on every call, and UserUtility signs with the same key, so a token
 * verifies only while that secret is unchanged. Failures inside getClaims are logged and returned
 * as null, not thrown.
 */
package com.priroto.core.util.user;

import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.SecretsService;
import com.priroto.core.secrets.dto.OtherSecrets;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import jakarta.servlet.http.HttpServletRequest;

import javax.crypto.SecretKey;

import org.springframework.stereotype.Component;

/**
 * A Spring singleton that keeps no per-request state, so one instance serves concurrent callers.
 */
@Component
public class JWTUtility {

    /**
     * This is the source of the signing secret, and it is read again on every getKey call.
     */
    private final SecretsService secrets;
    private ILogger log = new ILogger(JWTUtility.class);
    private static final String CLASS_NAME = JWTUtility.class.getSimpleName();

    public JWTUtility(SecretsService secrets) {
        this.secrets = secrets;
    }

    /**
     * Returns the subject claim, which UserUtility.getToken sets to the normalized user name. It
     * returns null when the token is missing, badly shaped, expired or wrongly signed.
     */
    public String getUsernameFromToken(final String token) {
        try {
            Jws<Claims> claimsJws = getClaims(token);
            if (claimsJws == null) {
                return null;
            }
            return claimsJws.getPayload().getSubject();
        } catch (Exception e) {
            log.error(CLASS_NAME + ".getUsernameFromToken() :: Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * The typed get requires the token-id claim to be a String. A type mismatch throws a
     * JwtException subtype and yields null, and a missing claim also comes back as null.
     */
    public String getTokenIdFromToken(String token) {
        try {
            Jws<Claims> claimsJws = getClaims(token);
            if (claimsJws == null) {
                return null;
            }
            return claimsJws.getPayload().get(UserEnum.JWT_TOKEN_ID_KEY.getValue(), String.class);
        } catch (JwtException e) {
            return null;
        }
    }

    /**
     * For example, the header "Bearer abc.def.ghi" gives "abc.def.ghi". The prefix match is
     * case-sensitive, so "bearer x" or an absent header gives null.
     */
    public static final String getTokenFromRequest(HttpServletRequest request) {
        String bearerToken = request.getHeader("Authorization");
        if (bearerToken != null && bearerToken.startsWith("Bearer ")) {
            return bearerToken.substring(7);
        }
        return null;
    }

    /**
     * Keys.hmacShaKeyFor picks the HMAC-SHA variant from the decoded length and rejects keys
     * shorter than 256 bits. The stored secret must therefore be Base64URL text of at least 32
     * bytes.
     */
    public SecretKey getKey() {
        OtherSecrets otherSec = secrets.getOtherSecrets();
        if (otherSec != null && otherSec.isValid()) {
            return Keys.hmacShaKeyFor(Decoders.BASE64URL.decode(otherSec.getJwttokensecret()));
        } else {
            final String error = CLASS_NAME + ".getKey() Other secrets are NULL/invalid!!, " + otherSec;
            log.errorWithSeparator(error);
            // This throws rather than returning null. Inside getClaims, the generic catch absorbs
            // it and turns it into null.
            throw new RuntimeException(error);
        }
    }

    // Enhanced sanitization method
    private String sanitizeToken(final String token) {
        // getClaims already rejects null, so this check only matters for other callers.
        if (token == null) {
            return null;
        }

        // Remove whitespace
        String sanitized = token.trim();

        // Handle multiple "Bearer" prefixes and prefixes with/without space
        while (sanitized.startsWith("Bearer ")) {
            // Repeated prefixes peel off one at a time, for example "Bearer  Bearer x" becomes
            // "Bearer x" and then "x".
            sanitized = sanitized.substring(7).trim();
            log.debug(CLASS_NAME + ".sanitizeToken() :: Removed 'Bearer ' prefix");
        }

        // Handle "Bearer" without space (edge case)
        while (sanitized.startsWith("Bearer")) {
            // This runs after the spaced loop and strips a glued prefix, so "Bearerabc" becomes
            // "abc".
            sanitized = sanitized.substring(6).trim();
            log.debug(CLASS_NAME + ".sanitizeToken() :: Removed 'Bearer' prefix (no space)");
        }

        // Remove any control characters and all whitespace
        sanitized = sanitized.replaceAll("[\\x00-\\x1F\\x7F]", "").replaceAll("\\s+", "");

        // Check the original token for multiple "Bearer" occurrences
        if (token.indexOf("Bearer") != token.lastIndexOf("Bearer")) {
            log.debug(CLASS_NAME + ".sanitizeToken() :: Multiple 'Bearer' prefixes found in token!");
        }

        return sanitized;
    }

    /**
     * A cheap structural screen that runs before any cryptography. It checks the segment count and
     * decodability only and never parses the JSON inside.
     */
    private boolean isValidJWTFormat(final String token) {
        if (token == null || token.trim().isEmpty()) {
            return false;
        }

        try {
            // JWT should have exactly 3 parts separated by dots
            String[] tokenParts = token.split("\\.");
            if (tokenParts.length != 3) {
                log.debug(CLASS_NAME + ".isValidJWTFormat() :: Invalid part count: " + tokenParts.length);
                return false;
            }

            // Each part should be non-empty and valid Base64URL
            for (int i = 0; i < tokenParts.length; i++) {
                if (tokenParts[i].isEmpty()) {
                    log.debug(CLASS_NAME + ".isValidJWTFormat() :: Empty part at index: " + i);
                    return false;
                }

                try {
                    // The decoded bytes are discarded because only decodability matters. A decode
                    // failure of another exception type falls to the outer catch and also gives
                    // false.
                    Decoders.BASE64URL.decode(tokenParts[i]);
                } catch (IllegalArgumentException e) {
                    log.debug(CLASS_NAME + ".isValidJWTFormat() :: Invalid Base64URL at part " + i + ": " + e.getMessage());
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            log.error(CLASS_NAME + ".isValidJWTFormat() :: Exception validating token format: " + e.getMessage());
            return false;
        }
    }

    // Enhanced getClaims method with better error handling
    private Jws<Claims> getClaims(final String token) {
        // A whitespace-only token counts as empty here.
        if (token == null || token.trim().isEmpty()) {
            log.warn(CLASS_NAME + ".getClaims() :: Token is null or empty");
            return null;
        }

        // Debug logging to understand what we're receiving
        final String tokenPreview = token.length() > 50 ? token.substring(0, 50) + "..." : token;
        log.debug(CLASS_NAME + ".getClaims() :: Raw token: [{"+tokenPreview+"}]");

        // Count occurrences of "Bearer"
        int bearerCount = token.split("Bearer", -1).length - 1;
        if (bearerCount > 1) {
            log.debug(CLASS_NAME + ".getClaims() :: Found {"+bearerCount+"} 'Bearer' occurrences in token");
        }

        try {
            // Sanitize the token first to handle any 'Bearer' prefix cases
            final String jwtToken = sanitizeToken(token);

            if (jwtToken == null || jwtToken.isEmpty()) {
                log.warn(CLASS_NAME + ".getClaims() :: Token is empty after sanitization");
                return null;
            }

            // Debug logging after sanitization
            final String jwtPreview = jwtToken.length() > 50 ? jwtToken.substring(0, 50) + "..." : jwtToken;
            log.debug(CLASS_NAME + ".getClaims() :: Sanitized token: [{"+jwtPreview+"}]");

            // Basic JWT format validation
            if (!isValidJWTFormat(jwtToken)) {
                log.warn(CLASS_NAME + ".getClaims() :: Invalid JWT format after sanitization, token = " + tokenPreview);
                log.warn(CLASS_NAME + ".getClaims() :: Invalid JWT format after sanitization, jwtToken = " + jwtPreview);
                return null;
            }

            // parseSignedClaims checks the signature with getKey's key, rejects unsigned tokens
            // and enforces exp. Any exception from getKey reaches the final generic catch.
            return Jwts.parser()
                   .verifyWith(getKey())
                   .build()
                   .parseSignedClaims(jwtToken);

        } catch (ExpiredJwtException e) {
            // This handler sits before the generic Exception handler, so expired tokens are logged
            // at warn level instead of error.
            log.warn(CLASS_NAME + ".getClaims() :: JWT expired: " + e.getMessage());
            return null;
        } catch (SignatureException e) {
            log.error(CLASS_NAME + ".getClaims() :: Invalid JWT signature: " + e.getMessage());
            log.error(CLASS_NAME + ".getClaims() :: Token preview: [{"+tokenPreview+"}]");
            return null;
        } catch (MalformedJwtException e) {
            log.error(CLASS_NAME + ".getClaims() :: Malformed JWT: " + e.getMessage());
            log.error(CLASS_NAME + ".getClaims() :: Token preview: [{"+tokenPreview+"}]");
            return null;
        } catch (Exception e) {
            log.error(CLASS_NAME + ".getClaims() :: Exception: " + e.getMessage());
            log.error(CLASS_NAME + ".getClaims() :: Token preview: [{"+tokenPreview+"}]");
            return null;
        }
    }
}
