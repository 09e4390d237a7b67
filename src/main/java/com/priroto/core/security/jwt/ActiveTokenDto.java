/*
 * Holds one issued token's record: its id, owner, raw token string, creation and expiry times, and
 * client agent and address. It is a mutable bean with a no-argument constructor plus setters, a
 * full constructor, and the interface's getters.
 */
package com.priroto.core.security.jwt;

import java.time.LocalDateTime;

/**
 * No field is validated, so any may be null, yet readers in this package call methods on createdAt
 * and expiresAt without null checks.
 */
public class ActiveTokenDto implements IActiveToken {
    private String tokenId;
    private String userName;
    private String token;
    private LocalDateTime createdAt;
    private LocalDateTime expiresAt;
    private String userAgent;
    private String ipAddress;

    // Default constructor
    public ActiveTokenDto() {}

    // Full constructor
    public ActiveTokenDto(String tokenId, String userName, String token, LocalDateTime createdAt,
                       LocalDateTime expiresAt, String userAgent, String ipAddress) {
        // Stores each argument as given, with no checks; LocalDateTime values are immutable, so
        // sharing them with the caller is harmless.
        this.tokenId = tokenId;
        this.userName = userName;
        this.token = token;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.userAgent = userAgent;
        this.ipAddress = ipAddress;
    }

    // Setters
    public void setTokenId(String tokenId) { this.tokenId = tokenId; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setToken(String token) { this.token = token; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setExpiresAt(LocalDateTime expiresAt) { this.expiresAt = expiresAt; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    // Getters from interface
    @Override
    public String getTokenId() { return tokenId; }
    @Override
    public String getUserName() { return userName; }
    @Override
    public String getToken() { return token; }
    @Override
    public LocalDateTime getCreatedAt() { return createdAt; }
    @Override
    public LocalDateTime getExpiresAt() { return expiresAt; }
    @Override
    public String getUserAgent() { return userAgent; }
    @Override
    public String getIpAddress() { return ipAddress; }
}
