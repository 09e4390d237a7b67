/*
 * Read-only view of a stored token record, implemented by ActiveTokenDto and returned by Redis
 * lookups.
 */
package com.priroto.core.security.jwt;

import java.time.LocalDateTime;

public interface IActiveToken {

    String getTokenId();
    String getUserName();
    String getToken();
    LocalDateTime getCreatedAt();
    LocalDateTime getExpiresAt();
    String getUserAgent();
    String getIpAddress();

}
