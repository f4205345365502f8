/*
 * Issues RS256-signed tokens that live for one hour, and verifies incoming tokens with a key
 * chosen from the token's own unverified iss claim. Tokens whose iss matches ISSUER_MINGLE are
 * checked against an RSA key fetched over HTTP and cached in static fields that every instance
 * shares. Other tokens are checked against comma-separated aliases from the JRE truststore and
 * then, depending on configuration, against the certificate in the classpath keystore that also
 * holds the signing key. getSubject, getIssuer and getXWelmerenApp all go through getClaims, so
 * each verifies the signature, and the license check inside them verifies it a second time.
 */
package com.welmeren.sso;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.impl.Base64Codec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.core.env.Environment;

public class JwtUtil {
	
	private static Logger logger = Logger.getLogger(JwtUtil.class.getName());


	
	// Issuer
	public static final String ISSUER = "issuer";
	public static final String NOME_APP = "nome-app";
	public static final String X_WELMEREN_APP = "x-welmeren-app";
	/**
	 * Alias of both the signing private key and the verifying certificate inside the classpath
	 * keystore.
	 */
	private static final String ALIAS_JWT_DATASUL = "jwtDatasul"; 
	private static final String ISS = "iss"; 
	private static final String ISSUER_DATASUL = "datasul";
	private static final String ISSUER_MINGLE = "mingle/welmeren";
	private static final String ISSUER_TOTVSI = "wso2.org/welmeren";
	private static final String PROPERTIES_CERT_ALIAS = "welmeren.jwt.cert.alias";
	private static final String PROPERTIES_CERT_ALIASDEFAULT = "welmeren.jwt.cert.aliasdefault";
	private static final String PROPERTIES_MINGLE_URL_CERT = "welmeren.mingle.url.cert";
	private static final String PROPERTIES_KEYSTORE_PASSWORD = "welmeren.jwt.keystore.password";
	/**
	 * Minimum age, in milliseconds, that the cached key must reach before a signature failure may
	 * trigger a refetch.
	 */
	private static final long MINGLE_RELOAD_INTERVAL = 60000; // ms
	/**
	 * Claim read as the subject when a token has no sub.
	 */
	private static final String WSO2_SUBSCRIBER = "http://wso2.org/claims/subscriber";
	/**
	 * Static, so one cached key and its load time serve every JwtUtil instance.
	 */
	private static RSAPublicKey keyMingle = null;
	private static long keyMingleLoadedAt = 0;

	private Environment env;
	private static JwtUtil instance;
	
	public JwtUtil(Environment env) {
		this.env = env;
	}
	
	
	/**
	 * Creates the shared instance on the first call; the env of that first call is kept, and env
	 * arguments of later calls are ignored.
	 */
	public static JwtUtil getInstance(Environment env) {
		if (instance == null) {
			instance = new JwtUtil(env);
		}
		return instance;
	}
	
	public String generateToken(JwtPayload jp) {
		Claims claims = Jwts.claims();
		claims.setSubject(jp.getSubject());
		claims.setIssuedAt(Calendar.getInstance().getTime());
	
		Calendar calToday = Calendar.getInstance();
		// Calendar.HOUR adds one hour, so a token issued at 10:15 expires at 11:15.
		calToday.add(Calendar.HOUR, 1);
		
		claims.setExpiration(calToday.getTime());
		
		// Stored under the custom "issuer" key, not iss, so getClaims sends these tokens down the
		// truststore/keystore branch rather than the ISSUER_MINGLE one.
		claims.put(ISSUER, jp.getIssuer());
		claims.put(NOME_APP, jp.getNomeApp());

		claims.put(X_WELMEREN_APP, jp.getXWelmerenApp());

		
		try {
			// Any failure, such as a missing keystore or a wrong password, is logged and turns
			// into a null token instead of an exception.
			return Jwts.builder().setClaims(claims).signWith(SignatureAlgorithm.RS256, getPrivateKey()).compact();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Ocorreu um erro ao gerar o token JWT!", e);
			return null;
		}
	}
	
