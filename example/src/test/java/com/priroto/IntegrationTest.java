/*
 * Base for the integration tests: it starts the example host on port 18080, seeds a local Maven
 * repository for the dependency look-ups, and offers request and user helpers. Subclasses inherit
 * the same annotations and properties, so Spring's test context cache can reuse one running host
 * across them. The static block writes the repository and sets the property the look-ups read, and
 * that property must be in place before any look-up runs. The helpers go in a fixed order:
 * uniqueName gives a fresh name, activeUser signs it up and activates it through UserService, and
 * login posts the credentials and returns the bearer token that http then sends.
 */
package com.priroto;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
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
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = { "server.port=18080", "logging.level.com.priroto.core=ERROR",
		"management.endpoints.web.exposure.include=health,info,metrics" })
@RecordApplicationEvents
abstract class IntegrationTest {

	// Must match the server.port property in the annotation; change both together.
	static final String BASE = "http://127.0.0.1:18080";
	// One client shared by every subclass and test.
	static final HttpClient HTTP = HttpClient.newHttpClient();
	// Made absolute so that the file URI set as the repository property names the same folder
	// wherever it is read.
	static final Path MAVEN_REPOSITORY = Path.of("target", "test-maven-repository").toAbsolutePath();

	static {
		// The self-heal look-ups read this local repository, never the internet; they run at start.
		repository("org/springframework/boot/spring-boot-starter-parent", "4.2.0", "<properties><boot.version>4.2.0</boot.version></properties>"
				+ "<dependencyManagement><dependencies><dependency><groupId>org.springframework.boot</groupId>"
				+ "<artifactId>spring-boot-starter-test</artifactId><version>${boot.version}</version></dependency></dependencies></dependencyManagement>");
		// Writing a second version of the same artifact overwrites the folder's
		// maven-metadata.xml, so the last call per artifact names the release; here 4.2.1 becomes
		// the release, with metadata only and no POM.
		repository("org/springframework/boot/spring-boot-starter-parent", "4.2.1", null);
		// The library POM declares dep-a through the a.version property, dep-b with no version
		// (managed there as 2.0), and dep-c as a range whose lower bound is 3.0.
		repository("in/priroto/library/priroto-library", "1.0.0", "<properties><a.version>1.1</a.version></properties>"
				+ "<dependencyManagement><dependencies><dependency><groupId>org.example</groupId><artifactId>dep-b</artifactId>"
				+ "<version>2.0</version></dependency></dependencies></dependencyManagement><dependencies>"
				+ dependency("dep-a", "${a.version}") + dependency("dep-b", null) + dependency("dep-c", "[3.0,4.0)") + "</dependencies>");
		// dep-a 1.1 declares dep-b twice, which the recursive audit must list only once under
		// dep-a.
		repository("org/example/dep-a", "1.1", "<dependencies>" + dependency("dep-b", "2.0") + dependency("dep-b", "2.0") + "</dependencies>");
		// Makes 1.2 the release of dep-a, so the audit of dep-a at 1.1 reports an upgrade option.
		repository("org/example/dep-a", "1.2", null);
		repository("org/example/dep-b", "2.0", "<dependencies/>");
		// dep-c gets metadata but no POM, so a look-up of its model finds nothing.
		repository("org/example/dep-c", "3.0", null);
		// The look-up reads the system property before the environment variable, so this value
		// takes precedence.
		System.setProperty("PRIROTO_MAVEN_REPOSITORY_URL", MAVEN_REPOSITORY.toUri().toString());
	}

	// Every seeded dependency is in group org.example; a null version leaves out the version
	// element, so the audit must resolve it from dependencyManagement.
	static String dependency(String artifactId, String version) {
		return "<dependency><groupId>org.example</groupId><artifactId>" + artifactId + "</artifactId>"
				+ (version == null ? "" : "<version>" + version + "</version>") + "</dependency>";
	}

	/** Writes maven-metadata.xml naming version as the release, and the version's POM when given. */
	static void repository(String path, String version, String pomBody) {
		try {
			Path folder = MAVEN_REPOSITORY.resolve(path);
			// The version folder is created even when no POM is written into it.
			Files.createDirectories(folder.resolve(version));
			Files.writeString(folder.resolve("maven-metadata.xml"), "<metadata><versioning><release>" + version + "</release></versioning></metadata>");
			if (pomBody != null) {
				// The last path segment is the artifactId and the others, joined by dots, are the
				// groupId; for example "org/example/dep-a" at 1.1 gives group org.example and the
				// file dep-a/1.1/dep-a-1.1.pom.
				String[] ga = path.split("/");
				Files.writeString(folder.resolve(version).resolve(ga[ga.length - 1] + "-" + version + ".pom"),
						"<project><modelVersion>4.0.0</modelVersion><groupId>" + String.join(".", java.util.Arrays.copyOf(ga, ga.length - 1))
								+ "</groupId><artifactId>" + ga[ga.length - 1] + "</artifactId><version>" + version + "</version>" + pomBody + "</project>");
			}
		} catch (java.io.IOException e) {
			// A static initializer cannot throw checked exceptions, so the error is rethrown
			// unchecked and class initialization fails.
			throw new java.io.UncheckedIOException(e);
		}
	}

	@Autowired
	UserService userService;

	// Always sends a JSON Content-Type; a null body sends no body and a null token leaves out
	// Authorization. Any status is returned without a check.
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
		// Activation uses the verification code that signUp stored, read back by the same name.
		userService.activate(userService.getMyUserDetails(name).getVerificationCode());
		return name;
	}

	/** Logs in through the library's JSON login and answers the bearer token. */
	static String login(String name, String password) throws Exception {
		HttpResponse<String> response = http("POST", "/api/v1/infuser/auth/login",
				"{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}", null);
		// The token comes from the Authorization response header, not the body; orElseThrow fails
		// the caller when login does not return that header.
		return response.headers().firstValue("Authorization").orElseThrow().substring("Bearer ".length());
	}
}
