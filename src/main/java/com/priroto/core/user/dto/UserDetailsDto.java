/*
 * Holds one user's profile, status, limits and languages, and is the object UserRedisService turns
 * into JSON and back. copy fills it from any IUserDto and passes the username through
 * UserUtility.verifyUserNameFormat, the same call the cache uses to build its keys. Lombok getters
 * and the explicit setters let Jackson write and rebuild every field, while isValid is kept out of
 * the JSON. equals and hashCode depend only on the username, compared without regard to case, so
 * two instances with different ids but the same name are equal.
 */
package com.priroto.core.user.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priroto.core.util.user.UserUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.data.redis.core.RedisHash;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;

@Getter
@NoArgsConstructor
@RedisHash(value = "UserDetailsDto")
public final class UserDetailsDto extends JdkSerializationRedisSerializer implements Serializable, IUserDto {

	/**
	 * Fixed version id for Java serialization; changing it makes earlier serialized forms
	 * unreadable.
	 */
	private static final long serialVersionUID = 443911446941799444L;

	private long id;
	private String username;
	private String firstname;
	private String middlename;
	private String lastname;
	private Date createdAt;
	private String phonenumber;
	private String countrycode;
	private boolean admin;
	private boolean active;
	private long maxtokensai;
	private long maxapicallsperwindowai;
	private long maxcostperwindowaimicrodollars;
	private long maxfilestoragebytes;
	private long maxfilecount;
	private String verificationCode;
	/**
	 * Starts as an empty list, so an instance made by the no-arg constructor returns a non-null
	 * list; copy and setContentLanguages can still replace it with null.
	 */
	private List<String> contentLanguages = new ArrayList<String>();

	/**
	 * Written under this JSON name, and written even when null, since copy never sets this field.
	 */
	@JsonProperty("supportedLanguages")
	@JsonInclude(JsonInclude.Include.ALWAYS)
	private List<Map<String, String>> supportedLanguages;

	/**
	 * Only the three names are set; the id and every limit stay 0, both flags stay false and
	 * contentLanguages stays empty.
	 */
	public static UserDetailsDto getDummyUser(String userName, String firstName, String lastName) {
		UserDetailsDto userDetails = new UserDetailsDto();
		userDetails.firstname = firstName;
		userDetails.lastname = lastName;
		userDetails.username = userName;
		return userDetails;
	}

	/**
	 * A null source leaves every field unchanged. supportedLanguages is not touched, and
	 * contentLanguages takes the source's list reference, so later changes to that list show
	 * through here.
	 */
	public void copy(IUserDto apiUser, UserUtility userUtility) {
		if (apiUser != null) {
			this.id = apiUser.getId();
			this.username = userUtility.verifyUserNameFormat(apiUser.getUsername());
			this.firstname = apiUser.getFirstname();
			this.middlename = apiUser.getMiddlename();
			this.lastname = apiUser.getLastname();
			this.createdAt = apiUser.getCreatedAt();
			this.phonenumber = apiUser.getPhonenumber();
			this.countrycode = apiUser.getCountrycode();
			this.maxtokensai = apiUser.getMaxtokensai();
			this.maxapicallsperwindowai = apiUser.getMaxapicallsperwindowai();
			this.maxcostperwindowaimicrodollars = apiUser.getMaxcostperwindowaimicrodollars();
			this.maxfilestoragebytes = apiUser.getMaxfilestoragebytes();
			this.maxfilecount = apiUser.getMaxfilecount();
			this.admin = apiUser.isAdmin();
			this.active = apiUser.isActive();
			this.verificationCode = apiUser.getVerificationCode();
			this.contentLanguages = apiUser.getContentLanguages();
		}
	}

	public List<String> getContentLanguages() {
		return contentLanguages;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public void setMiddlename(String middlename) {
		this.middlename = middlename;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setMaxtokensai(long maxtokensai) {
		this.maxtokensai = maxtokensai;
	}

	public void setMaxapicallsperwindowai(long maxapicallsperwindowai) {
		this.maxapicallsperwindowai = maxapicallsperwindowai;
	}

	public void setMaxcostperwindowaimicrodollars(long maxcostperwindowaimicrodollars) {
		this.maxcostperwindowaimicrodollars = maxcostperwindowaimicrodollars;
	}

	public void setMaxfilestoragebytes(long maxfilestoragebytes) {
		this.maxfilestoragebytes = maxfilestoragebytes;
	}

	public void setMaxfilecount(long maxfilecount) {
		this.maxfilecount = maxfilecount;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}

	public void setContentLanguages(List<String> contentLanguages) {
		this.contentLanguages = contentLanguages;
	}

	public void setSupportedLanguages(List<Map<String, String>> supportedLanguages) {
		this.supportedLanguages = supportedLanguages;
	}

	@Override
	public long getMaxtokensai() {
		return maxtokensai;
	}

	@Override
	public long getMaxapicallsperwindowai() {
		return maxapicallsperwindowai;
	}

	@Override
	public long getMaxcostperwindowaimicrodollars() {
		return maxcostperwindowaimicrodollars;
	}

	@Override
	public long getMaxfilestoragebytes() {
		return maxfilestoragebytes;
	}

	@Override
	public long getMaxfilecount() {
		return maxfilecount;
	}

	/**
	 * True for any non-empty username, even whitespace only, e.g. " " is valid.
	 */
	@JsonIgnore
	public boolean isValid() {
		return username != null && username.length() != 0;
	}

	/**
	 * A null username hashes to -1; otherwise "Bob" and "BOB" both hash as "bob", matching equals.
	 */
	@Override
	public int hashCode() {
		// Lower-cased, as equals ignores case.
		return username != null ? username.toLowerCase().hashCode() : -1;
	}

	/**
	 * Only the username decides equality; ids, names and limits are ignored.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		// Requires the exact same class, so an IUserDto of another type, such as AnonymousUser, is
		// never equal to this one.
		if ((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}

		// object must be of type UserDetailsDto since we compare class types above
		UserDetailsDto userDetails = (UserDetailsDto) obj;
		// Two instances with null usernames are equal to each other.
		if (userDetails.username == null) {
			return this.username == null;
		}
		return (userDetails.username.equalsIgnoreCase(this.username));
	}

	/**
	 * Lists every field, supportedLanguages included, in the order they are declared.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("UserDetailsDto [id=")
				.append(id).append(", username=")
				.append(username).append(", firstname=")
				.append(firstname)
				.append(", middlename=")
				.append(middlename)
				.append(", lastname=")
				.append(lastname)
				.append(", createdAt=")
				.append(createdAt)
				.append(", phonenumber=")
				.append(phonenumber)
				.append(", countrycode=")
				.append(countrycode)
				.append(", admin=")
				.append(admin)
				.append(", active=")
				.append(active)
				.append(", maxtokensai=")
				.append(maxtokensai)
				.append(", maxapicallsperwindowai=")
				.append(maxapicallsperwindowai)
				.append(", maxcostperwindowaimicrodollars=")
				.append(maxcostperwindowaimicrodollars)
				.append(", maxfilestoragebytes=")
				.append(maxfilestoragebytes)
				.append(", maxfilecount=")
				.append(maxfilecount)
				.append(", verificationCode=")
				.append(verificationCode)
				.append(", contentLanguages=")
				.append(contentLanguages)
				.append(", supportedLanguages=")
				.append(supportedLanguages).append("]")
				.toString();
	}

}
