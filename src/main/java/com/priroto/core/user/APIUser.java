package com.priroto.core.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.security.oauth2.core.oidc.user.OidcUser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priroto.core.user.dto.IUserDto;
import com.priroto.core.user.dto.UserDetailsDto;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user account. Password users keep a BCrypt hash; social-login users have no password and
 * carry the name of their provider.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class APIUser implements IUserDto, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String username;
	private String password;
	private String verificationCode;
	private boolean active;
	private boolean admin;
	private String firstname;
	private String middlename;
	private String lastname;
	private String phonenumber;
	private String countrycode;
	private Date createdAt;
	private String socialLoginProvider;
	private long maxtokensai;
	private long maxapicallsperwindowai;
	private long maxcostperwindowaimicrodollars;
	private long maxfilestoragebytes;
	private long maxfilecount;
	@ElementCollection(fetch = FetchType.EAGER)
	private List<String> contentLanguages = new ArrayList<>();

	/**
	 * A user created from a verified social login: active when the provider verified the email.
	 * JSON binding (sign-up) uses the no-argument constructor instead.
	 */
	@JsonIgnore
	public APIUser(String email, OidcUser oidcUser, String provider) {
		this.username = email;
		this.firstname = oidcUser.getGivenName();
		this.lastname = oidcUser.getFamilyName();
		this.active = Boolean.TRUE.equals(oidcUser.getEmailVerified());
		this.socialLoginProvider = provider;
	}

	@PrePersist
	void createdAt() {
		this.createdAt = new Date();
	}

	public boolean isSocialLoginUser() {
		return socialLoginProvider != null && !socialLoginProvider.isBlank();
	}

	/**
	 * A user name is required, and a password unless the user signs in through a provider.
	 */
	public boolean isValid() {
		return username != null && !username.isBlank() && (isSocialLoginUser() || (password != null && !password.isEmpty()));
	}

	/**
	 * Takes the profile fields a user may change; name, password, flags and limits stay.
	 */
	public void update(UserDetailsDto dto) {
		this.firstname = dto.getFirstname();
		this.middlename = dto.getMiddlename();
		this.lastname = dto.getLastname();
		this.phonenumber = dto.getPhonenumber();
		this.countrycode = dto.getCountrycode();
		if (dto.getContentLanguages() != null) {
			this.contentLanguages = new ArrayList<>(dto.getContentLanguages());
		}
	}

	@Override
	public String toString() {
		return "APIUser [id=" + id + ", username=" + username + ", active=" + active + ", admin=" + admin
				+ ", socialLoginProvider=" + socialLoginProvider + "]";
	}
}
