/*
 * Stand-in for the settings keys of the maker's framework (com.welmeren.framework), which is not to be had:
 * the key that turns the Fluig integration on.
 */
package com.welmeren.framework.properties;

public enum FluigProperty {
	FLUIG_INTEGRATED("welmeren.fluig.integrated");

	private final String key;

	FluigProperty(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
