/*
 * STAND-IN, not the real service. This small JDK-only server stands in for the remote auth/user
 * service that the library calls at priroto.auth.url, and for the Google sign-in issuer
 * (socil.login.google.issuer), neither of which can be reached here.
 *
 *   POST .../login                     service-account login; answers "Authorization: Bearer <JWT>"
 *   GET  .../user/{name}/active-token  {"token": "<JWT for name>"}
 *   GET  .../user/{name}               a user of users.json, 404 when unknown
 *   POST .../users/batch               ["a","b"] -> {"a": {...}} for the known names
 *   POST /api/v1/infuser/internal/boot-event   records the event; GET lists the recorded ones
 *   GET  /google/.well-known/openid-configuration, /google/jwks   OIDC discovery and keys
 *   GET  /google/mint?email=x[&verified=false]  an RS256 ID token for x from this issuer
 *
 * Run: java stubs/AuthStub.java [port] (default 8099). The service account is
 * STUB_SERVICE_ACCOUNT / STUB_SERVICE_PASSKEY (default svc-account / svc-passkey). Service tokens
 * are HS256 with the secret the services share, STUB_JWT_SECRET (default: example/'s
 * priroto.jwt.jwttokensecret); ID tokens are RS256 with this issuer's own key.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthStub {
	static final Pattern USERNAME = Pattern.compile("\"username\"\\s*:\\s*\"([^\"]*)\"");
	static final Pattern PASSWORD = Pattern.compile("\"password\"\\s*:\\s*\"([^\"]*)\"");
	static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");
	static final Map<String, String> users = new LinkedHashMap<>();
	static final List<String> bootEvents = new ArrayList<>();
	static KeyPair keys;
	static String issuer;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		issuer = "http://127.0.0.1:" + port + "/google";
		Path usersFile = Path.of(System.getProperty("stub.users", Path.of(AuthStub.class.getProtectionDomain()
				.getCodeSource().getLocation().toURI()).getParent().resolve("users.json").toString()));
		if (!Files.exists(usersFile)) {
			usersFile = Path.of("stubs", "users.json");
		}
		for (String line : Files.readAllLines(usersFile)) {
			Matcher m = USERNAME.matcher(line);
			if (m.find()) {
				users.put(m.group(1).toLowerCase(), line.trim().replaceAll(",$", ""));
			}
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AuthStub::handle);
		server.start();
		System.out.println("AuthStub listening on 127.0.0.1:" + port + " with " + users.size() + " users");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m;
			// This discovery document lists far fewer fields than Google's, and its
			// authorization_endpoint has no route here, so requests to it get the 404 at the end.
			if (path.equals("/google/.well-known/openid-configuration")) {
				send(ex, 200, "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + "/jwks\",\"authorization_endpoint\":\""
						+ issuer + "/auth\",\"response_types_supported\":[\"id_token\"],\"subject_types_supported\":[\"public\"],"
						+ "\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
			} else if (path.equals("/google/jwks")) {
				RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
				send(ex, 200, "{\"keys\":[{\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"kid\":\"stub\",\"n\":\"" + b64(unsigned(pub.getModulus()))
						+ "\",\"e\":\"" + b64(unsigned(pub.getPublicExponent())) + "\"}]}");
			} else if (path.equals("/google/mint")) {
				// Google has no such route. Here any caller gets a signed ID token for any email,
				// with aud fixed at priroto instead of an OAuth client ID, a random sub, fixed
				// given and family names, and email_verified true unless verified=false.
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				String email = q.getOrDefault("email", "someone@example.com");
				send(ex, 200, jwt("\"iss\":\"" + issuer + "\",\"aud\":\"priroto\",\"sub\":\"" + UUID.randomUUID() + "\",\"email\":\"" + email
						+ "\",\"email_verified\":" + !"false".equals(q.get("verified")) + ",\"given_name\":\"Given\",\"family_name\":\"Family\""));
			} else if (path.endsWith("/internal/boot-event")) {
				if (method.equals("POST")) {
					synchronized (bootEvents) {
						bootEvents.add(body);
					}
					send(ex, 200, "{}");
				} else {
					synchronized (bootEvents) {
						send(ex, 200, "[" + String.join(",", bootEvents) + "]");
					}
				}
			} else if (method.equals("POST") && path.endsWith("/login")) {
				Matcher u = USERNAME.matcher(body), p = PASSWORD.matcher(body);
				String name = u.find() ? u.group(1) : "";
				String pass = p.find() ? p.group(1) : "";
				if (name.equals(env("STUB_SERVICE_ACCOUNT", "svc-account")) && pass.equals(env("STUB_SERVICE_PASSKEY", "svc-passkey"))) {
					ex.getResponseHeaders().add("Authorization", "Bearer " + serviceToken(name));
					send(ex, 200, "{\"username\":\"" + name + "\"}");
				} else {
					send(ex, 401, "{\"message\":\"bad credentials\"}");
				}
			} else if ((m = Pattern.compile(".*/user/([^/]+)/active-token").matcher(path)).matches()) {
				send(ex, 200, "{\"token\":\"" + serviceToken(m.group(1)) + "\"}");
			} else if (method.equals("POST") && path.endsWith("/users/batch")) {
				List<String> found = new ArrayList<>();
				Matcher s = STRING.matcher(body);
				while (s.find()) {
					String user = users.get(s.group(1).toLowerCase());
					if (user != null) {
						found.add("\"" + s.group(1) + "\":" + user);
					}
				}
				send(ex, 200, "{" + String.join(",", found) + "}");
			} else if ((m = Pattern.compile(".*/user/([^/]+)").matcher(path)).matches()) {
				String user = users.get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).toLowerCase());
				send(ex, user == null ? 404 : 200, user == null ? "{\"message\":\"User not found\"}" : user);
			} else {
				send(ex, 404, "{\"message\":\"no such stub route\"}");
			}
		} catch (Exception e) {
			send(ex, 500, "{\"message\":\"" + e.getMessage() + "\"}");
		}
	}

	static String env(String name, String fallback) {
		String value = System.getenv(name);
		return value == null ? fallback : value;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}

	/** An RS256 JWT with the given claims plus iat and a one-hour exp. */
	static String jwt(String claims) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String header = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"stub\"}".getBytes(StandardCharsets.UTF_8));
		String payload = b64(("{" + claims + ",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}").getBytes(StandardCharsets.UTF_8));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
		return header + "." + payload + "." + b64(signature.sign());
	}

	/** An HS256 token for name, signed with the secret shared with the services. */
	static String serviceToken(String name) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		String payload = b64(("{\"sub\":\"" + name + "\",\"jti\":\"" + UUID.randomUUID() + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}").getBytes(StandardCharsets.UTF_8));
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
		mac.init(new javax.crypto.spec.SecretKeySpec(Base64.getUrlDecoder().decode(env("STUB_JWT_SECRET", "IrErlBs1EvYuNZdVS01z769mHXSi7yBNuKpARp1KdJk")), "HmacSHA256"));
		return header + "." + payload + "." + b64(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.US_ASCII)));
	}

	static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	static String b64(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
