/*
 * Manages users over UserRepository: lookup, registration, activation, updates and Google sign-in.
 * A Redis-backed UserRedisService cache is read first and written after each save. Lookups go
 * through getUserRaw, which normalises the name with UserUtility.verifyUserNameFormat and throws
 * UserNotFoundException rather than returning null, so callers that need the not-found case catch
 * it. Registration hashes non-social passwords with BCrypt, stores a verification code that
 * activate later clears, and publishes NewUserCreatedEvent. The class also serves paged user
 * reports and gives Spring Security its login data as a UserDetailsService.
 */
package com.priroto.core.security.common.user;

import com.priroto.core.cache.redis.user.UserRedisService;
import com.priroto.core.email.RemoteEmailUtility;
import com.priroto.core.exception.access.NoAccessException;
import com.priroto.core.exception.user.UserNotFoundException;
import com.priroto.core.logger.ILogger;
import com.priroto.core.reports.IReportService;
import com.priroto.core.security.common.NewUserCreatedEvent;
import com.priroto.core.security.common.UserLoggedInEvent;
import com.priroto.core.security.common.UserLoggedOutEvent;
import com.priroto.core.user.APIUser;
import com.priroto.core.user.UserRepository;
import com.priroto.core.user.dto.UserDetailsDto;
import com.priroto.core.util.user.UserUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import java.security.SecureRandom;

import net.bytebuddy.utility.RandomString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoders;
import org.springframework.stereotype.Service;

@CacheConfig(cacheNames = "priroto-user-cache")
@Service
public class UserService implements IReportService, UserDetailsService {
	private final ILogger log = new ILogger(UserService.class);
	
	private static final String CLASS_NAME = UserService.class.getSimpleName();
	
	/**
	 * This is the raw property, which may list several comma-separated profiles; the "dev" checks
	 * below match if any part of it contains "dev".
	 */
	@Value("${spring.profiles.active}")
	private String activeProfile;
	
	@Value("${priroto.environment}")
	private String environment;
	
	/**
	 * Compared case-insensitively with the provider in loginSocial, and passed to APIUser when a
	 * Google user is created.
	 */
	@Value("${social.login.provider.google}")
	private String socialLoginProviderGoogleKey;
	
	/**
	 * Used both to build the JwtDecoder and when UserUtility checks an ID token.
	 */
	@Value("${socil.login.google.issuer}")
	private String googleIssuerURL;
	
	@Autowired(required=true)
	private UserRepository userRepository;
	
	@Autowired(required=true)
	private RemoteEmailUtility emailUtility;
	
	@Autowired
	private UserRedisService redisUtility;
	
	@Autowired
	private ApplicationEventPublisher eventPublisher;
	
	@Autowired
	private UserUtility userUtility;
	
	private BCryptPasswordEncoder passwordEncoder;
	
	public UserService(BCryptPasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}

	@Override
	public Page<Object> findAll(Specification spec, Pageable pageable) {
		// The double cast widens Page<APIUser> to Page<Object>; the raw Specification is passed
		// through unchecked.
		return (Page<Object>)(Page<?>) userRepository.findAll(spec, pageable);
	}

	@Override
	public Page<Object> findAll(Pageable pageable) {
		Page<APIUser> usersPage =  userRepository.findAll(pageable);
		// The identity map only retypes the page to Page<Object>; the elements and paging data are
		// unchanged.
		return usersPage.map(user -> user);
	}

	@Override
	public Page<Object> findByUserName(final String  usernameRaw, Pageable pageable) {	
		// The name is normalised first so it matches the form createUser stores.
		String userName = userUtility.verifyUserNameFormat(usernameRaw);
		Page<APIUser> usersPage =  userRepository.findByUsername(userName, pageable);
		return usersPage.map(user -> user);
	}

	/**
	 * An admin's user report lists every user.
	 */
	@Override
	public boolean canAdminSeeAll() {
		return true;
	}

	/**
	 * The login's view of an APIUser row: its BCrypt hash and a role from its admin flag.
	 */
	@Override
	public UserDetails loadUserByUsername(final String userNameRaw) {
		try {
			APIUser apiUser = getUserRaw(userNameRaw);
			// A null stored password becomes "" because the builder rejects null. roles() adds the
			// ROLE_ prefix, giving ROLE_ADMIN or ROLE_USER.
			return User.withUsername(apiUser.getUsername())
					.password(apiUser.getPassword() == null ? "" : apiUser.getPassword())
					.roles(apiUser.isAdmin() ? "ADMIN" : "USER")
					.build();
		} catch (UserNotFoundException e) {
			// Turned into Spring's exception so the authentication machinery treats it as an
			// unknown user.
			throw new UsernameNotFoundException(e.getMessage());
		}
	}

