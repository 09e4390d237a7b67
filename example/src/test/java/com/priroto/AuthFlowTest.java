package com.priroto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.priroto.core.exception.access.NoAccessException;
import com.priroto.core.exception.user.UserNotFoundException;
import com.priroto.core.security.common.AuthenticationFilter;
import com.priroto.core.security.common.AuthorizationFilter;
import com.priroto.core.security.common.NewUserCreatedEvent;
import com.priroto.core.security.common.SecurityProperties;
import com.priroto.core.security.common.UserLoggedOutEvent;
import com.priroto.core.security.jwt.ActiveTokenDto;
import com.priroto.core.security.jwt.JWTTokenServiceClient;
import com.priroto.core.security.jwt.RedisTokenService;
import com.priroto.core.security.serviceaccount.ServiceAccountTokenManager;
import com.priroto.core.user.APIUser;
import com.priroto.core.user.UserRepository;
import com.priroto.core.user.dto.AnonymousUser;
import com.priroto.core.user.dto.IUserDto;
import com.priroto.core.user.dto.UserDetailsDto;
import com.priroto.core.user.remote.RemoteUserService;
import com.priroto.core.util.user.UserUtility;

/**
 * Sign-up, login, tokens and authenticated requests, end to end through the example host.
 */
class AuthFlowTest extends IntegrationTest {

	@Autowired
	UserRepository userRepository;
	/**
	 * Records the application events published during the current test; sign-up and logout are
	 * checked against it.
	 */
	@Autowired
	ApplicationEvents events;
	@Autowired
	JWTTokenServiceClient tokenClient;
	@Autowired
	RedisTokenService redisTokenService;
	@Autowired
	ServiceAccountTokenManager serviceAccountTokenManager;
	@Autowired
	RemoteUserService remoteUserService;
	@Autowired
	UserUtility userUtility;
	/**
	 * Raw key access, used to drop cached user entries so the next lookup reloads them, and to
	 * probe that dev clears Redis.
	 */
	@Autowired
	StringRedisTemplate redis;
	@Autowired
	ApplicationContext context;
	@Autowired
	AuthenticationManager authenticationManager;
	/**
	 * These three are only needed to build AuthenticationFilter by hand with its long constructor.
	 */
	@Autowired
	SecurityProperties securityProperties;
	@Autowired
	ApplicationEventPublisher publisher;

	@Test
	void signUpStoresAHashedUserAndActivatesOnce() {
		String name = uniqueName("signup");
		APIUser user = new APIUser();
		user.setUsername(name);
		user.setPassword("secret-1");
		assertThat(userService.signUp(user).getStatusCode().value()).isEqualTo(200);
		APIUser stored = userRepository.findByUsername(name);
		// BCrypt hashes start with "$2", so the stored value is a hash and not the plain password.
		assertThat(stored.getPassword()).startsWith("$2").isNotEqualTo("secret-1");
		assertThat(stored.getVerificationCode()).hasSize(64);
		assertThat(events.stream(NewUserCreatedEvent.class)).anyMatch(e -> e.getUserDetailsDto().getUsername().equals(name));

		APIUser again = new APIUser();
		again.setUsername(name);
		again.setPassword("other");
		// A second sign-up under the same username is answered with 409, whatever the password.
		assertThat(userService.signUp(again).getStatusCode().value()).isEqualTo(409);
		APIUser invalid = new APIUser();
		invalid.setUsername(uniqueName("nopassword"));
		// A user without a password is refused with 422.
		assertThat(userService.signUp(invalid).getStatusCode().value()).isEqualTo(422);

		// The code works once: the second activation returns false, and the user then reads as
		// active.
		assertThat(userService.activate(stored.getVerificationCode())).isTrue();
		assertThat(userService.activate(stored.getVerificationCode())).isFalse();
		assertThat(userService.getMyUserDetails(name).isActive()).isTrue();
	}

