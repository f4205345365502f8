/*
 * Serializable holder of the values that JwtUtil.generateToken copies into a token. The subject
 * becomes the standard sub claim, and the other three fields become custom claims.
 */
package com.welmeren.sso;

import java.io.Serializable;

public class JwtPayload implements Serializable{
	
	private static final long serialVersionUID = -63489486159964482L;

	/**
	 * Written to the custom "issuer" claim rather than to iss, so JwtUtil.getIssuer reaches it
	 * only through its fallback.
	 */
	private String issuer;
	
	private String nomeApp;
	
	private String subject;
	
	private String xWelmerenApp;


	public JwtPayload() {
		super();
	}

	public JwtPayload(String subject) {
		super();
		this.subject = subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getNomeApp() {
		return nomeApp;
	}

	public void setNomeApp(String nomeApp) {
		this.nomeApp = nomeApp;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getXWelmerenApp() {
		return xWelmerenApp;
	}
	
	public void setXWelmerenApp(String xWelmerenApp) {
		this.xWelmerenApp = xWelmerenApp;
	}
	
	

}
