/*
 * Runs the example server once for the whole class, with example/sso.properties on a free port,
 * and drives it over real HTTP. Browser is a minimal user agent that keeps cookies and never
 * follows redirects, so each 302 and its Location can be checked. Together the tests show the
 * filter sending unauthenticated requests to the login pages and turning a ticket into a session.
 * They cover Basic and Bearer logins, 401 for credentials it cannot accept and 403 for a user that
 * the endpoint data does not allow. They also check that sessions and threads are kept apart, the
 * Fluig redirect, and that logout ends the menu session. ORDERS, Browser and basic are reused by
 * LDAPAuthToolsTest.
 */
package com.welmeren.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.StreamUtils;

import com.welmeren.sso.example.ExampleServer;

// SSOFilter in its host, the example server, with the login stand-in and stubs/progress-data.json
public class SSOFilterTest {

	static final String ORDERS = "/rest/v1/orders/1"; // only alice may use it

	static Server server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = ExampleServer.start(0, "example/sso.properties");
		base = "http://127.0.0.1:" + server.getURI().getPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	// Keeps the cookies of one user agent, follows no redirect
	static class Browser {
		/**
		 * A null store means an in-memory store of this instance, so each new Browser starts with
		 * no cookies and no session.
		 */
		final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

		HttpURLConnection get(String url, String... headers) throws Exception {
			URI uri = URI.create(url);
			HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
			con.setInstanceFollowRedirects(false);
			// Stored cookies are added before the caller's headers, so a caller header named
			// Cookie would replace them, since setRequestProperty overwrites.
			for (Map.Entry<String, List<String>> cookie : cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
				for (String value : cookie.getValue()) {
					con.addRequestProperty(cookie.getKey(), value);
				}
			}
			for (int i = 0; i < headers.length; i += 2) {
				// headers alternates name and value; an odd length throws on the last name.
				con.setRequestProperty(headers[i], headers[i + 1]);
			}
			// getResponseCode sends the request and reads the status without throwing on 4xx or
			// 5xx, so the Set-Cookie headers can then be stored.
			con.getResponseCode();
			cookies.put(uri, con.getHeaderFields());
			return con;
		}

		// Signs in at the login stand-in where url sends to it; gives back the url with the ticket
		String signIn(String url, String username, String... more) throws Exception {
			// The first response redirects to a login URL that already has a query, so parameters
			// are appended with "&", as in ".../login?back_to=...&username=alice".
			String login = get(url).getHeaderField("Location") + "&username=" + username;
			for (String parameter : more) {
				login += "&" + parameter;
			}
			return get(login).getHeaderField("Location");
		}

		String page(String url, String... headers) throws Exception {
			HttpURLConnection con = get(url, headers);
			// The status is asserted first, because getInputStream throws on error statuses.
			assertEquals(200, con.getResponseCode());
			try (InputStream in = con.getInputStream()) {
				return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			}
		}
	}

	static int status(String path, String... headers) throws Exception {
		// A fresh Browser on each call, so no session or cookie is carried between statuses.
		return new Browser().get(base + "/welmeren-menu" + path, headers).getResponseCode();
	}