	@Test
	void jsonLoginIssuesATokenThatAuthenticatesRequests() throws Exception {
		String name = activeUser(uniqueName("login"), "pw-login");
		HttpResponse<String> ok = http("POST", "/api/v1/infuser/auth/login", "{\"username\":\"" + name + "\",\"password\":\"pw-login\"}", null);
		assertThat(ok.statusCode()).isEqualTo(200);
		assertThat(ok.body()).contains("\"username\":\"" + name + "\"");
		// The header is "Bearer <token>", and substring(7) drops the seven characters of "Bearer
		// ".
		String token = ok.headers().firstValue("Authorization").orElseThrow().substring(7);

		assertThat(http("GET", "/api/v1/infuser/cloud-provider", null, token).statusCode()).isEqualTo(200);
		assertThat(tokenClient.validateToken(token)).isEqualTo(name);
		// A wrong password and an unknown user both get 401, so login does not tell which of the
		// two was wrong.
		assertThat(http("POST", "/api/v1/infuser/auth/login", "{\"username\":\"" + name + "\",\"password\":\"wrong\"}", null).statusCode()).isEqualTo(401);
		assertThat(http("POST", "/api/v1/infuser/auth/login", "{\"username\":\"nobody@priroto.test\",\"password\":\"x\"}", null).statusCode()).isEqualTo(401);
		// A value with three dot-separated parts that is not a valid token still gets 401, with a
		// JSON body carrying the status.
		HttpResponse<String> badToken = http("GET", "/api/v1/infuser/cloud-provider", null, "abc.def.ghi");
		assertThat(badToken.statusCode()).isEqualTo(401);
		assertThat(badToken.body()).contains("\"status\":401");
	}

	@Test
	void authorizationFilterMakesTheTokenOwnerTheLoggedInUser() throws Exception {
		String name = activeUser(uniqueName("authz"), "pw");
		String token = userUtility.getToken(name);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x");
		request.addHeader("Authorization", "Bearer " + token);
		String[] seen = new String[1];
		try {
			// The lambda runs as the rest of the chain, inside the filter, so it reads the
			// logged-in user while the filter's authentication is in place. The one-element array
			// lets the lambda hand the name out, since it cannot assign a local.
			new AuthorizationFilter(authenticationManager, tokenClient).doFilter(request, new MockHttpServletResponse(),
					(req, res) -> seen[0] = userUtility.getLoggedInUserName());
		} finally {
			// Clearing the thread's security context keeps this user from leaking into later tests
			// on the same thread.
			SecurityContextHolder.clearContext();
		}
		assertThat(seen[0]).isEqualTo(name);
	}

	@Test
	void inactiveUsersAreRefusedOutsideDev() throws Exception {
		String name = uniqueName("inactive");
		APIUser user = new APIUser();
		user.setUsername(name);
		user.setPassword("pw");
		// Sign-up without activation leaves the user inactive.
		userService.signUp(user);
		// This child context has the application context as parent and the stage profile active,
		// so the filters built with it see a non-dev profile while other beans still resolve from
		// the parent.
		GenericApplicationContext stage = new GenericApplicationContext(context);
		stage.getEnvironment().setActiveProfiles("stage");
		stage.refresh();
		// the short constructor takes the rest from the context
		for (AuthenticationFilter filter : List.of(new AuthenticationFilter(authenticationManager, stage, userUtility, publisher, securityProperties),
				new AuthenticationFilter(stage, userUtility))) {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/v1/infuser/auth/login");
			request.setContent(("{\"username\":\"" + name + "\",\"password\":\"pw\"}").getBytes());
			// Both constructors must refuse the inactive user with DisabledException under the
			// stage profile.
			assertThatThrownBy(() -> filter.attemptAuthentication(request, new MockHttpServletResponse())).isInstanceOf(DisabledException.class);
		}
		// in dev the same inactive user may log in
		assertThat(http("POST", "/api/v1/infuser/auth/login", "{\"username\":\"" + name + "\",\"password\":\"pw\"}", null).statusCode()).isEqualTo(200);
	}