	 /**
	  * Verifies the token and returns its claims. Expiry and malformed-token exceptions from the
	  * parser propagate, and the result is null when no configured alias verifies the token and
	  * the keystore fallback is skipped.
	  */
	 private Claims getClaims(String token) throws Exception{
		Claims body = null;
		String aliasDefault = "";
		String ldefault = "false";

		// Read without checking the signature; it only selects the key, and the chosen key must
		// still verify the token.
		String issuer = getClaimValue(ISS, token);

		
		if(issuer !=null && issuer.equalsIgnoreCase(ISSUER_MINGLE)) {
			try {
				// Tries the cached key first. On a signature mismatch it retries with reload
				// requested, which refetches only if the cache is older than
				// MINGLE_RELOAD_INTERVAL; otherwise the same key fails again and that
				// SignatureException propagates.
				body = Jwts.parser().setSigningKey(getKeyMingle(false)).parseClaimsJws(token).getBody();
			} catch(SignatureException e) {
				body = Jwts.parser().setSigningKey(getKeyMingle(true)).parseClaimsJws(token).getBody();
			}
		} else {
			if (env !=null && env.getProperty(PROPERTIES_CERT_ALIAS) != null && env.getProperty(PROPERTIES_CERT_ALIAS).length()>0) {
				String alias = "";
				// ldefault takes the alias property's own value, so it stays "false" only when
				// that property is literally "false"; for example, "certA,certB" makes ldefault
				// "certA,certB".
				ldefault = env.getProperty(PROPERTIES_CERT_ALIAS, "false");
				aliasDefault = env.getProperty(PROPERTIES_CERT_ALIASDEFAULT, "false");
				// With the alias property set to "true", the alias list comes from the
				// aliasdefault property instead.
				if(ldefault.equalsIgnoreCase("true")) {
					alias = aliasDefault;
				} else {
					alias = env.getProperty(PROPERTIES_CERT_ALIAS, "");
				}
				String[] listAlias = alias.split(",");
				// Aliases are tried in order, and the first one that verifies wins. A
				// SignatureException, or the NullPointerException raised for an alias not in the
				// truststore, moves on to the next alias.
				for(String aliasKey : listAlias) {
					try {
						body = Jwts.parser().setSigningKey(getCacertPublicKey(aliasKey)).parseClaimsJws(token).getBody();
						break;
					} catch (SignatureException | NullPointerException e) {
						continue;
					}
				}
			}
			// The keystore fallback runs when the alias property is unset or empty (ldefault keeps
			// its initial "false") or equals "false". With "true" or an alias list, failure of
			// every alias leaves body null.
			if (body == null && ldefault.equalsIgnoreCase("false"))
				body = Jwts.parser().setSigningKey(getJKSPublicKey()).parseClaimsJws(token).getBody();
			
		}
		

		return body;
		
	} 
	 
	public String getSubject(String token) throws Exception {
		return getSubject(token, false);
	}

	public String getSubject(String token, Boolean auth) throws Exception {
		String subject = "";
		
		// When auth is true, tokens from the three license issuers are refused with an exception
		// before the subject is read.
		if(auth) {
			if(hasIssuerLicense(token)) {
				throw new Exception("Token JWT invalido!");
			}
		}
		Claims body = this.getClaims(token);

		subject = body.getSubject();
		
		// Tokens without sub fall back to the WSO2_SUBSCRIBER claim, which may also be absent and
		// give null.
		if(subject == null) {
			subject = (String)body.get(WSO2_SUBSCRIBER);
		}
		
		return subject;
	}
	
	public String getIssuer(String token) throws Exception {
		
		Claims body = this.getClaims(token);
		
		String issuer = body.getIssuer();
		
		// Tokens made by generateToken carry no iss, so their issuer comes from the custom
		// "issuer" claim.
		if(issuer == null) {
			issuer = (String)body.get(ISSUER);
		}
		
		return issuer;
	}