	static String basic(String userAndPassword) {
		// For example, basic("a:b") gives "Basic YTpi".
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void ticketLoginGivesASessionWithUserAndCompany() throws Exception {
		Browser browser = new Browser();
		HttpURLConnection menu = browser.get(base + "/welmeren-menu/");
		assertEquals(302, menu.getResponseCode());
		assertEquals("no-store", menu.getHeaderField("Cache-Control"));
		// Pages outside the REST path are sent to login-redirect.html with context, while the REST
		// path below goes to /login with back_to.
		assertTrue(menu.getHeaderField("Location").startsWith(base + "/welmeren-login/resources/login-redirect.html?context="));
		assertTrue(browser.get(base + "/welmeren-menu" + ORDERS).getHeaderField("Location").startsWith(base + "/welmeren-login/login?back_to="));

		String withTicket = browser.signIn(base + "/welmeren-menu" + ORDERS + "?a=1", "alice");
		assertTrue(withTicket.contains("ticket="));
		// Following the ticket URL redirects back to the original URL with the ticket removed and
		// the query a=1 kept.
		assertEquals(base + "/welmeren-menu" + ORDERS + "?a=1", browser.get(withTicket).getHeaderField("Location"));
		assertEquals("user: alice\ncompanyId: 10\nfederalId: 12345678000190\n", browser.page(base + "/welmeren-menu" + ORDERS));

		assertEquals(401, status(ORDERS + "?ticket=unknown"));
		// /public/x is served to a client with no credentials, with no user attached.
		assertEquals("no user\n", new Browser().page(base + "/welmeren-menu/public/x"));
	}

	@Test
	public void basicLoginOfAnInternalUser() throws Exception {
		// Both ALICE123 here and alice123 in the concurrency test are accepted.
		assertTrue(new Browser().page(base + "/welmeren-menu" + ORDERS, "Authorization", basic("alice:ALICE123")).startsWith("user: alice\n"));
		// With Hashed-Password: yes, the value after the colon is accepted in place of alice's
		// plain password.
		assertEquals(200, status(ORDERS, "Authorization", basic("alice:8L0lGwgzjCMNQg8zEG+vE6EsrOU="), "Hashed-Password", "yes"));
		assertEquals(401, status(ORDERS, "Authorization", basic("alice:wrong")));
		assertEquals(401, status(ORDERS, "Authorization", basic("nobody:alice123")));
		// bob's credentials are valid, but the endpoint data does not list him, so the answer is
		// 403 rather than 401.
		assertEquals(403, status(ORDERS, "Authorization", basic("bob:bob123")));
	}

	@Test
	public void bearerLoginRefusesLicensedIssuers() throws Exception {
		assertEquals(200, status(ORDERS, "Authorization", "Bearer " + JwtUtilTest.token("alice", "app")));
		// A token in X-JWT-Assertion is read like a Bearer token.
		assertEquals(403, status(ORDERS, "X-JWT-Assertion", JwtUtilTest.token("bob", "app")));
		assertEquals(401, status(ORDERS, "Authorization", "Bearer " + JwtUtilTest.token("alice", "datasul")));
	}

	@Test
	public void concurrentRequestsAreCheckedForTheirOwnUsers() throws Exception {
		// 100 requests from 8 threads interleave alice and bob, each with a fresh Browser. A user
		// leaking from one request into another would show as a 200 for bob or a 403 for alice.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<Integer>> alice = new ArrayList<Future<Integer>>();
			List<Future<Integer>> bob = new ArrayList<Future<Integer>>();
			for (int i = 0; i < 50; i++) {
				alice.add(pool.submit(() -> status(ORDERS, "Authorization", basic("alice:alice123"))));
				bob.add(pool.submit(() -> status(ORDERS, "Authorization", basic("bob:bob123"))));
			}
			for (int i = 0; i < 50; i++) {
				assertEquals(200, alice.get(i).get().intValue());
				assertEquals(403, bob.get(i).get().intValue());
			}
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void eachSessionIsCheckedForItsOwnUser() throws Exception {
		Browser alice = new Browser();
		// Following the ticket URL is what binds alice to this Browser's menu session.
		alice.get(alice.signIn(base + "/welmeren-menu" + ORDERS, "alice"));
		Browser bob = new Browser();
		bob.get(bob.signIn(base + "/welmeren-menu" + ORDERS, "bob"));

		assertTrue(alice.page(base + "/welmeren-menu" + ORDERS).startsWith("user: alice\n"));
		assertEquals(403, bob.get(base + "/welmeren-menu" + ORDERS).getResponseCode());
		// A Bearer token for a user other than the session's user is refused, while the same
		// user's token below passes.
		assertEquals(401, alice.get(base + "/welmeren-menu" + ORDERS, "Authorization", "Bearer " + JwtUtilTest.token("bob", "app")).getResponseCode());
		assertEquals(200, alice.get(base + "/welmeren-menu" + ORDERS, "Authorization", "Bearer " + JwtUtilTest.token("alice", "app")).getResponseCode());
	}

	@Test
	public void fluigCallIsRedirectedToTheProgram() throws Exception {
		File settings = File.createTempFile("fluig", ".properties");
		Files.write(settings.toPath(), "welmeren.progress.stub.data=stubs/progress-data.json\nwelmeren.fluig.integrated=true\n".getBytes(StandardCharsets.ISO_8859_1));
		Server fluig = ExampleServer.start(0, settings.getPath());
		try {
			String menu = "http://127.0.0.1:" + fluig.getURI().getPort() + "/welmeren-menu";
			Browser browser = new Browser();
			// The RelayState is URL-encoded so that its own "&" stays inside the one parameter.
			String withTicket = browser.signIn(menu + "/", "alice", "RelayState=" + URLEncoder.encode("program=pd4000&module=dsp", "UTF-8"));
			// The program and module from the RelayState become the fragment #/module/program on
			// the menu root.
			assertEquals(menu + "/#/dsp/pd4000", browser.get(withTicket).getHeaderField("Location"));
		} finally {
			fluig.stop();
		}
	}

	@Test
	public void menuSessionsEndWithTheirLoginSession() throws Exception {
		Browser browser = new Browser();
		browser.get(browser.signIn(base + "/welmeren-menu/", "alice"));
		assertEquals(200, browser.get(base + "/welmeren-menu" + ORDERS).getResponseCode());

		// Logout invalidates only the login context's session, yet the menu session ends with it.
		browser.get(base + "/welmeren-login/logout");
		HttpURLConnection menu = browser.get(base + "/welmeren-menu/");
		assertEquals(302, menu.getResponseCode());
		assertTrue(menu.getHeaderField("Location").startsWith(base + "/welmeren-login/resources/login-redirect.html?context="));
		assertEquals(302, browser.get(base + "/welmeren-menu" + ORDERS).getResponseCode());
	}
}
