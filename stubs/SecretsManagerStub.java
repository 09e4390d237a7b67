/*
 * STAND-IN, not the real service. This small JDK-only server stands in for AWS Secrets Manager,
 * which cannot be reached here. It answers the GetSecretValue calls the AWS SDKs make (JSON 1.1
 * protocol, X-Amz-Target: secretsmanager.GetSecretValue) with the content of
 * secrets/<SecretId>.json beside it, and ResourceNotFoundException for any other name. It checks
 * no signature.
 *
 * Run: java stubs/SecretsManagerStub.java [port] [directory]   (defaults 4584, stubs/secrets)
 * Point the SDK at it: AWS_ENDPOINT_URL_SECRETS_MANAGER=http://127.0.0.1:4584 (or the system
 * property aws.endpointUrlSecretsManager), with any region and keys.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecretsManagerStub {
	static final Pattern SECRET_ID = Pattern.compile("\"SecretId\"\\s*:\\s*\"([^\"]+)\"");

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4584;
		Path directory = Path.of(args.length > 1 ? args[1] : "stubs/secrets");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
			Matcher m = SECRET_ID.matcher(body);
			String name = m.find() ? m.group(1) : "";
			Path file = directory.resolve(name + ".json");
			int status;
			String answer;
			if (!target.endsWith("GetSecretValue")) {
				status = 400;
				answer = "{\"__type\":\"InvalidRequestException\",\"message\":\"Only GetSecretValue is served here\"}";
			} else if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
				status = 400;
				answer = "{\"__type\":\"ResourceNotFoundException\",\"message\":\"Secrets Manager can't find the specified secret.\"}";
			} else {
				String secret = Files.readString(file).trim().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
				status = 200;
				answer = "{\"ARN\":\"arn:aws:secretsmanager:us-east-1:000000000000:secret:" + name + "\",\"Name\":\"" + name
						+ "\",\"VersionId\":\"stub\",\"VersionStages\":[\"AWSCURRENT\"],\"SecretString\":\"" + secret + "\"}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		System.out.println("SecretsManagerStub listening on 127.0.0.1:" + port + ", secrets in " + directory.toAbsolutePath());
	}
}