	/**
	 * Returns the user's details.
	 * Throws UserNotFoundException if user is not found
	 */
	public UserDetailsDto getMyUserDetails(final String userNameRaw) {
		APIUser apiUser = getUserRaw(userNameRaw);
		UserDetailsDto userDto = new UserDetailsDto();
		userDto.copy(apiUser, userUtility);
		return userDto;
	}
	
	/**
	 * For example, "alice" asking for "ALICE" gets her own details. An admin asking for "bob" gets
	 * bob's. A non-admin gets NoAccessException, and an unknown logged-in user gets
	 * UserNotFoundException from getMyUserDetails.
	 */
	public UserDetailsDto getAnotherUser(final String userNameRaw, final String loggedInUserNameRaw) {	
		String loggedInUserName = userUtility.verifyUserNameFormat(loggedInUserNameRaw);
		String userName = userUtility.verifyUserNameFormat(userNameRaw);
		
		if(loggedInUserName != null && loggedInUserName.equalsIgnoreCase(userName)) {
			return getMyUserDetails(loggedInUserName);
		}
		
		UserDetailsDto loggedInUserDto = getMyUserDetails(loggedInUserName);	
		if(loggedInUserDto != null && loggedInUserDto.isAdmin()) {
			return getMyUserDetails(userName);
		}
		
		throw new NoAccessException("User NOT found/No access : " + userName);
	}
	
	public void logout(final String userNameRaw) {
		// Only announces the logout; nothing in this method touches tokens or the cache.
		eventPublisher.publishEvent(new UserLoggedOutEvent(this, userUtility.verifyUserNameFormat(userNameRaw)));
	}
	
	public boolean activate(final String verificationCode) {
		APIUser user = userRepository.findByVerificationCode(verificationCode);
		
		// Only a matching user that is not yet active is activated. Because the code is cleared
		// below, the same code fails a second time.
		if(user != null && (! user.isActive())) { //valid token, not active yet
			log.error(CLASS_NAME + ".activate()  :: valid verification code"
					+ " :: user name = " + user.getUsername());
			user.setVerificationCode(null);
			user.setActive(true);
			// Activation counts as done only if updateUserRaw saved the user; a null return means
			// a failed check or a failed save.
			return updateUserRaw(user) != null;
		} else {
			log.error(CLASS_NAME + ".activate()  :: invalid verification code = " + verificationCode
					+ " :: user name = " + (user == null ? "User is NULL" : user.getUsername()));
			return false;
		}
	}
	
	/**
	 * Reads the cache first; on a miss it reads the database and caches any hit. Unknown names are
	 * not cached, so each repeat lookup goes to the database.
	 */
	private APIUser getUserRaw(final String userNameRaw) {
		String userName = userUtility.verifyUserNameFormat(userNameRaw);
		APIUser apiUser = redisUtility.getValue(userName);
		
		if(apiUser == null) {
			apiUser = userRepository.findByUsername(userName);
			
			if(apiUser != null) {
				redisUtility.setValue(apiUser);
			}
		}
		
		if(apiUser == null) {
			throw new UserNotFoundException("User not found/No access! :: userName = " + userNameRaw);
		} else {
			return apiUser;
		}
	}

	public UserDetailsDto updateUser(final UserDetailsDto userdto) {
		// getMyUserDetails throws for an unknown user, so that exception is what stops an update
		// of a missing user.
		if(getMyUserDetails(userdto.getUsername()) == null) {
			log.error(CLASS_NAME + ".updateUser()  :: User not found/No access! :: userName = " + userdto.getUsername());
			throw new UserNotFoundException("User not found/No access! :: userName = " + userdto.getUsername());
		}
		
		// Invalid data gives null rather than an exception, so callers must check the result.
		if(! userdto.isValid()) {
			log.error(CLASS_NAME + ".updateUser()  :: User update NOT successful, invalid user data. user name/details = " 
					+ userdto);
			return null;
		}
		
		APIUser apiUser = getUserRaw(userdto.getUsername());
		// The stored entity is changed in place from the DTO before it is saved.
		apiUser.update(userdto);
		
		APIUser updatedAPIUser = updateUserRaw(apiUser);
		if(updatedAPIUser == null) {
			return null;
		}
		
		UserDetailsDto userDto = new UserDetailsDto();
		userDto.copy(updatedAPIUser, userUtility);
		
		return userDto;
	}
	
