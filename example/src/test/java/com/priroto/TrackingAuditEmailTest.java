/*
 * Checks request tracking, live counts over SSE, audit, email, rate limits and the boot event
 * against the running host, its broker and Redis. The SSE tests read the event stream on an async
 * client and find the server's subscriptions through the private emitters list of
 * BroadCastSSEService. The queues are shared by all tests, so each test first drains the queue it
 * checks and then keeps only the messages carrying its own unique user name. Some steps call
 * services directly or publish events instead of going through HTTP, so that each step can be
 * checked on its own.
 */
package com.priroto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import com.priroto.core.audit.AuditService;
import com.priroto.core.audit.RemoteAuditEventService;
import com.priroto.core.audit.entity.AuditRecord;
import com.priroto.core.email.RemoteEmailUtility;
import com.priroto.core.email.entity.EmailPriority;
import com.priroto.core.email.remote.EmailMessage;
import com.priroto.core.ratelimit.RateLimitProperties;
import com.priroto.core.ratelimit.RateLimitingFilter;
import com.priroto.core.ratelimit.RateLimitingService;
import com.priroto.core.reports.dto.ReportData;
import com.priroto.core.sse.BroadCastSSEService;
import com.priroto.core.sse.requests.ActiveRequestEntryEvent;
import com.priroto.core.sse.requests.HTTPRequestDto;
import com.priroto.core.sse.requests.RequestTrackingService;
import com.priroto.core.stats.users.ActiveUserService;
import com.priroto.core.util.PrirotoUtility;
import com.priroto.core.util.user.UserUtility;

/**
 * Request tracking, live counts over SSE, audit, email, rate limits and the boot event, on the
 * real broker and Redis.
 */
class TrackingAuditEmailTest extends IntegrationTest {

	/**
	 * Queue names the tests read directly with RabbitTemplate; they must match the queues the
	 * library publishes audit records and emails to.
	 */
	static final String AUDIT_QUEUE = "priroto.audit";
	static final String EMAIL_QUEUE = "priroto.email";

	@Autowired
	RabbitTemplate rabbit;
	@Autowired
	RequestTrackingService requestTrackingService;
	@Autowired
	ActiveUserService activeUserService;
	@Autowired
	BroadCastSSEService<?> broadCastSSEService;
	@Autowired
	AuditService auditService;
	@Autowired
	RemoteAuditEventService remoteAuditEventService;
	@Autowired
	RemoteEmailUtility remoteEmailUtility;
	@Autowired
	RateLimitingService rateLimitingService;
	@Autowired
	PrirotoUtility prirotoUtility;
	@Autowired
	UserUtility userUtility;
	@Autowired
	ApplicationEventPublisher publisher;
	/**
	 * The same property RemoteEmailUtility uses to build the verify link, so the expected link can
	 * be rebuilt here.
	 */
	@Value("${priroto.auth.verify.url}")
	String verifyUrl;

	/** The messages of a queue that match, read until it stays empty for a second. */
	<T> List<T> drain(String queue, Class<T> type, Predicate<T> match) {
		List<T> found = new ArrayList<>();
		Object message;
		// Each receive waits up to 1000 ms, and the loop ends at the first wait that finds
		// nothing. Draining therefore takes at least one second and consumes every message,
		// dropping those that do not match.
		while ((message = rabbit.receiveAndConvert(queue, 1000)) != null) {
			// The type check comes first, so messages of other types are skipped instead of
			// failing the cast.
			if (type.isInstance(message) && match.test(type.cast(message))) {
				found.add(type.cast(message));
			}
		}
		return found;
	}

	static String sseData(List<String> lines, String event) {
		List<String> data = new ArrayList<>();
		// Looks for an "event:<name>" line followed by a "data:" line; i + 1 < size keeps the pair
		// in range, so an event line that arrives last waits for a later call.
		for (int i = 0; i + 1 < lines.size(); i++) {
			if (lines.get(i).equals("event:" + event) && lines.get(i + 1).startsWith("data:")) {
				// Strips the five characters of "data:". All values are joined in arrival order,
				// so data 1 followed by data 0 gives "1,0".
				data.add(lines.get(i + 1).substring(5).trim());
			}
		}
		return String.join(",", data);
	}