	@Test
	void validateTokenFollowsTheRedisCache() {
		String name = activeUser(uniqueName("validate"), "pw");
		String token = userUtility.getToken(name);
		// The greedy ".*:" removes everything up to the last colon of the stored key, so "a:b:xyz"
		// leaves "xyz", the token id.
		String tokenId = redisTokenService.getUserTokens(name).iterator().next().replaceAll(".*:", "");
		assertThat(tokenClient.validateToken(token)).isEqualTo(name);
		// an expired cache entry is revoked and refused
		redisTokenService.storeToken(new ActiveTokenDto(tokenId, name, token, LocalDateTime.now().minusHours(2),
				LocalDateTime.now().minusMinutes(1), null, null), 60);
		// Validating against an expired entry returns null and also deletes that entry, as the
		// next line checks.
		assertThat(tokenClient.validateToken(token)).isNull();
		assertThat(redisTokenService.getToken(tokenId)).isNull();
		// a well-signed token that is not cached is refused
		assertThat(tokenClient.validateToken(token)).isNull();
		// An empty token is refused with null rather than an exception.
		assertThat(tokenClient.validateToken("")).isNull();
	}

	@Test
	void activeTokenPrefersTheNewestRedisTokenAndReadsTheRequestToken() {
		String name = uniqueName("active");
		// Three entries for one user: "old" issued an hour ago, "new" issued now, and "expired"
		// with the latest first date but a second date already past.
		redisTokenService.storeToken(new ActiveTokenDto("old-" + name, name, "old-token", LocalDateTime.now().minusHours(1),
				LocalDateTime.now().plusHours(1), null, null), 600);
		redisTokenService.storeToken(new ActiveTokenDto("new-" + name, name, "new-token", LocalDateTime.now(),
				LocalDateTime.now().plusHours(1), null, null), 600);
		redisTokenService.storeToken(new ActiveTokenDto("expired-" + name, name, "expired-token", LocalDateTime.now().plusMinutes(1),
				LocalDateTime.now().minusMinutes(1), null, null), 600);
		// "new-token" wins although "expired" has the later first date, so expired entries are
		// skipped before the newest is picked.
		assertThat(tokenClient.getActiveToken(name)).isEqualTo("new-token");

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("Authorization", "Bearer current-token");
		// Binding a mock request to the thread lets getCurrentRequestToken read its Authorization
		// header; the "Bearer " prefix is stripped.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			assertThat(tokenClient.getCurrentRequestToken()).isEqualTo("current-token");
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
		// With no request bound to the thread, the current token is null.
		assertThat(tokenClient.getCurrentRequestToken()).isNull();
	}

	@Test
	void serviceAccountTokenIsCachedUntilInvalidated() {
		String first = serviceAccountTokenManager.getServiceAccountToken();
		assertThat(serviceAccountTokenManager.getServiceAccountToken()).isEqualTo(first);
		// Invalidation drops the cached token, so the next call must fetch a different one.
		serviceAccountTokenManager.invalidateToken();
		assertThat(serviceAccountTokenManager.getServiceAccountToken()).isNotEqualTo(first);
	}

