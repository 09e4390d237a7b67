/*
 * For each of the two path prefixes, a freshly logged-in user calls cloud-provider, version and
 * the flat and recursive dependency audits. The expected version strings and audit notes follow
 * from the Maven repository that IntegrationTest seeds.
 */
package com.priroto;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootVersion;
import org.springframework.core.env.Environment;

/**
 * The self-heal endpoints on both paths, with the look-ups on the local test repository.
 */
class SelfHealTest extends IntegrationTest {

	/**
	 * Supplies the application name and version properties that both version texts must contain.
	 */
	@Autowired
	Environment env;

	@Test
	void cloudProviderVersionAndDependencyAuditOnBothPaths() throws Exception {
		String token = login(activeUser(uniqueName("selfheal"), "pw"), "pw");
		String java = System.getProperty("java.version");
		// 4.2.1 is expected because the seeded metadata of the Spring Boot parent names it as the
		// release.
		String boot = SpringBootVersion.getVersion() + ", Upgrade option: 4.2.1";
		// per path: its application, Java, Spring Boot and library lines
		String[][] paths = {
				{ "/api/v1/infuser", "<b>" + env.getProperty("spring.application.name") + "</b> [dev]: " + env.getProperty("version.number") + " (local)",
						"<b>Java:</b> " + java, "<b>Spring Boot:</b> " + boot, "<b>priroto-lib:</b> 1.0.0" },
				{ "/priroto/api", env.getProperty("priroto.app.name") + ":  " + env.getProperty("version.number") + " (local)",
						"Java: " + java, "Spring Boot: " + boot, "Infuser's Lib: 1.0.0" } };
		for (String[] path : paths) {
			String base = path[0];
			HttpResponse<String> provider = http("GET", base + "/cloud-provider", null, token);
			assertThat(provider.statusCode()).isEqualTo(200);
			assertThat(provider.body()).contains("\"data\":\"Laptop\"");

			String version = http("GET", base + "/version", null, token).body();
			assertThat(version).contains(path[1], path[2], path[3], path[4], "Laptop");

			HttpResponse<String> flat = http("GET", base + "/audit-spring-boot-dependencies", null, token);
			// The attachment name must end in exactly fourteen digits before ".json".
			assertThat(flat.headers().firstValue("Content-Disposition").orElseThrow())
					.matches("attachment; filename=infuser_micro_service_dep_insights_\\d{14}\\.json");
			// The notes follow from the seeded POMs: the a.version property gives 1.1, dep-a's
			// metadata names 1.2, and the range [3.0,4.0) resolves to its lower bound, 3.0.
			assertThat(flat.body()).contains("\"artifactId\" : \"priroto-library\"", "\"artifactId\" : \"dep-a\"",
					"Declared version ${a.version} resolves to 1.1", "Upgrade option: 1.2", "Declared version [3.0,4.0) resolves to 3.0",
					"Declared version null resolves to 4.2.0");

			// dep-a declares dep-b twice: the repeat under the same parent is skipped
			String tree = http("GET", base + "/audit-spring-boot-dependencies?recursive=true", null, token).body();
			// The -1 limit keeps trailing empty pieces, so exactly two pieces means exactly one
			// child with parent3P dep-a, even though dep-a's POM declares dep-b twice.
			assertThat(tree.split("\"parent3P\" : \"dep-a\"", -1)).hasSize(2);
			assertThat(tree).contains("\"recursive\" : true");
		}
	}
}
