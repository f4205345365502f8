/*
 * Stand-in for the settings keys of the maker's framework (com.welmeren.framework), which is not to be had:
 * the key that gives the index of an LDAP domain's settings.
 */
package com.welmeren.framework.properties;

public enum AdditionalLDAPProperty {
	DOMAIN_INDEX("welmeren.security.ldap.domain.index");

	private final String key;

	AdditionalLDAPProperty(String key) {
		this.key = key;
	}

	public String toString(String domain) {
		return key + "." + domain;
	}
}