	@Test
	void userDetailsUpdatesPagingAndLogout() {
		String alice = activeUser(uniqueName("alice"), "pw");
		String bob = activeUser(uniqueName("bob"), "pw");
		// Upper-casing the name still finds the user itself, so the lookup ignores case.
		assertThat(userService.getAnotherUser(alice.toUpperCase(), alice).getUsername()).isEqualTo(alice);
		// A non-admin reading another user gets NoAccessException.
		assertThatThrownBy(() -> userService.getAnotherUser(bob, alice)).isInstanceOf(NoAccessException.class);
		APIUser admin = userRepository.findByUsername(bob);
		admin.setAdmin(true);
		userRepository.save(admin);
		// Bob's cached entry is keyed by his username; deleting it makes the next lookup read the
		// admin flag just saved.
		redis.delete(bob);
		assertThat(userService.getAnotherUser(alice, bob).getUsername()).isEqualTo(alice);
		assertThatThrownBy(() -> userService.getMyUserDetails("nobody@priroto.test")).isInstanceOf(UserNotFoundException.class);

		UserDetailsDto changes = userService.getMyUserDetails(alice);
		changes.setFirstname("Alice");
		// The update is persisted, as the repository read on the next line shows.
		assertThat(userService.updateUser(changes).getFirstname()).isEqualTo("Alice");
		assertThat(userRepository.findByUsername(alice).getFirstname()).isEqualTo("Alice");

		assertThat(userService.findByUserName(alice, PageRequest.of(0, 5)).getContent()).hasSize(1);
		// At least the two users created above exist, whatever other tests added.
		assertThat(userService.findAll(PageRequest.of(0, 1)).getTotalElements()).isGreaterThanOrEqualTo(2);

		userService.logout(alice);
		// Logout publishes a UserLoggedOutEvent naming the user.
		assertThat(events.stream(UserLoggedOutEvent.class)).anyMatch(e -> e.getUserName().equals(alice));
	}