	/**
	 * Returns "" for a null token, for issuers outside the license set, or on any error. For a
	 * license issuer it returns the claim, which is null if the claim is absent.
	 */
	public String getXWelmerenApp(String token) {
		String xWelmerenApp  = "";
		if(token != null) {
			// Only valid for license by Issuer
			try {
				if(hasIssuerLicense(token)) {
					Claims body = this.getClaims(token);
					xWelmerenApp = (String)body.get(X_WELMEREN_APP);	
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Ocorreu um erro ao efetuar a conversao do token JWT!");
			}
		}
		
		return xWelmerenApp;
	}
	
	private Boolean hasIssuerLicense(String token) throws Exception {
		String issuer = getIssuer(token);
		// Case-insensitive match of the verified issuer against the three issuer constants; the
		// token is verified through getIssuer.
		if(issuer!=null && (issuer.equalsIgnoreCase(ISSUER_DATASUL) || issuer.equalsIgnoreCase(ISSUER_MINGLE) || issuer.equalsIgnoreCase(ISSUER_TOTVSI))) {
			return true;
		}
		return false;
	}

	private PublicKey getCacertPublicKey(String aliasKey) throws Exception {
		KeyStore ks = null;
		Certificate cert=null;
		char SEP = File.separatorChar;
		try {
			File dir = new File(System.getProperty("java.home") + SEP
					+ "lib" + SEP + "security");
			// Reads the JRE's jssecacerts, or cacerts when that file is absent, on every call.
			File file = new File(dir, "jssecacerts");
			if (!file.exists()) {
				file = new File(dir, "cacerts");
			}

			try (InputStream in = new FileInputStream(file)) {
				ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(in, "changeit".toCharArray());
			}
		} catch(KeyStoreException | NoSuchAlgorithmException | CertificateException
			    | IOException e) {
			// Load errors are only printed; ks then stays null, and the next line throws a
			// NullPointerException that getClaims treats like an unknown alias.
			e.printStackTrace();
		}
		
		cert = ks.getCertificate(aliasKey);
		// An alias absent from the store yields a null certificate and a NullPointerException
		// here.
		return cert.getPublicKey();
	}
	
	private RSAPublicKey getJKSPublicKey() throws Exception {
        KeyStore keystore = KeyStore.getInstance(KeyStore
                .getDefaultType());
        // The keystore is reloaded from the classpath on every call.
        try (InputStream is =  JwtUtil.class.getResourceAsStream("/totvskey.jks")) {
            keystore.load(is, getKeystorePassword());
        }
                
        Certificate cert = keystore.getCertificate(ALIAS_JWT_DATASUL);
        return (RSAPublicKey) cert.getPublicKey();
	}
	
	public PrivateKey getPrivateKey() throws Exception {
        KeyStore keystore = KeyStore.getInstance(KeyStore
                .getDefaultType());
        try (InputStream is =  JwtUtil.class.getResourceAsStream("/totvskey.jks")) {
            keystore.load(is, getKeystorePassword());
        }
                
        // The key is protected by the same password as the store.
        return (PrivateKey) keystore.getKey(ALIAS_JWT_DATASUL, getKeystorePassword());
	}
	
	// Password of totvskey.jks: welmeren.jwt.keystore.password from the settings (or the system properties), else changeit
	private char[] getKeystorePassword() {
		// When env is present only it is consulted; the system property is read only when env is
		// null, as in main.
		String password = env != null ? env.getProperty(PROPERTIES_KEYSTORE_PASSWORD) : System.getProperty(PROPERTIES_KEYSTORE_PASSWORD);
		return (password != null ? password : "changeit").toCharArray();
	}
	
	/**
	 * Decodes the payload segment without verifying the signature. For "h.p.s" where p decodes to
	 * {"iss":"x"}, the key "iss" gives "x". A missing key, a null token or an empty token gives
	 * "", and a token with no dot throws ArrayIndexOutOfBoundsException.
	 */
	public static String getClaimValue(String key, String tokenJWT) {
		String value = "";
		if(tokenJWT != null && tokenJWT.length() > 0) {
			String[] token = tokenJWT.split("\\.");
			byte[] b = Base64Codec.BASE64URL.decode(token[1]);
			String payload = new String(b, Charset.forName("UTF-8"));
			Gson gson = new Gson();
			JsonObject j = gson.fromJson(payload, JsonObject.class);
			try {
				value = j.get(key).getAsString();
			}catch (NullPointerException e) {
				value = "";
			}


		}
		return value;
	}
	
	/**
	 * Example: with the key loaded at time t, a signature failure at t+30000 ms keeps the key,
	 * while one at t+90000 ms refetches it. Failures are only printed, so the previous key or null
	 * is returned, and the load time advances only after a successful load.
	 */
	private RSAPublicKey getKeyMingle(Boolean reload) {
		try {
			// The key is fetched again at most once per MINGLE_RELOAD_INTERVAL
			if (keyMingle == null || (reload && System.currentTimeMillis() - keyMingleLoadedAt > MINGLE_RELOAD_INTERVAL)) {
				loadMinglePem();
				keyMingleLoadedAt = System.currentTimeMillis();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return keyMingle;
	}

	/**
	 * Fetches a JSON document by GET from the URL in PROPERTIES_MINGLE_URL_CERT and reads its
	 * "pem" field as a base64url X.509 public key for RSA. An empty URL property throws
	 * MalformedURLException.
	 */
	private void loadMinglePem() throws Exception {
		String urlCertificate = env.getProperty(PROPERTIES_MINGLE_URL_CERT, "");
		URL url = new URL(urlCertificate);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("GET");

		BufferedReader in = new BufferedReader(
				new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();

		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();
		Gson gson = new Gson();
		JsonObject j = gson.fromJson(response.toString(), JsonObject.class);

		String minglePem = j.get("pem").getAsString();

		byte[] decoded = Base64Codec.BASE64URL.decode(minglePem);

		X509EncodedKeySpec spec =
				new X509EncodedKeySpec(decoded);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		keyMingle = (RSAPublicKey) kf.generatePublic(spec);
	}
	
	
	 /**
	  * Demo run with env null, so the keystore password comes from the system property; it prints
	  * the token and the issuer read back from the "issuer" claim.
	  */
	 public static void main(String[] args) throws Exception {
		 JwtUtil jwt = new JwtUtil(null);
		 
		 JwtPayload jp = new JwtPayload("super");
		 jp.setXWelmerenApp("789");
		 jp.setIssuer(ISSUER_DATASUL);
		 jp.setNomeApp("testeApp");
		 
		 String token = jwt.generateToken(jp);
		 
		 
		 System.out.println(token);
		 System.out.println(jwt.getIssuer(token));
		 
	 }

}
