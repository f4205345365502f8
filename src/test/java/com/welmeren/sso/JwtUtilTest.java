/*
 * Checks JwtUtil with tokens it generates itself, tokens signed with freshly generated RSA keys, a
 * temporary cacerts file and a local HTTP server that serves a public key. Settings reach JwtUtil
 * as a Spring Environment built by environment(), and JwtUtil(null) is used where no setting is
 * needed. token() is also used by SSOFilterTest to build Bearer and X-JWT-Assertion credentials.
 */
package com.welmeren.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

public class JwtUtilTest {

	/**
	 * Arguments go in key, value pairs, so environment("a", "1") gives {a=1}. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static StandardEnvironment environment(String... keysAndValues) {
		Map<String, Object> settings = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			settings.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		StandardEnvironment env = new StandardEnvironment();
		env.getPropertySources().addFirst(new MapPropertySource("test", settings));
		return env;
	}

	/**
	 * Every token carries the X-Welmeren-App value 789 and is signed by JwtUtil(null), so only the
	 * subject and issuer differ between callers.
	 */
	static String token(String subject, String issuer) {
		JwtPayload payload = new JwtPayload(subject);
		payload.setIssuer(issuer);
		payload.setXWelmerenApp("789");
		return new JwtUtil(null).generateToken(payload);
	}

	@Test
	public void generatedTokenReadsBackAndLicensedIssuerIsRefusedForLogin() throws Exception {
		JwtUtil jwt = new JwtUtil(null);
		String app = token("alice", "app");
		assertEquals("alice", jwt.getSubject(app, true));
		assertEquals("app", jwt.getIssuer(app));
		// For the issuer "app" the 789 that was set reads back as empty, while for "datasul" below
		// it reads back as 789.
		assertEquals("", jwt.getXWelmerenApp(app));
		assertEquals("app", JwtUtil.getClaimValue(JwtUtil.ISSUER, app));

		String datasul = token("super", "datasul");
		assertEquals("super", jwt.getSubject(datasul));
		assertEquals("789", jwt.getXWelmerenApp(datasul));
		// With true as the second argument a "datasul" token must fail; any exception passes, but
		// a returned subject fails the test.
		try {
			jwt.getSubject(datasul, true);
			fail("a licensed issuer's token logged in");
		} catch (Exception expected) {
		}

		// the keystore's password is a setting
		assertNull(new JwtUtil(environment("welmeren.jwt.keystore.password", "another")).generateToken(new JwtPayload("alice")));
	}

	@Test(expected = io.jsonwebtoken.SignatureException.class)
	public void tokenSignedByAnotherKeyIsRefused() throws Exception {
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The signature is valid for the other key, so the failure can come only from the key
		// JwtUtil checks against.
		String forged = Jwts.builder().setSubject("alice").signWith(SignatureAlgorithm.RS256, other.getPrivate()).compact();
		new JwtUtil(null).getSubject(forged, true);
	}

	@Test
	public void certificateFromCacertsByDefaultAlias() throws Exception {
		KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
		// The jks is loaded from the classpath; its certificate under the alias jwtDatasul is
		// copied into an empty store, created by load(null, null), under the alias welmerenca.
		jks.load(JwtUtil.class.getResourceAsStream("/totvskey.jks"), "changeit".toCharArray());
		KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
		cacerts.load(null, null);
		cacerts.setCertificateEntry("welmerenca", jks.getCertificate("jwtDatasul"));

		File javaHome = Files.createTempDirectory("java-home").toFile();
		File security = new File(javaHome, "lib" + File.separator + "security");
		security.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(security, "cacerts"))) {
			cacerts.store(out, "changeit".toCharArray());
		}
		String realJavaHome = System.getProperty("java.home");
		// java.home is a JVM-wide property, so it is pointed at the temporary directory only for
		// the check below and restored in finally even when the assertion fails.
		System.setProperty("java.home", javaHome.getPath());
		try {
			JwtUtil jwt = new JwtUtil(environment("welmeren.jwt.cert.alias", "true", "welmeren.jwt.cert.aliasdefault", "welmerenca"));
			// This passes only if the certificate found in cacerts under welmerenca verifies the
			// signature JwtUtil(null) makes.
			assertEquals("alice", jwt.getSubject(token("alice", "app"), true));
		} finally {
			System.setProperty("java.home", realJavaHome);
		}
	}

	@Test
	public void mingleTokenCheckedWithTheKeyFetchedFromItsUrl() throws Exception {
		KeyPair mingle = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The served JSON holds the public key's X.509 encoding in URL-safe Base64 under "pem".
		byte[] pem = ("{\"pem\":\"" + Base64.getUrlEncoder().encodeToString(mingle.getPublic().getEncoded()) + "\"}").getBytes(StandardCharsets.UTF_8);
		AtomicInteger fetches = new AtomicInteger();
		// Binding to loopback port 0 takes a free port, which becomes part of the
		// welmeren.mingle.url.cert setting below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/cert", exchange -> {
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(200, pem.length);
			exchange.getResponseBody().write(pem);
			exchange.close();
		});
		server.start();
		try {
			String token = Jwts.builder().setSubject("alice").setIssuer("mingle/welmeren").signWith(SignatureAlgorithm.RS256, mingle.getPrivate()).compact();
			JwtUtil jwt = new JwtUtil(environment("welmeren.mingle.url.cert", "http://127.0.0.1:" + server.getAddress().getPort() + "/cert"));
			assertEquals("alice", jwt.getSubject(token));
			assertEquals("mingle/welmeren", jwt.getIssuer(token));

			// a token of another key, just after the key was fetched, fetches it no more
			KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			String forged = Jwts.builder().setSubject("alice").setIssuer("mingle/welmeren").signWith(SignatureAlgorithm.RS256, other.getPrivate()).compact();
			// The forged token is tried twice, and each attempt must end in SignatureException.
			for (int i = 0; i < 2; i++) {
				try {
					jwt.getSubject(forged);
					fail("a token of another key was taken");
				} catch (io.jsonwebtoken.SignatureException expected) {
				}
			}
			// One fetch in all, across the good token and both forged ones: the fetched key is
			// kept, and a signature failure does not fetch it again.
			assertEquals(1, fetches.get());
		} finally {
			server.stop(0);
		}
	}
}