	/**
	 * Requires an existing, valid user. The database is saved before the cache, so a failed save
	 * leaves the cache untouched and returns null.
	 */
	private APIUser updateUserRaw(final APIUser apiUser)  {
		if(getMyUserDetails(apiUser.getUsername()) == null) {
			log.error(CLASS_NAME + ".updateUserRaw()  :: User not found/No access! :: userName = " + apiUser.getUsername());
			throw new UserNotFoundException("User not found/No access! :: userName = " + apiUser.getUsername());
		}
		
		if(! apiUser.isValid()) {
			log.error(CLASS_NAME + ".updateUserRaw()  :: User update NOT successful, invalid user data. user name/details = " 
					+ apiUser);
			return null;
		}
		
		try {
			userRepository.save(apiUser);
			redisUtility.setValue(apiUser);
			
			return apiUser;
		} catch(Exception e) {
			log.error(CLASS_NAME + ".updateUserRaw() Exception. " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns null for a duplicate name, invalid data or a failed save. A UserNotFoundException
	 * from the lookup is the normal path to creation.
	 */
	private UserDetailsDto createUser(APIUser user) {
		try {
			if(getMyUserDetails(user.getUsername()) != null) {
				log.error(CLASS_NAME +  ".createUser()  :: User Creation/Registration NOT successful, user with same name already exists. user name = " 
						+ user.getUsername());
				return null;
			}
		} catch(UserNotFoundException e) {
			log.warn(CLASS_NAME +  ".createUser()  :: Proceeding to create a user by name = "
					+ user.getUsername() + " :: expected exception, ignore : " + e.getMessage());
		} 
		
		if(! user.isValid()) {
			log.error(CLASS_NAME + ".createUser()  :: User Creation/Registration NOT successful, invalid user data. user name = " 
					+ user);
			return null;
		}
			
		try {
			// Social-login users skip hashing; every other password is stored only as a BCrypt
			// hash.
			if(! user.isSocialLoginUser()) {
				String encodedPassword = passwordEncoder.encode(user.getPassword());
				user.setPassword(encodedPassword);
			}
			
			// Saved in the form every look-up uses.
			user.setUsername(userUtility.verifyUserNameFormat(user.getUsername()));
			// A 64-character code that activate() later matches and clears, from a secure generator.
			String randomCode = new RandomString(64, new SecureRandom()).nextString();
			user.setVerificationCode(randomCode);
			userRepository.save(user);
			// The user is cached only after the database save succeeds.
			redisUtility.setValue(user);
			
		} catch(Exception e) {
			log.error(CLASS_NAME + ".createUser() Exception. " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		
		UserDetailsDto userDto = new UserDetailsDto();
		userDto.copy(user, userUtility);
		// The event goes out only after a successful save, with the DTO built from the saved user.
		eventPublisher.publishEvent(new NewUserCreatedEvent(this, userDto));
		
		return userDto;
	}

	/**
	 * Returns 409 for a name that already exists and 200 when creation succeeds. It returns 422
	 * when createUser returns null, whether from a duplicate, invalid data or a save failure.
	 */
	public ResponseEntity<Object> signUp(APIUser user) {	
		try {
			if(getMyUserDetails(user.getUsername()) != null) {
				log.error(CLASS_NAME + ".signUp():: User Registration not successful! There is an account with that email adress: " 
						+ user.getUsername());
				return ResponseEntity.status(HttpStatus.CONFLICT)
						.body("User Registration not successful! There is an account with that email adress: " 
								+ user.getUsername() + ", try with different user name/email id.");
			}
		} catch(UserNotFoundException e) {
			log.warn(CLASS_NAME +  ".signUp()  :: Proceeding to create a user by name = "
					+ user.getUsername() + " :: expected exception, ignore : " + e.getMessage());
		}
		
		UserDetailsDto createdUser = createUser(user);

		HttpStatus httpStatus = null;
		StringBuffer responseMessage = new StringBuffer();
		if(createdUser != null) {
			httpStatus = HttpStatus.OK;
			// The new-account email is sent only after a successful creation.
			emailUtility.sendEmailNewAccountCreated(createdUser);
			responseMessage.append("User Creation/Registration successfully completed!, " 
					+ user.getUsername() + " successfully created.");
			// Outside dev profiles the message also asks the user to verify by email, matching the
			// login check that blocks inactive users.
			if(activeProfile == null || (! activeProfile.contains("dev")))
				responseMessage.append(" Please check your email and verify, in order to proceed with login!!");
		} else {
			httpStatus = HttpStatus.UNPROCESSABLE_ENTITY;
			responseMessage.append("User Creation/Registration is not successful! "
					+ "There is an account with that email adress/Invalid user details: " 
					+ user.getUsername() + ", try with different user name/email id.");
		}
		
		Map<String, Object> response = new HashMap<>();
		// The body is a two-key map, for example status "success" and data holding the message.
		response.put("status", (createdUser != null) ? "success" : "fail");
		response.put("data", responseMessage.toString());

		return new ResponseEntity(response, httpStatus);
	}
	
	/**
	 * Only the configured Google key is accepted; any other provider, or null, gets 401 with an
	 * empty body.
	 */
	public ResponseEntity<UserDetailsDto> loginSocial(final String idTokenString, final String provider) {
		if(provider != null && provider.equalsIgnoreCase(socialLoginProviderGoogleKey)) {
			return loginGoogle(idTokenString);
		} else {
			return new ResponseEntity(null, new HttpHeaders(), HttpStatus.UNAUTHORIZED);
		}
	}

	private ResponseEntity<UserDetailsDto> loginGoogle(final String idTokenString) {
		UserDetailsDto userDto = null;
		HttpHeaders headers = null;
		HttpStatus httpStatus = HttpStatus.UNAUTHORIZED;
		
		try {
			if (idTokenString != null) {
				// The ID token is decoded and checked against the Google issuer; the user's email
				// becomes the username.
				OidcUser oidcUser = userUtility.getOidcUserByIdTokenString(idTokenString, jwtDecoder(), googleIssuerURL);
				String emailRaw = oidcUser != null ? oidcUser.getEmail() : null;
				String email = userUtility.verifyUserNameFormat(emailRaw);
				
				try {
					userDto = getMyUserDetails(email);
				} catch(UserNotFoundException e) {
					log.warn(CLASS_NAME +  ".loginGoogle()  :: Proceeding to create a user by name = "
							+ email + " :: expected exception, ignore : " + e.getMessage());
				} 
				
				// An unknown but non-blank email is registered on the spot as a social-login user.
				if(userDto == null && email != null && email.trim().length() > 0) {
					APIUser apiUser = new APIUser(email, oidcUser, socialLoginProviderGoogleKey);
					userDto = createUser(apiUser);
				}
				
				if(userDto == null) {
					httpStatus = HttpStatus.UNAUTHORIZED;
					log.error(CLASS_NAME +  ".loginGoogle() Invalid ID token/Authentication issue!! (1)");	
				} else {
					// An inactive user outside dev gets 200 with their details but no
					// Authorization header. Active users, or any user in dev, get a bearer token.
					if(! userDto.isActive()) {
						if(activeProfile == null || (! activeProfile.contains("dev"))) {
							//keep the default value
						} else {
							headers = new HttpHeaders();
							
							String token = userUtility.getToken(email);

							headers.add("Authorization", "Bearer " + token);
							headers.add("Access-Control-Expose-Headers", "Authorization");
						}
					} else {
						headers = new HttpHeaders();
						
						String token = userUtility.getToken(email);

						headers.add("Authorization", "Bearer " + token);
						headers.add("Access-Control-Expose-Headers", "Authorization");
					}
					
					httpStatus = HttpStatus.OK;
					eventPublisher.publishEvent(new UserLoggedInEvent(this, email, new Date()));
				}
			} else {
				httpStatus = HttpStatus.UNAUTHORIZED;
				log.error(CLASS_NAME + ".loginGoogle() Invalid ID token (2) :: idTokenString = " + idTokenString);
			}
		} catch(Exception e) {
			// Any failure in the steps above gives 401.
			httpStatus = HttpStatus.UNAUTHORIZED;
			log.error(CLASS_NAME + ".loginGoogle() Exception for the ID token"
					+ " :: " + e.getMessage());
		}
		
		// The login email goes out once, from RemoteEmailUtility's UserLoggedInEvent listener.
		return new ResponseEntity(userDto, headers, httpStatus);
	}
	
	@Bean
	public JwtDecoder jwtDecoder() {
	    return JwtDecoders.fromIssuerLocation(googleIssuerURL);
	}
}
