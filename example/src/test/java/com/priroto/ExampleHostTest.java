package com.priroto;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The whole library starts in the example host against PostgreSQL, Redis, RabbitMQ and the auth
 * stand-in, and guards its routes.
 */
class ExampleHostTest extends IntegrationTest {

	@Test
	void startsAndAnswersUnauthenticatedCallsWith401Json() throws Exception {
		HttpResponse<String> response = http("GET", "/api/v1/infuser/cloud-provider", null, null);
		assertThat(response.statusCode()).isEqualTo(401);
		assertThat(response.body()).contains("\"status\":401");
	}
}
