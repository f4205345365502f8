/*
 * Serves the directory dc=corp,dc=local from example/users.ldif on a free loopback port and
 * rewrites the URL of LDAP domain index 0 in a copy of example/sso.properties to point at it. The
 * directory and the settings are static and built once for the whole class. Most tests call
 * LDAPAuthTools directly through authenticate(). One test goes through the example server with
 * Basic credentials of the form user@domain:password.
 */
package com.welmeren.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.StandardEnvironment;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.welmeren.sso.example.ExampleServer;

// LDAP users of the domain corp (example/sso.properties, example/users.ldif) against an in-memory directory server
public class LDAPAuthToolsTest {

	static InMemoryDirectoryServer directory;
	static Properties settings = new Properties();

	@BeforeClass
	public static void start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=local");
		// A null schema turns off schema checking, so the LDIF entries load without matching any
		// schema definitions.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		directory = new InMemoryDirectoryServer(config);
		// true clears any existing entries before the import.
		directory.importFromLDIF(true, "example/users.ldif");
		directory.startListening();

		try (FileInputStream in = new FileInputStream("example/sso.properties")) {
			settings.load(in);
		}
		// Only index 0's URL is replaced; every other domain setting keeps the file's value.
		settings.setProperty("welmeren.security.ldap.url.0", "ldap://127.0.0.1:" + directory.getListenPort());
	}

	@AfterClass
	public static void stop() {
		// true also closes the connections that are still open.
		directory.shutDown(true);
	}

	/**
	 * The shared settings are copied first, so a userBase set for one call does not leak into the
	 * next. A null userBase keeps whatever the file sets for index 0.
	 */
	static JSONObject authenticate(String user, String password, String domain, String userBase) throws Exception {
		Properties domainSettings = new Properties();
		domainSettings.putAll(settings);
		if (userBase != null) {
			domainSettings.setProperty("welmeren.security.ldap.user.base.0", userBase);
		}
		StandardEnvironment env = new StandardEnvironment();
		env.getPropertySources().addFirst(new PropertiesPropertySource("test", domainSettings));
		return new LDAPAuthTools().getAuthenticateLDAPResult(user, password, domain, env);
	}

	@Test
	public void basicLoginOfAnLdapUserReachesTheAppAsItsInternalUser() throws Exception {
		// ExampleServer.start takes a file path, so the settings with the in-memory directory's
		// URL are written to a temporary file.
		File file = File.createTempFile("sso", ".properties");
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		Server server = ExampleServer.start(0, file.getPath());
		try {
			String orders = "http://127.0.0.1:" + server.getURI().getPort() + "/welmeren-menu" + SSOFilterTest.ORDERS;
			// The LDAP user carol reaches the page as the internal user alice.
			assertTrue(new SSOFilterTest.Browser().page(orders, "Authorization", SSOFilterTest.basic("carol@corp:carolpw")).startsWith("user: alice\n"));
			assertEquals(401, new SSOFilterTest.Browser().get(orders, "Authorization", SSOFilterTest.basic("carol@corp:davepw")).getResponseCode());
			// dave is refused here even with his own password, although his bind succeeds in
			// bindByUserBaseOrAfterTheManagerSearch when the user base is set.
			assertEquals(401, new SSOFilterTest.Browser().get(orders, "Authorization", SSOFilterTest.basic("dave@corp:davepw")).getResponseCode());
		} finally {
			server.stop();
		}
	}

	@Test
	public void bindByUserBaseOrAfterTheManagerSearch() throws Exception {
		// Without a user base, carol is found through the manager settings from the file before
		// her bind.
		JSONObject searched = authenticate("carol", "carolpw", "corp", null);
		assertEquals(true, searched.get("isAuth"));
		assertEquals("alice", searched.get("username"));
		// The domain given as CORP still matches corp.
		assertEquals(true, authenticate("dave", "davepw", "CORP", "ou=users,dc=corp,dc=local").get("isAuth"));
	}

	@Test
	public void wrongOrEmptyPasswordAndUnknownDomainAreRefused() throws Exception {
		assertEquals(false, authenticate("carol", "davepw", "corp", null).get("isAuth"));
		assertEquals(false, authenticate("carol", "davepw", "corp", "ou=users,dc=corp,dc=local").get("isAuth"));
		// An empty password is refused as well.
		assertEquals(false, authenticate("carol", "", "corp", null).get("isAuth"));
		assertEquals(false, authenticate("nobody", "carolpw", "corp", null).get("isAuth"));
		// A domain with no settings gives domain_idx -1.
		assertEquals(-1, authenticate("carol", "carolpw", "other", null).get("domain_idx"));
	}
}