	@Test
	void trackedRequestsReachRedisAndSseAndLeaveOnExit() throws Exception {
		String token = login(activeUser(uniqueName("tracked"), "pw"), "pw");
		// The private emitters list grows when the server registers a subscription; comparing its
		// size with the earlier count shows that this stream has connected.
		List<?> emitters = (List<?>) ReflectionTestUtils.getField(broadCastSSEService, "emitters");
		int before = emitters.size();
		// The async body handler adds lines on another thread while await polls them, so the list
		// must be thread-safe.
		List<String> lines = new CopyOnWriteArrayList<>();
		HTTP.sendAsync(HttpRequest.newBuilder(URI.create(BASE + "/api/v1/infuser/sse/active-counts"))
				.header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofLines())
				.thenAccept(response -> response.body().forEach(lines::add));
		// Waiting for the subscription first ensures the count changes caused by the next request
		// reach this stream.
		await().atMost(Duration.ofSeconds(10)).until(() -> emitters.size() > before);

		assertThat(http("GET", "/api/v1/infuser/version", null, token).statusCode()).isEqualTo(200);
		// The whole string must match, so some value contains 1 and the last value is 0: the
		// version request was counted and then left.
		await().atMost(Duration.ofSeconds(10)).until(() -> sseData(lines, "activeRequests").matches(".*1.*,0$"));
		assertThat(requestTrackingService.getActiveRequestCount()).isZero();

		// the sign-up flushed Redis (dev), so this test's one login is the one active user
		activeUserService.cleanupInactiveUsers();
		// Matches when the last value is exactly 1, with or without earlier values.
		await().atMost(Duration.ofSeconds(10)).until(() -> sseData(lines, "activeUsers").matches("(.*,)?1"));
	}

	@Test
	void sseSweepDropsEmittersWhoseClientLeft() throws Exception {
		String token = login(activeUser(uniqueName("sweep"), "pw"), "pw");
		List<?> emitters = (List<?>) ReflectionTestUtils.getField(broadCastSSEService, "emitters");
		int before = emitters.size();
		CompletableFuture<HttpResponse<InputStream>> stream = HTTP.sendAsync(HttpRequest.newBuilder(URI.create(BASE + "/api/v1/infuser/sse/active-counts"))
				.header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofInputStream());
		await().atMost(Duration.ofSeconds(10)).until(() -> emitters.size() > before);
		activeUserService.cleanupInactiveUsers();
		// Closing the body drops the client's connection.
		stream.get(10, TimeUnit.SECONDS).body().close();
		await().atMost(Duration.ofSeconds(20)).until(() -> {
			// The private sweep is called on each poll until the emitters list is back to its
			// earlier size, within 20 seconds.
			ReflectionTestUtils.invokeMethod(broadCastSSEService, "cleanupEmitters");
			return emitters.size() == before;
		});
	}

