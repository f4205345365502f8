/*
 * Stand-in for the settings keys of the maker's framework (com.welmeren.framework), which is not to be had:
 * only the LDAP keys that LDAPAuthTools reads, one set for each domain index.
 */
package com.welmeren.framework.properties;

public enum WELMERENProperty {
	SECURITY_LDAP_URL("welmeren.security.ldap.url"),
	SECURITY_LDAP_MANAGER_DN("welmeren.security.ldap.manager.dn"),
	SECURITY_LDAP_MANAGER_PASSWORD("welmeren.security.ldap.manager.password"),
	SECURITY_LDAP_USER_SEARCH_BASE("welmeren.security.ldap.user.search.base"),
	SECURITY_LDAP_USER_SEARCH_FILTER("welmeren.security.ldap.user.search.filter"),
	SECURITY_LDAP_USER_BASE("welmeren.security.ldap.user.base");

	private final String key;

	WELMERENProperty(String key) {
		this.key = key;
	}

	public String toString(int domainIndex) {
		return key + "." + domainIndex;
	}
}
