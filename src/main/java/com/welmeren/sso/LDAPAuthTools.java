/*
 * Checks a user's password against one of several configured LDAP directories and, on success,
 * fetches the user's login data through ProgressConnector. getAuthenticateLDAPResult maps the
 * domain name to a numeric index. It then either builds the user's DN from a configured user base
 * or finds it by a search bound with manager credentials, and confirms the password with a simple
 * bind as that DN. getLDAPEnv supplies the connection settings for both binds. The result always
 * carries isAuth once the domain is known, and only domain_idx when it is not.
 */
package com.welmeren.sso;

import com.welmeren.framework.progress.connector.ProgressConnector;
import com.welmeren.framework.properties.AdditionalLDAPProperty;
import com.welmeren.framework.properties.WELMERENProperty;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.core.env.Environment;

public class LDAPAuthTools {
	
	private static Logger logger = Logger.getLogger(LDAPAuthTools.class.getName());
	
	/**
	 * Succeeds exactly when the bind does, since creating the InitialDirContext performs the bind;
	 * the context is closed at once because only the outcome matters. A null principal means
	 * searchAuthentication found no entry.
	 */
	private boolean simpleAuthentication(String principal, String password, int domain_idx, Environment env) {
		if (principal == null) {
			return false;
		}
		// An empty password would be accepted by the server as an anonymous bind
		if (password == null || password.isEmpty()) {
			return false;
		}
		// getLDAPEnv runs outside the try, so a missing URL property throws instead of returning
		// false.
		Hashtable<String, String> envLDAP = getLDAPEnv(domain_idx, env);
		envLDAP.put(Context.SECURITY_PRINCIPAL, principal);
		envLDAP.put(Context.SECURITY_CREDENTIALS, password);
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(envLDAP);
			return true;
		} catch (Exception e) {
			logger.log(Level.FINE, "WELMEREN-LOGIN: INFO LDAP Authentication Fail!", e);
			return false;
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e) {
				}
			}
		}		
	}
	

	/**
	 * Binds with the manager DN and looks up the user's DN. It returns null on no URL, no match or
	 * any error, and errors are logged only at FINE.
	 */
	private String searchAuthentication(String username, String password, int domain_idx, Environment env) {
		String url = env.getProperty(WELMERENProperty.SECURITY_LDAP_URL.toString(domain_idx));
		if (url == null) {
			return null;
		}
		Hashtable<String, String> envLDAP = getLDAPEnv(domain_idx, env);
		envLDAP.put(Context.SECURITY_PRINCIPAL, env.getProperty(WELMERENProperty.SECURITY_LDAP_MANAGER_DN.toString(domain_idx)));
		// The manager password is stored Base64-encoded in the settings, and its decoded bytes are
		// read as ISO-8859-1.
		envLDAP.put(Context.SECURITY_CREDENTIALS, new String(Base64.getDecoder().decode(env.getProperty(WELMERENProperty.SECURITY_LDAP_MANAGER_PASSWORD.toString(domain_idx))), StandardCharsets.ISO_8859_1));
		DirContext ctx = null;
		NamingEnumeration<SearchResult> results = null;
		try {
			ctx = new InitialDirContext(envLDAP);
			DirContext welmeren = (DirContext)  ctx.lookup(env.getProperty(WELMERENProperty.SECURITY_LDAP_USER_SEARCH_BASE.toString(domain_idx)));
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// Escaping keeps the username from changing the filter: "(uid={0})" with "a*" becomes
			// "(uid=a\2a)", so the star is matched literally. A null filter property or username
			// raises a NullPointerException that is caught below.
			String filter = env.getProperty(WELMERENProperty.SECURITY_LDAP_USER_SEARCH_FILTER.toString(domain_idx)).replace("{0}", escapeSearchFilter(username));
			results = welmeren.search("", filter, searchControls);
			if (results.hasMoreElements()) {
				SearchResult item = results.next();
				// Only the first match is used; an entry without distinguishedName throws, and the
				// catch turns that into null.
				return item.getAttributes().get("distinguishedName").get().toString();
			} 		        
			else 
				return null;
		}
		catch (Exception e) {
			logger.log(Level.FINE,e.getMessage());
		} finally {
			if (results != null) {
				try {
					results.close();	
				} catch (Exception e) {}
			}
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e) {}
			}
		}
		return null;
	}
	
	// Escapes the characters with special meaning in an LDAP search filter (RFC 4515)
	private String escapeSearchFilter(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Example: "jo(h)n*" becomes "jo\28h\29n\2a".
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Example: domain "CORP" looks up the index property for "corp"; a value of "2" gives 2, while
	 * blank, missing, negative or non-numeric values give -1.
	 */
	private int getDomainIdx(String domain, Environment env) {
		if (domain == null || domain.trim().length() < 1)
			return -1;
		String domainIndex = env.getProperty(AdditionalLDAPProperty.DOMAIN_INDEX.toString(domain.toLowerCase()));
		if (domainIndex == null || domainIndex.trim().length() < 1)
			return -1;
		try {
			int idx = Integer.parseInt(domainIndex);
			if (idx < 0) {
				return -1;
			} else {
				return idx;
			}
		} catch (Exception e)
		{
			logger.log(Level.FINE, "WELMEREN-LOGIN: Error Integer.parseInt(" + domainIndex + ")",e);
			return -1;
		}
	}	
		
	public JSONObject getAuthenticateLDAPResult(String user, String password, String domain, Environment env) throws Exception {
		JSONObject output = new JSONObject();
		boolean isAuth = false;		
		
		int domain_idx = getDomainIdx(domain, env);
		// For an unknown domain the output holds only domain_idx and has no isAuth key.
		if (domain_idx == -1) 
		{
			output.put("domain_idx", domain_idx);
			return output;
		}
		String ldapUserBase = env.getProperty(WELMERENProperty.SECURITY_LDAP_USER_BASE.toString(domain_idx));

		if (ldapUserBase == null) {
			String principal = searchAuthentication(user, password, domain_idx, env);		
			isAuth = simpleAuthentication(principal, password, domain_idx, env);
		}
		else {
			// Rdn.escapeValue escapes DN special characters, so "Smith, J" becomes "CN=Smith\,
			// J,<base>"; a null user yields the literal "CN=null,...".
			String principal = "CN=" + (user == null ? null : Rdn.escapeValue(user)) + "," + env.getProperty(WELMERENProperty.SECURITY_LDAP_USER_BASE.toString(domain_idx));
			isAuth = simpleAuthentication(principal, password, domain_idx, env);
		}
						
		if (isAuth) {
			ProgressConnector progress = new ProgressConnector(env);
			JSONObject input = new JSONObject();
			input.put("username",domain + "\\" + user);
			input.put("encode","yes");
			output = progress.call("fwk/auth/loginServices.p", "authenticateLDAP",input);
			String decode = new String(Base64.getDecoder().decode(output.get("authenticateLDAP").toString()), StandardCharsets.ISO_8859_1);
			JSONParser parser = new JSONParser();
		    output = (JSONObject) parser.parse(decode);
		}
		
		// Added last so the key is present for both outcomes.
		output.put("isAuth", isAuth);							
		return output;
	}
	
	private Hashtable<String, String> getLDAPEnv(int domain_idx, Environment env) {
		Hashtable<String, String> envLDAP = new Hashtable<String, String>();
		envLDAP.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		envLDAP.put(Context.PROVIDER_URL, env.getProperty(WELMERENProperty.SECURITY_LDAP_URL.toString(domain_idx)));
		envLDAP.put(Context.SECURITY_AUTHENTICATION, "simple");
		// The ldaps prefix is matched case-insensitively.
		if (env.getProperty(WELMERENProperty.SECURITY_LDAP_URL.toString(domain_idx)).toUpperCase().startsWith("LDAPS")) {
			envLDAP.put(Context.SECURITY_PROTOCOL, "ssl");
			// System properties are JVM-wide and set only when absent, so the first LDAPS call
			// points keyStore and trustStore at the JRE cacerts for the whole process unless they
			// are already configured.
			if (System.getProperty("javax.net.ssl.keyStore") == null) {
				System.setProperty("javax.net.ssl.keyStore", System.getProperty("java.home") + "/lib/security/cacerts");
			}
			if (System.getProperty("javax.net.ssl.trustStore") == null) {
				System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts");
			}				
			
		}
		return envLDAP;
	}
	
}