	@Test
	void requestReportListsEntriesUntilTheirExit() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/v1/infuser/report-probe");
		request.setAttribute("requestId", "report-probe");
		// The same entry object is later published as EXIT.
		HTTPRequestDto entry = new HTTPRequestDto(userUtility, prirotoUtility, ActiveRequestEntryEvent.PayLoadType.ENTRY, request, "reporter");
		publisher.publishEvent(new ActiveRequestEntryEvent(entry, ActiveRequestEntryEvent.PayLoadType.ENTRY));
		// The report is read right after publishing, so this relies on the listener handling the
		// event before publishEvent returns.
		ReportData report = requestTrackingService.generateReport();
		assertThat(report.getRows()).anyMatch(row -> row.getValues().contains("/api/v1/infuser/report-probe"));
		assertThat(report.getPageNumber()).isZero();
		// Total equals the rows on page zero, so the report holds all entries on one page.
		assertThat(report.getTotalElements()).isEqualTo(report.getRows().size());
		publisher.publishEvent(new ActiveRequestEntryEvent(entry, ActiveRequestEntryEvent.PayLoadType.EXIT));
		assertThat(requestTrackingService.generateReport().getRows()).noneMatch(row -> row.getValues().contains("/api/v1/infuser/report-probe"));
	}

	@Test
	void loginsMakeActiveUsersAndOneEmailEach() throws Exception {
		String name = activeUser(uniqueName("active-user"), "pw");
		// Clears emails queued earlier, such as this user's sign-up email, so that only the
		// login's email is counted.
		drain(EMAIL_QUEUE, EmailMessage.class, m -> true);
		login(name, "pw");
		ReportData report = activeUserService.generateReport();
		assertThat(report.getRows()).anyMatch(row -> row.getValues().get(0).equals(name));
		assertThat(report.getColumns()).hasSize(6);
		assertThat(report.getPageNumber()).isZero();
		// Exactly one email for this name: the welcome-back email from the login, which is sent
		// asynchronously and so is read after drain's one-second wait.
		assertThat(drain(EMAIL_QUEUE, EmailMessage.class, m -> m.getUserName().equals(name))).hasSize(1);

		userService.logout(name);
		assertThat(activeUserService.generateReport().getRows()).noneMatch(row -> row.getValues().get(0).equals(name));

		String email = uniqueName("google-mail");
		// The auth service on port 8099 mints an ID token for the address; loginSocial with it
		// must queue exactly one email for that address.
		String idToken = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8099/google/mint?email=" + email)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		userService.loginSocial(idToken, "google");
		assertThat(drain(EMAIL_QUEUE, EmailMessage.class, m -> m.getUserName().equals(email))).hasSize(1);

		// sendEmail is asynchronous; drain's wait of at least one second lets the message arrive.
		remoteEmailUtility.sendEmail(EmailPriority.HIGH, name, "Subject", "Body");
		assertThat(drain(EMAIL_QUEUE, EmailMessage.class, m -> m.getUserName().equals(name)))
				.extracting(EmailMessage::getPriority).containsExactly(EmailPriority.HIGH);
	}

	@Test
	void signUpQueuesTheVerifyLinkThatActivatesAMixedCaseName() throws Exception {
		// Upper case in both the prefix and the domain; the service stores and looks up the
		// lowercased name.
		String typed = uniqueName("Mixed").replace("@priroto.test", "@Mail.test");
		String name = typed.toLowerCase();
		String credentials = "{\"username\":\"" + typed + "\",\"password\":\"pw-mixed\"}";
		assertThat(http("POST", "/api/v1/infuser/auth/signup", credentials, null).statusCode()).isEqualTo(200);
		String code = userService.getMyUserDetails(name).getVerificationCode();
		// Built the same way as in RemoteEmailUtility: the configured URL, then "?code=" and the
		// code.
		String link = verifyUrl + "?code=" + code;
		assertThat(drain(EMAIL_QUEUE, EmailMessage.class, m -> m.getUserName().equals(name)))
				.singleElement().satisfies(m -> assertThat(m.getMessage()).contains(link));
		// Following the link must answer the body "true" and activate the account.
		assertThat(HTTP.send(HttpRequest.newBuilder(URI.create(link)).build(), HttpResponse.BodyHandlers.ofString()).body()).isEqualTo("true");
		assertThat(userService.getMyUserDetails(name).isActive()).isTrue();
		// The credentials as typed, in mixed case, must log in once the account is active.
		assertThat(http("POST", "/api/v1/infuser/auth/login", credentials, null).statusCode()).isEqualTo(200);
	}

	@Test
	void auditedRequestsAndCallsReachTheAuditQueue() throws Exception {
		String name = activeUser(uniqueName("audited"), "pw");
		String token = login(name, "pw");
		// Clears audit records from the sign-up and login so that only the next request is
		// counted.
		drain(AUDIT_QUEUE, AuditRecord.class, r -> true);
		// java.net.URI refuses a malformed escape, java.net.URL sends it as it is
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(BASE + "/api/v1/infuser/cloud-provider?q=%zz").openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + token);
		// a header the client sets itself is not its address
		connection.setRequestProperty("X-Forwarded-For", "203.0.113.9");
		assertThat(connection.getResponseCode()).isEqualTo(200);
		List<AuditRecord> records = drain(AUDIT_QUEUE, AuditRecord.class, r -> name.equals(r.getUserEmailId()));
		assertThat(records).singleElement().satisfies(r -> {
			// The entity name is the path without its query string.
			assertThat(r.getEntityName()).isEqualTo("/api/v1/infuser/cloud-provider");
			assertThat(r.getAction()).isEqualTo("GET");
			// The socket address is recorded, not the X-Forwarded-For value.
			assertThat(r.getIpAddress()).isEqualTo("127.0.0.1");
		});
		// Argument order is user, entity name, entity id, action, comments; the check expects
		// "deleteFile" back as the action.
		auditService.logAudit(name, "FileService", "42", "deleteFile", "gone");
		assertThat(drain(AUDIT_QUEUE, AuditRecord.class, r -> name.equals(r.getUserEmailId())))
				.singleElement().satisfies(r -> assertThat(r.getAction()).isEqualTo("deleteFile"));
	}

	@Test
	void rateLimitAnswers429AndAuditsButNeverBlocksUnlimitedPaths() throws Exception {
		RateLimitProperties properties = new RateLimitProperties();
		RateLimitProperties.RateLimitConfig two = new RateLimitProperties.RateLimitConfig();
		two.setLimit(2);
		two.setDuration(Duration.ofMinutes(1));
		RateLimitProperties.RateLimitConfig unlimited = new RateLimitProperties.RateLimitConfig();
		unlimited.setUnlimited(true);
		properties.getPaths().put("/limited", two);
		properties.getPaths().put("/free", unlimited);
		RateLimitingFilter filter = new RateLimitingFilter(rateLimitingService, remoteAuditEventService, properties, prirotoUtility);
		// The third octet comes from nanoTime so that the client address differs between runs and
		// the limit count is not shared with earlier runs.
		String client = "10.9." + System.nanoTime() % 250 + ".1";
		drain(AUDIT_QUEUE, AuditRecord.class, r -> true);
		List<Integer> statuses = new ArrayList<>();
		// Three requests to /limited/a against a limit of two per minute make the third one fail;
		// /free is unlimited, so all three pass.
		for (String path : List.of("/limited/a", "/limited/a", "/limited/a", "/free", "/free", "/free")) {
			MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
			request.setRemoteAddr(client);
			MockHttpServletResponse response = new MockHttpServletResponse();
			// The chain does nothing, and the status of MockHttpServletResponse is 200 by default,
			// so 200 means the filter set no status.
			filter.doFilter(request, response, (req, res) -> { });
			statuses.add(response.getStatus());
		}
		assertThat(statuses).containsExactly(200, 200, 429, 200, 200, 200);
		// Only the rejected request leaves an audit record whose comments name the path.
		assertThat(drain(AUDIT_QUEUE, AuditRecord.class, r -> r.getComments() != null && r.getComments().contains("/limited/a"))).hasSize(1);
	}

	@Test
	void bootEventReachedTheAuthService() throws Exception {
		// The auth service on port 8099 returns the boot events it has received.
		String events = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8099/api/v1/infuser/internal/boot-event")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertThat(events).contains("\"serviceName\":\"priroto-example\"", "\"env\":\"dev\"", "\"buildVersion\":\"1.0.0\"");
	}
}
