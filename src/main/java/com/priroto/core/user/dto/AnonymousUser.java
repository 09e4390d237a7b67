/*
 * Supplies one fixed IUserDto built as a single Spring bean whose username comes from
 * configuration. Every other value is constant: not admin, not active, id -1, no creation date,
 * English as the only content language, blank contact and name parts, fixed AI limits, and zero
 * file storage and file count. init runs after property injection, copies the configured name into
 * userName and aborts bean creation when that name is blank, so getUsername never returns a blank
 * name once the bean is in use.
 */
package com.priroto.core.user.dto;

import com.priroto.core.constants.ContentLanguage;

import jakarta.annotation.PostConstruct;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public final class AnonymousUser implements IUserDto {

    private String userName;
    private static final String CLASS_NAME = AnonymousUser.class.getSimpleName();
    private static final Logger log = LogManager.getLogger(AnonymousUser.class);

    /**
     * Defaults to "anonymoususer" when the property is absent.
     */
    @Value("${priroto.auth.anonymous-username:anonymoususer}")
    private String anonymousUsername;

    public AnonymousUser() {
        log.debug(CLASS_NAME + " constructor called - Spring will ensure only one instance");
    }

    @PostConstruct
    private void init() {
        log.debug("{}.init(): Initializing AnonymousUser with anonymousUsername = {}", CLASS_NAME, anonymousUsername);
        this.userName = anonymousUsername;

        if (userName != null && !userName.trim().isEmpty()) {
            log.debug(CLASS_NAME + ".init() :: anonymousUser initialized with username = " + userName);
        } else {
            // Throwing here fails bean creation, and with it context startup, e.g. for a property
            // set to "   ".
            throw new RuntimeException("Anonymous User Name is null or empty");
        }
    }

    @Override
    public List<String> getContentLanguages() {
        return List.of(ContentLanguage.ENGLISH.getCode());
    }

    @Override
    public String getCountrycode() {
        return "";
    }

    @Override
    public String getPhonenumber() {
        return "";
    }

    /**
     * The configured username doubles as the first name.
     */
    @Override
    public String getFirstname() {
        return userName;
    }

    @Override
    public String getMiddlename() {
        return "";
    }

    @Override
    public String getLastname() {
        return "";
    }

    @Override
    public String getUsername() {
        return userName;
    }

    @Override
    public boolean isAdmin() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getVerificationCode() {
        return "";
    }

    /**
     * -1 is returned as the id, where UserDetailsDto holds 0 when no id is set.
     */
    @Override
    public long getId() {
        return -1;
    }

    @Override
    public Date getCreatedAt() {
        return null;
    }

    @Override
    public long getMaxtokensai() {
        return 200;
    }

    @Override
    public long getMaxapicallsperwindowai() {
        return 300;
    }

    @Override
    public long getMaxcostperwindowaimicrodollars() {
        return 60000;
    }

    /**
     * Zero storage bytes and zero files, unlike the nonzero AI limits above.
     */
    @Override
    public long getMaxfilestoragebytes() {
        return 0;
    }

    @Override
    public long getMaxfilecount() {
        return 0;
    }

    @Override
    public String toString() {
        return CLASS_NAME + "{userName='" + userName + "'}";
    }
}