	@Test
	void googleLoginCreatesTheUserOnFirstLogin() throws Exception {
		String email = uniqueName("google");
		// Fetches a signed ID token for this email from the local endpoint on port 8099.
		String idToken = HTTP.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
				"http://127.0.0.1:8099/google/mint?email=" + email)).build(), HttpResponse.BodyHandlers.ofString()).body();
		// The first social login creates the user and answers 200 with a Bearer token in the
		// Authorization header.
		ResponseEntity<UserDetailsDto> first = userService.loginSocial(idToken, "Google");
		assertThat(first.getStatusCode().value()).isEqualTo(200);
		assertThat(first.getHeaders().getFirst("Authorization")).startsWith("Bearer ");
		assertThat(userRepository.findByUsername(email).isSocialLoginUser()).isTrue();
		assertThat(userService.loginSocial(idToken, "Google").getBody().getUsername()).isEqualTo(email);
		// The same valid token under the provider name "github" is refused with 401.
		assertThat(userService.loginSocial(idToken, "github").getStatusCode().value()).isEqualTo(401);
		// A malformed ID token is refused with 401 rather than an exception.
		assertThat(userService.loginSocial("not-a-token", "google").getStatusCode().value()).isEqualTo(401);
	}

	@Test
	void remoteUsersComeFromTheAuthServiceAndAreCached() {
		// Removing the cached entry forces the next lookup to ask the auth service.
		redis.delete("user:admin@priroto.test");
		// The mixed-case name is cached under a lower-cased "user:" key, which the TTL check
		// reads.
		IUserDto admin = remoteUserService.getUser("Admin@priroto.test");
		assertThat(admin.isAdmin()).isTrue();
		// getExpire returns seconds, so the entry lives for at most ten minutes.
		assertThat(redis.getExpire("user:admin@priroto.test")).isBetween(1L, 600L);
		// The name "anonymoususer" resolves to an AnonymousUser.
		assertThat(remoteUserService.getUser("anonymoususer")).isInstanceOf(AnonymousUser.class);
		assertThatThrownBy(() -> remoteUserService.getUserOrThrowException("ghost@priroto.test")).isInstanceOf(UserNotFoundException.class);
		// Unknown users are left out of the batch result while "anonymous" is kept.
		Map<String, IUserDto> users = remoteUserService.getUsers(Set.of("user@priroto.test", "ghost@priroto.test", "anonymous"));
		assertThat(users).containsKeys("user@priroto.test", "anonymous").doesNotContainKey("ghost@priroto.test");

		// a failing batch call falls back to the cached users instead of throwing
		String batch = (String) ReflectionTestUtils.getField(remoteUserService, "userBatchEndpoint");
		// Pointing the batch call at a missing path makes it fail; the finally block restores the
		// field for other tests.
		ReflectionTestUtils.setField(remoteUserService, "userBatchEndpoint", "/no-such-batch");
		try {
			// Only admin@ comes back, from the cache filled above, while the uncached ghost@ is
			// dropped.
			assertThat(remoteUserService.getUsers(Set.of("admin@priroto.test", "ghost@priroto.test"))).containsOnlyKeys("admin@priroto.test");
		} finally {
			ReflectionTestUtils.setField(remoteUserService, "userBatchEndpoint", batch);
		}
	}

	@Test
	void actuatorProxyIsForAdminsOnly() throws Exception {
		// the auth stand-in knows admin@ as an admin and user@ as a plain user
		String admin = activeUser("admin@priroto.test", "pw-admin");
		String user = activeUser("user@priroto.test", "pw-user");
		// The admin token reaches the proxied health endpoint and gets the actuator's JSON body.
		String adminToken = login(admin, "pw-admin");
		HttpResponse<String> ok = http("GET", "/api/v1/infuser/admin/actuator/health", null, adminToken);
		assertThat(ok.statusCode()).isEqualTo(200);
		assertThat(ok.body()).contains("\"status\"");
		// the query reaches the actuator: a metric filtered by a tag no longer offers that tag
		HttpResponse<String> heap = http("GET", "/api/v1/infuser/admin/actuator/metrics/jvm.memory.used?tag=area:heap", null, adminToken);
		assertThat(heap.statusCode()).isEqualTo(200);
		assertThat(heap.body()).contains("jvm.memory.used").doesNotContain("\"tag\":\"area\"");
		// A plain user's token is refused with 403 and a JSON error body.
		HttpResponse<String> denied = http("GET", "/api/v1/infuser/admin/actuator/health", null, login(user, "pw-user"));
		assertThat(denied.statusCode()).isEqualTo(403);
		assertThat(denied.body()).contains("\"status\":403");
	}

	@Test
	void hardeningFiltersRejectMalformedAndRceRequests() throws Exception {
		String token = login(activeUser(uniqueName("hardening"), "pw"), "pw");
		// A malformed path segment is rejected with 400 even with a valid token, while the
		// ordinary route on the next line passes.
		assertThat(http("GET", "/api/v1/infuser/files/0x41", null, token).statusCode()).isEqualTo(400);
		assertThat(http("GET", "/api/v1/infuser/version", null, token).statusCode()).isEqualTo(200);
		assertThat(http("GET", "/actuator/health?q=%24%7Bjndi%7D", null, null).statusCode()).isEqualTo(403);
		// A path ending in cmd.exe is refused with 403 despite a valid token.
		assertThat(http("GET", "/api/v1/infuser/cmd.exe", null, token).statusCode()).isEqualTo(403);
		assertThat(http("GET", "/actuator/health", null, null).statusCode()).isEqualTo(200);
		// A CORS preflight from this origin must be answered with that origin in
		// Access-Control-Allow-Origin.
		HttpResponse<String> preflight = HTTP.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(BASE + "/api/v1/infuser/version"))
				.method("OPTIONS", java.net.http.HttpRequest.BodyPublishers.noBody()).header("Origin", "http://app.example")
				.header("Access-Control-Request-Method", "GET").build(), HttpResponse.BodyHandlers.ofString());
		assertThat(preflight.headers().firstValue("Access-Control-Allow-Origin")).hasValue("http://app.example");
	}

	@Test
	void devClearsRedisWhenAUserIsCreated() {
		redis.opsForValue().set("dev-cache-probe", "x");
		activeUser(uniqueName("flush"), "pw");
		// The probe key is gone after a user is created, so the dev profile clears Redis on user
		// creation.
		assertThat(redis.hasKey("dev-cache-probe")).isFalse();
	}
}
