package com.priroto;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.event.RecordApplicationEvents;

import com.priroto.core.security.common.user.UserService;
import com.priroto.core.user.APIUser;

/**
 * One context for every integration test: the example host on a fixed port (the actuator proxy
 * calls its own server.port), against the real services and the auth stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = { "server.port=18080", "logging.level.com.priroto.core=ERROR" })
@RecordApplicationEvents
abstract class IntegrationTest {

	static final String BASE = "http://127.0.0.1:18080";
	static final HttpClient HTTP = HttpClient.newHttpClient();

	@Autowired
	UserService userService;

	static HttpResponse<String> http(String method, String path, String body, String token) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json");
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String uniqueName(String prefix) {
		return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@priroto.test";
	}

	/** Signs a password user up and activates it; answers its name. */
	String activeUser(String name, String password) {
		APIUser user = new APIUser();
		user.setUsername(name);
		user.setPassword(password);
		userService.signUp(user);
		userService.activate(userService.getMyUserDetails(name).getVerificationCode());
		return name;
	}

	/** Logs in through the library's JSON login and answers the bearer token. */
	static String login(String name, String password) throws Exception {
		HttpResponse<String> response = http("POST", "/api/v1/infuser/auth/login",
				"{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}", null);
		return response.headers().firstValue("Authorization").orElseThrow().substring("Bearer ".length());
	}
}
