/*
 * Authenticates requests for a web context against a shared login context, then asks a backend
 * connector whether the user may reach the endpoint. Each request is wrapped and routed on whether
 * a session exists. Without a session, "/public/" paths pass, Authorization or X-JWT-Assertion
 * headers trigger Basic (internal or LDAP) or Bearer login, and otherwise a one-time ticket is
 * exchanged for a session or the browser is sent to login. With a session, a Bearer token must
 * match the session user, an external-program redirect may be built, and endpoint access is
 * checked. The authentication steps put the current user in a ThreadLocal that
 * verifyEndpointAccess reads afterwards.
 */
package com.welmeren.sso;

import com.welmeren.framework.progress.connector.ProgressConnector;
import com.welmeren.framework.properties.FluigProperty;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class SSOFilter implements Filter {
	
	private static Logger logger = Logger.getLogger(SSOFilter.class.getName());

	/**
	 * These keys serve both as JSON field names in connector results and as session attribute
	 * names in setCompanyInfo.
	 */
	private static final String FEDERAL_ID = "federalId";
	private static final String COMPANY_ID = "companyId";
	/**
	 * Replaced on each request whose servlet context holds an "Environment" attribute; otherwise
	 * the value from an earlier request stays, and it starts as null.
	 */
	private Environment env;
	private ProgressConnector progressConnector;
	/**
	 * Maps a context path to the inactivity timeout in seconds captured in validateTicket;
	 * setMaxInactiveInterval reapplies it on later requests to that context.
	 */
	private final Map<String, Integer> timeoutSessions = new ConcurrentHashMap<String, Integer>();
	/**
	 * The filter instance is shared by concurrent requests, so the user is kept per thread rather
	 * than in a plain field.
	 */
	private ThreadLocal<UserDetails> userDetails = new ThreadLocal<UserDetails>(); // usuário da requisição em curso

	public void init(FilterConfig filterConfig) throws ServletException {}

	public void destroy() {}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		// Every later step and the filter chain receive this wrapper rather than the raw request.
		MultiReadHttpServletRequest multiReadRequest = new MultiReadHttpServletRequest(request);

		// A fresh connector is built whenever the attribute is present; when it is absent,
		// isFluigEnabled returns false and the connector-dependent lookups fail or return null.
		if (multiReadRequest.getServletContext().getAttribute("Environment") != null) {
			setEnv((Environment) multiReadRequest.getServletContext().getAttribute("Environment"));
			setProgressConnector(new ProgressConnector(getEnv()));
		}

		// Path relative to the context, e.g. URI "/app/public/a.js" with context "/app" gives
		// "/public/a.js".
		String path = multiReadRequest.getRequestURI().replace(multiReadRequest.getContextPath(), "");

		// The root and index page are marked uncacheable, so each visit reaches the filter again.
		if (path.equals("/") || path.equals("/index.html")) {
			response.setHeader("Cache-Control", "no-store");
			response.setHeader("Expires", "0");
			response.setHeader("Pragma", "no-cache");
		}

		// Passing false means no session is created just by asking.
		HttpSession session = multiReadRequest.getSession(false);

		if (session == null) {
			// Public paths skip authentication only while no session exists; with a session they
			// go through requestWithSession like any other path.
			if (path.startsWith("/public/")) {
				chain.doFilter(multiReadRequest, response);
			} else {
				requestWithoutSession(multiReadRequest, response, chain);
			}
		} else {
			// MultiSession WELMEREN-Menu: valida a sessão do WELMEREN-LOGIN
			if (session.getServletContext().getContextPath().equals("/welmeren-menu") && (path.equals("/") || path.equals("/index.html"))) {

				// validateTicket stores the login context's session in the menu session; calling
				// isNew() on it throws IllegalStateException once that session has been
				// invalidated, which reveals a logout there.
				HttpSession welmerenLoginSession = (HttpSession) session.getAttribute("welmerenLoginSession");
				if (welmerenLoginSession != null) {
					try {
						welmerenLoginSession.isNew();
					} catch (IllegalStateException e) {
						logger.log(Level.SEVERE, "WELMEREN-SSO: sessionId do contexto WELMEREN-LOGIN é inválido para o contexto WELMEREN-MENU " + session.getId());

						// Invalida as sessões
						@SuppressWarnings("unchecked")
						ConcurrentHashMap<String, HttpSession> sessions = (ConcurrentHashMap<String, HttpSession>) session.getAttribute("sessions");
						// The map holds this user's sessions in every context, keyed by context
						// path; each is invalidated, already invalid ones are skipped, and the map
						// is emptied. Without the map only the current session is ended.
						if (sessions != null) {
							Iterator<HttpSession> it = sessions.values().iterator();
							while (it.hasNext()) {
								HttpSession invalidSession = it.next();
								try {
									invalidSession.invalidate();
								} catch (IllegalStateException ex) {
									continue;
								}
							}
							sessions.clear();
						} else {
							session.invalidate();
						}

						redirectToLogin(request, response);
						return;
					}
				}
			}

			// Reached for every request that has a session and was not redirected to login above.
			requestWithSession(multiReadRequest, response, chain, session);
		}
	}

	/**
	 * A redirect from validateFluigCall takes priority over the ticket. With no ticket the browser
	 * goes to login; a valid ticket redirects back to the same URI without the ticket; an invalid
	 * one ends with only a 401 status.
	 */
	private void newSession(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		StringBuffer redirect = null;

		// Valida se foi fluig
		if (isFluigEnabled()) {
			redirect = validateFluigCall(request);
		}

		if (redirect == null) {
			String ticket = request.getParameter("ticket");
			if (ticket == null) {
				redirectToLogin(request, response);
			} else {
				int responseCode = validateTicket(ticket, request);
				if (responseCode == HttpServletResponse.SC_OK) {
					redirectToOrigin(request, response);
				} else {
					// unauthorized
					response.setStatus(responseCode);
				}
			}
		} else {
			// Redirect para o programa correspondente
			response.sendRedirect(redirect.toString());
		}
	}

	/**
	 * The return URL includes the query string. A menu-context page such as
	 * ".../welmeren-menu/index.html" uses login-redirect.html with "?context=", while menu REST
	 * calls and other contexts use "/welmeren-login/login?back_to="; the URL is UTF-8 form-encoded
	 * either way.
	 */
	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String url;
		String back_to = request.getRequestURL().toString();
		if (request.getQueryString() != null)
			back_to += "?" + request.getQueryString();
		url = ((back_to.indexOf("/welmeren-menu") > -1) && (back_to.indexOf("/welmeren-menu/rest") == -1)) ? "/welmeren-login/resources/login-redirect.html?context=" : "/welmeren-login/login?back_to=";
		url = url.concat(URLEncoder.encode(back_to, "UTF-8"));
		sendRedirect(request, response, url);
	}

	/**
	 * Tickets live in the login context's "TicketCenter" table, each mapped to a login session. A
	 * ticket is removed as soon as it is found, so it can be used only once.
	 */
	@SuppressWarnings("unchecked")
	private int validateTicket(String ticket, HttpServletRequest request) throws IOException, ServletException {
		ServletContext welmerenLoginContext = request.getServletContext().getContext("/welmeren-login");

		Hashtable<String, HttpSession> tickets = (Hashtable<String, HttpSession>) welmerenLoginContext.getAttribute("TicketCenter");
		if (tickets != null && tickets.containsKey(ticket)) {
			HttpSession welmerenLoginSession = tickets.get(ticket);
			tickets.remove(ticket); // remove o ticket
			try {
				// The shared sessions map is created on first use and kept on the login session,
				// so every context's session for this login ends up in it.
				ConcurrentHashMap<String, HttpSession> sessions = (ConcurrentHashMap<String, HttpSession>) welmerenLoginSession.getAttribute("sessions");
				if (sessions == null) {
					sessions = new ConcurrentHashMap<String, HttpSession>();
					welmerenLoginSession.setAttribute("sessions", sessions);
				}
				
				// getSession() creates this context's session here if none exists.
				HttpSession session = request.getSession();
				// Only the menu context stores the map and login session, which doFilter uses
				// later to detect a logout and end all sessions.
				if (request.getContextPath().equals("/welmeren-menu")) {
					session.setAttribute("sessions", sessions);
					session.setAttribute("welmerenLoginSession", welmerenLoginSession);
				}
				
				// Salva o timeout da sessão
				timeoutSessions.put(session.getServletContext().getContextPath(), session.getMaxInactiveInterval());
				
				// Registering under the context path replaces any earlier session of the same
				// context.
				sessions.put(request.getContextPath(), session);
				Properties ud = (Properties) welmerenLoginSession.getAttribute("UserDetails");
				if (ud != null) {
					// User data comes from a Properties object filled by the login context;
					// without it no UserDetails or company data are stored, yet the result is
					// still SC_OK.
					setUserDetails(new UserDetails(ud.getProperty("username"), ud.getProperty("password"), ud.getProperty("tiplogin"), ud.getProperty("usernameso"), ud.getProperty("domain")));
					userDetails.get().setExpiringPassword(Boolean.parseBoolean(ud.getProperty("isExpiringPassword")));
					userDetails.get().setExpiringDesMsg(ud.getProperty("desMsg"));
					userDetails.get().setExpiringHelpMsg(ud.getProperty("hlpMsg"));
					session.setAttribute("UserDetails", userDetails.get());

					// guarda as principais informações da empresa atual
					setCompanyInfo(getCurrentCompanyId(ud.getProperty("username")), session);
				}
				return HttpServletResponse.SC_OK;
			} catch (IllegalStateException iee) {
				return HttpServletResponse.SC_OK;
			}
		} else {
			return HttpServletResponse.SC_UNAUTHORIZED;
		}
	}

	/**
	 * Rebuilds the request URI with its parameters, dropping ticket, ssoID and program. For GET
	 * "/app/?ticket=T&program=P&a=1" the result is "/app/#P&a=1": program goes into the fragment,
	 * or into "?program=" for POST, and other values are UTF-8 encoded. Only the first value of
	 * each parameter is kept.
	 */
	private void redirectToOrigin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuffer redirect = new StringBuffer(request.getRequestURI());
		Enumeration<String> paramNames = request.getParameterNames();
		boolean firstParam = true;

		if (request.getParameter("program") != null && !request.getParameter("program").isEmpty()) {
			redirect.append(request.getMethod().equalsIgnoreCase(HttpMethod.POST.name()) ? "?program=" : "#").append(request.getParameter("program"));
			firstParam = false;
		}

		while (paramNames.hasMoreElements()) {
			String paramName = paramNames.nextElement();
			if (!paramName.equals("ticket") && !paramName.equals("ssoID") && !paramName.equals("program")) {
				redirect.append((firstParam ? "?" : "&")).append(paramName + "=" + URLEncoder.encode(request.getParameter(paramName), "UTF-8"));
				if (firstParam) {
					firstParam = false;
				}
			}
		}

		sendRedirect(request, response, redirect.toString());
	}

	/**
	 * POST uses 307 so the client repeats the POST with its body at the new location; other
	 * methods get the container's standard redirect.
	 */
	private void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
		if (request.getMethod().equalsIgnoreCase(HttpMethod.POST.name())) {
			response.setStatus(HttpStatus.TEMPORARY_REDIRECT.value());
			response.addHeader("Location", url);
		} else {
			response.sendRedirect(url);
		}
	}

	/**
	 * Hashes the lower-cased UTF-8 text with SHA-1 and Base64-encodes the 20-byte digest into 28
	 * characters; lower-casing makes the hash ignore letter case.
	 */
	private String encrypt(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest crypt = MessageDigest.getInstance("SHA-1");
		crypt.reset();
		crypt.update(value.toLowerCase().getBytes(Charset.forName("UTF-8")));

		return new String(Base64.getEncoder().encode(crypt.digest()));
	}

	@SuppressWarnings("unchecked")
	private JSONObject getCurrentCompanyId(String username) {
		ProgressConnector con = getProgressConnector();
		if (con == null) {
			return null;
		}

		try {
			// ID empresa corrente
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", username);
			JSONObject output = con.call("fwk/rest/brokerCompany.p", "getCurrentCompanyByUser", new JSONObject(params));

			// CNPJ da empresa
			params = new HashMap<String, String>();
			params.put(COMPANY_ID, (String) output.get(COMPANY_ID));
			JSONObject outputFederalId = con.call("fwk/menu/menuCompanyData.p", "getCompanyData", new JSONObject(params));

			output.put(FEDERAL_ID, (String) outputFederalId.getOrDefault(FEDERAL_ID, ""));

			return output;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
			new Exception("Falha ao buscar a empresa corrente do usuário: " + e.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * The relay state is read from the login context's attributes, so it applies to the whole
	 * application rather than to one session. Only a value containing neither "type=2" nor
	 * "type=3" is consumed: both attributes are removed and a target URL is built; any other value
	 * stays in place.
	 */
	private StringBuffer validateFluigCall(HttpServletRequest request) {
		// Contexto do WELMEREN-LOGIN
		ServletContext welmerenLoginContext = request.getServletContext().getContext("/welmeren-login");
		String relayStateFluig = (String) welmerenLoginContext.getAttribute("RelayStateFluig");
		String username = (String) welmerenLoginContext.getAttribute("RelayStateFluigUsername");

		// Se for uma chamada de programa do Fluig, realiza o redirect
		if (relayStateFluig != null) {
			if (!(relayStateFluig.contains("type=2") || relayStateFluig.contains("type=3"))) {
				welmerenLoginContext.removeAttribute("RelayStateFluig");
				welmerenLoginContext.removeAttribute("RelayStateFluigUsername");

				return new StringBuffer(getUrlExternalProgramCall(request, relayStateFluig, username));
			}
		}

		return null;
	}

	private String getUrlExternalProgramCall(HttpServletRequest request, String relayStateFluig, String username) {
		// Informacoes extraidas do request
		String program = "";
		String module = "";

		StringBuilder url = new StringBuilder();
		url.append(request.getScheme()).append("://").append(request.getServerName()).append(":").append(request.getServerPort()).append(request.getContextPath());

		// Realiza o parser do programa do Fluig
		StringTokenizer tokenizer = new StringTokenizer(relayStateFluig, "&");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			String[] tokenParts = token.split("=");
			if (tokenParts[0].equalsIgnoreCase("program") || tokenParts[0].equalsIgnoreCase("routine")) {
				program = tokenParts[1];
			} else if (tokenParts[0].equalsIgnoreCase("module")) {
				module = tokenParts[1];
			}
		}

		// Quando existe uma menção a um programa progress, alterado somente se estiver no cadastro de funcionalidade
		if (!relayStateFluig.contains("type=1")) {
			String idiInterfac = null;
			String idiTemplate = null;
			String nomProgExt = program;

			try {
				ProgressConnector con = getProgressConnector();
				if (con == null) {
					return null;
				}
				
				// module starts as "", and any value except the literal "null" is prefixed, e.g.
				// module "ab" and program "cd" give "ab/cd".
				if(module != null && !module.equals("null")) {					
					nomProgExt = module + "/" + program;
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("nomProgExt", nomProgExt);
				params.put("username", username);
				JSONObject output = con.call("fwk/menu/menuProgramData.p", "getFunctionalityByNomProgExt", new JSONObject(params));
				JSONArray jsonArray = (JSONArray) output.get("programs");

				// The lookup by external name comes first; the lookup by program id runs only when
				// that returns no rows.
				if(jsonArray == null || jsonArray.size() <= 0) {
					params = new HashMap<String, String>();
					params.put("codProg", program);
					params.put("username", username);
					output = con.call("fwk/menu/menuProgramData.p", "getProgramById", new JSONObject(params));
					jsonArray = (JSONArray) output.get("programs");	
				}

				if (jsonArray != null && jsonArray.size() > 0) {
					@SuppressWarnings("rawtypes")
					Iterator iterator = jsonArray.iterator();
					// When several rows come back, the values of the last row are kept.
					while (iterator.hasNext()) {
						JSONObject jsonObject = (JSONObject) iterator.next();

						idiInterfac = (String) jsonObject.get("idiInterfac");
						idiTemplate = (String) jsonObject.get("idiTemplate");
						nomProgExt = (String) jsonObject.get("url");
					}					
				}
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage());
				new Exception("Falha ao buscar o programa: " + e.getLocalizedMessage());
			} finally {
				// Runs even after an exception, so a partial lookup still shapes the URL.
				// Interface values "1" and "3" lead to the public page with the relay state.
				// Template 33 appends "/#/" and the stored url, and 36 builds e.g.
				// "/#/app/program-html/X/" for context "/app" and program X. Any other template,
				// or no match, leaves only the base URL.
				if (idiInterfac != null && (idiInterfac.equals("1") || idiInterfac.equals("3"))) {
					url.append("/public/index.html?").append(relayStateFluig.replace("row=", "param=").replace("routine=", "program="));
				} else if (idiTemplate != null) {
					switch (Integer.parseInt(idiTemplate)) {
						case 33:
							// generico
							url.append("/#/").append(nomProgExt);
							break;
						case 36:
							// html
							url.append("/#").append(request.getContextPath()).append("/program-html/").append(program).append("/");
							break;
					}
				}
			}

			return url.toString();
		} else {
			// Programa executado foi a tela inicial informada no cadastro da empresa
			url.append("/public/index.html?").append(relayStateFluig.replace("row=", "param=").replace("routine=", "program="));
		}

		return url.toString();
	}

	/**
	 * Only the exact lower-case string "true" enables the integration; a missing environment or
	 * property disables it.
	 */
	private boolean isFluigEnabled() {
		return getEnv() != null && getEnv().getProperty(FluigProperty.FLUIG_INTEGRATED.toString()) != null && getEnv().getProperty(FluigProperty.FLUIG_INTEGRATED.toString()).equals("true");
	}

	private void requestWithoutSession(MultiReadHttpServletRequest multiReadRequest, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Alguns sistemas podem realizar acesso à rotinas REST sem efetuar login antes
		if ((getEnv() != null) && (multiReadRequest.getHeader("Authorization") != null || multiReadRequest.getHeader("X-JWT-Assertion") != null)) { // Automatic login REST
			// An example header "Basic <token>" splits into the scheme and the token; a missing
			// token becomes "" and fails decoding or validation.
			String[] authorizationToken = getAuthorizationType(multiReadRequest).split("\\s");

			logger.log(Level.INFO, "WELMEREN-SSO: " + authorizationToken[0] + " Authentication");

			int statusCode = HttpServletResponse.SC_UNAUTHORIZED;
			// Schemes other than Basic and Bearer keep the initial 401.
			if (authorizationToken[0].equalsIgnoreCase("Basic")) {
				statusCode = basicAuthentication(multiReadRequest, authorizationToken.length > 1 ? authorizationToken[1] : "");
			} else if (authorizationToken[0].equalsIgnoreCase("Bearer")) {
				statusCode = bearerAuthentication(multiReadRequest, authorizationToken.length > 1 ? authorizationToken[1] : "");
			}

			// A successful login still needs endpoint permission; otherwise 403 is set and the
			// chain is not called.
			if (statusCode == HttpServletResponse.SC_OK) {
				if (!verifyEndpointAccess(multiReadRequest.getRequestURI())) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				} else {
					chain.doFilter(multiReadRequest, response);
				}
			} else {
				response.setStatus(statusCode);
			}
		} else {
			// Without the auth headers or without an environment, the browser ticket flow is used.
			newSession(multiReadRequest, response);
		}
	}

	private void requestWithSession(MultiReadHttpServletRequest multiReadRequest, HttpServletResponse response, FilterChain chain, HttpSession session) throws IOException, ServletException {
		// The timeout is reapplied on every request, so this context's sessions use the value
		// captured at ticket validation or 300 seconds.
		setMaxInactiveInterval(session);
		
		// Autenticação via bearer: - WELMEREN LOGIN, - WELMEREN MENU
		String[] authorizationToken = getAuthorizationType(multiReadRequest).split("\\s");
		if (authorizationToken != null && authorizationToken.length > 0 && (authorizationToken[0] != null && authorizationToken[0].equalsIgnoreCase("Bearer"))) {
			
			int statusCode = bearerAuthentication(multiReadRequest, authorizationToken.length > 1 ? authorizationToken[1] : "");
			// bearerAuthentication only returns 200 or 401, so a 401 means a bad token or a token
			// subject different from the session user.
			if(statusCode == HttpServletResponse.SC_UNAUTHORIZED) { // Verifica se o Bearer é diferente do usuário da sessão
				response.setStatus(statusCode);
				return;
			}
		}
		
		StringBuffer redirect = null;
		if(isFluigEnabled()) {
			redirect = validateFluigCall(multiReadRequest);
		}

		// The session user is loaded before the access check; if the session has no UserDetails,
		// verifyEndpointAccess gets a null user, fails inside its try block and access is denied
		// with 403.
		setUserDetails((UserDetails) session.getAttribute("UserDetails"));
		if(! verifyEndpointAccess(multiReadRequest.getRequestURI())) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		} else {
			if (redirect == null && chain != null) {
				chain.doFilter(multiReadRequest, response);
			} else {
				response.sendRedirect(redirect.toString());
			}
		}
	}

	private void setMaxInactiveInterval(HttpSession session) {
		// Matches this context's path against the stored timeouts. A stored value of zero or
		// below, or none at all, falls back to 300 seconds.
		Optional<Integer> maxInactiveInterval = timeoutSessions.entrySet().stream().filter(map -> map.getKey().equals(session.getServletContext().getContextPath())).map(map -> map.getValue()).findFirst();
		
		if(maxInactiveInterval.isPresent() && maxInactiveInterval.get().intValue() > 0) {
			session.setMaxInactiveInterval(maxInactiveInterval.get().intValue());
		} else {
			session.setMaxInactiveInterval(300); // Valor padrão, em segundos
		}
	}
	
	private String getAuthorizationType(MultiReadHttpServletRequest multiReadRequest) {
		String authorizationType[] = new String[2];
		
		authorizationType[0] = multiReadRequest.getHeader("Authorization");
		authorizationType[1] = multiReadRequest.getHeader("X-JWT-Assertion");
		
		// Authorization wins; an X-JWT-Assertion value is turned into "Bearer <value>"; with
		// neither header a single space is returned.
		return authorizationType[0] != null ? authorizationType[0] : authorizationType[1] != null ? "Bearer " + authorizationType[1] : " ";
	}

	private int basicAuthentication(MultiReadHttpServletRequest multiReadRequest, String authorizationToken) {
		// Split limit 2 keeps any ':' after the first inside the password.
		String[] userAndPassword = new String(Base64.getDecoder().decode(authorizationToken), Charset.forName("UTF-8")).split(":", 2);

		String verifyUserAccessType = multiReadRequest.getHeader("Verify-User-Access-Type");
		String passwordHashed = multiReadRequest.getHeader("Hashed-Password");

		if (userAndPassword.length < 2) {
			logger.log(Level.FINE, "User and/ or password not informed");
			return HttpServletResponse.SC_UNAUTHORIZED;
		}

		// Login LDAP
		int statusCode = HttpServletResponse.SC_UNAUTHORIZED;
		// A user name containing '@' goes to LDAP; any other goes to the internal login service
		// along with the client address and the two optional headers.
		if (userAndPassword[0].indexOf('@') > -1) { // verifica se é um usuario LDAP
			statusCode = basicAuthenticationLDAP(userAndPassword);
		} else {
			// Login normal
			statusCode = basicAuthenticationInternal(userAndPassword, multiReadRequest.getRemoteAddr(), verifyUserAccessType, passwordHashed);
		}

		if (statusCode == HttpServletResponse.SC_OK) {
			// Only a successful login creates the session and stores the user.
			loginAuthorized(multiReadRequest, userAndPassword);
			return HttpServletResponse.SC_OK;
		} else {
			logger.log(Level.FINE, "User not authenticated");
			return HttpServletResponse.SC_UNAUTHORIZED;
		}
	}

	private int basicAuthenticationLDAP(String[] userAndPassword) {
		// Split at the first '@': "user@dom" gives user "user" and domain "dom".
		String domain = userAndPassword[0].substring(userAndPassword[0].indexOf('@') + 1);
		String user = userAndPassword[0].substring(0, userAndPassword[0].indexOf('@'));

		LDAPAuthTools lap = new LDAPAuthTools();
		try {
			JSONObject output = lap.getAuthenticateLDAPResult(user, userAndPassword[1], domain, getEnv());
			if (output != null && output.containsKey("isAuth") && output.get("isAuth").equals(true) && output.containsKey("username")) {
				// On success the array entries are replaced with the user name and password from
				// the LDAP result, so loginAuthorized stores those values instead of the typed
				// ones.
				userAndPassword[0] = output.get("username").toString();
				userAndPassword[1] = output.get("password").toString();
				return HttpServletResponse.SC_OK;
			} else {
				logger.log(Level.FINE, "LDAP - User <" + user + "> not authenticated");
				return HttpServletResponse.SC_UNAUTHORIZED;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
			return HttpServletResponse.SC_UNAUTHORIZED;
		}
	}

	private int basicAuthenticationInternal(String[] userAndPassword, String sessionIP, String verifyUserAccessType, String passwordHashed) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", userAndPassword[0]);
			params.put("verifyUserAccessType", verifyUserAccessType);
			params.put("sessionIP", sessionIP);
			// A Hashed-Password header of "yes" or "true", in any case, sends the password as
			// given; otherwise it is hashed with encrypt first.
			if (passwordHashed != null && (passwordHashed.equalsIgnoreCase("yes") || passwordHashed.equalsIgnoreCase("true"))) {
				params.put("password", userAndPassword[1]);
			} else {
				params.put("password", encrypt(userAndPassword[1]));
			}
			JSONObject output = getProgressConnector().call("fwk/auth/loginServices.p", "authenticate", new JSONObject(params));
			JSONArray ttTentativLogin = (JSONArray) output.get("tt_tentativ_login");
			// The result is taken from the first row's log_acess flag; a missing or empty array, a
			// null connector or any other exception yields 401.
			JSONObject message = (JSONObject) ttTentativLogin.get(0);
			return ((Boolean) message.get("log_acess")) ? HttpServletResponse.SC_OK : HttpServletResponse.SC_UNAUTHORIZED;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
			return HttpServletResponse.SC_UNAUTHORIZED;
		}
	}

	private int bearerAuthentication(MultiReadHttpServletRequest multiReadRequest, String authorizationToken) {
		try {
			// Bearer JWT
			HttpSession session = multiReadRequest.getSession();
			String userJwt = JwtUtil.getInstance(getEnv()).getSubject(authorizationToken, Boolean.TRUE);	

			// The first Bearer request in a session creates the user from the token subject and
			// stores company data; later requests only compare the subject with the stored user
			// name, ignoring case.
			if(session.getAttribute("UserDetails") == null){
				setUserDetails(new UserDetails(userJwt, "", "Product"), true);
				session.setAttribute("UserDetails", userDetails.get());

				// guarda as principais informações da empresa atual
				setCompanyInfo(getCurrentCompanyId(userJwt), session);
				return HttpServletResponse.SC_OK;
			} else {
				setUserDetails((UserDetails) session.getAttribute("UserDetails"));
				String userNameSession = userDetails.get().getUserName().toLowerCase();

				if(userJwt.equalsIgnoreCase(userNameSession)){
					return HttpServletResponse.SC_OK;
				} else {
					return HttpServletResponse.SC_UNAUTHORIZED;
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
			return HttpServletResponse.SC_UNAUTHORIZED;
		}
	}

	/**
	 * Creates the session and stores the user with the password passed through encrypt, along with
	 * company data. If SHA-1 is unavailable, the error is only logged and no user is stored.
	 */
	private void loginAuthorized(MultiReadHttpServletRequest multiReadRequest, String[] userAndPassword) {
		HttpSession session = multiReadRequest.getSession();
		try {
			setUserDetails(new UserDetails(userAndPassword[0], encrypt(userAndPassword[1]), "Product"), true);
			session.setAttribute("UserDetails", userDetails.get());

			// guarda as principais informações da empresa atual
			setCompanyInfo(getCurrentCompanyId(userAndPassword[0]), session);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			logger.log(Level.INFO, e.getMessage());
		}
	}
	
	/**
	 * Sends the user name and the normalized endpoint to the connector and logs the call time.
	 * Only a Boolean TRUE "access" grants access; a null user, a null connector or any exception
	 * denies it.
	 */
	private Boolean verifyEndpointAccess(String requestEndpoint) {
		Boolean isEndpointAccess = Boolean.FALSE;		
		UserDetails currentUser = userDetails.get();
		
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("userName", currentUser.getUserName());
			
			params.put("requestEndpoint", getRequestEndpointURI(requestEndpoint));
			long t1 = Calendar.getInstance().getTimeInMillis();
			JSONObject output = getProgressConnector().call("fwk/auth/endpointSecurityServices.p", "verifyEndpointAccess", new JSONObject(params));
			logger.log(Level.INFO, "verifyEndpointAccess: " + (Calendar.getInstance().getTimeInMillis() - t1) + " ms");
			
			isEndpointAccess = Boolean.TRUE.equals(output.get("access"));
		} catch(Exception e) {
			e.printStackTrace();
			isEndpointAccess = Boolean.FALSE;
		}		
		
		return isEndpointAccess;
	}
	
	
	/**
	 * Finds the first segment that starts with 'v' or 'V' followed by a number and keeps the path
	 * up to the segment after it. "/app/api/v1/items/42" splits into "", app, api, v1, items, 42;
	 * v1 sits at index 3, so the result is "/app/api/v1/items/". Index 0 is the empty segment
	 * before the leading slash, so 0 can mean "not found".
	 */
	private String getRequestEndpointURI(String requestURI) {
		int idx = 0;
		
		String[] paramsArray = requestURI.split("/");
		for(int i = 0; i < paramsArray.length; i++) {
			String param = paramsArray[i];
			if(param != null && param.length() > 0 && param.substring(0, 1).equalsIgnoreCase("v")) {
				String version = param.substring(1);
				try {
					// A bare "v" or text such as "version" fails to parse and the search moves on.
					new Double(version);
					idx = i;
					break;
				} catch(NumberFormatException e) {
					continue;
				}
			}
		}
		
		// Não encontrou a versão do endpoint, utiliza a uri por completo
		if(idx == 0) {
			return requestURI;
		}
		
		// Monta a URI até o segmento seguinte à versão
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i <= idx + 1 && i < paramsArray.length; i++) {
			sb.append(paramsArray[i]);
			sb.append("/");
		}
		
		return sb.toString();
	}

	/**
	 * The flag is set only when one is passed; otherwise the object's own value is left as it is.
	 */
	private void setUserDetails(UserDetails userDetails, boolean...isTOTVSI) {
		this.userDetails.set(userDetails);
		
		if(isTOTVSI.length > 0) {
			this.userDetails.get().setTOTVSI(isTOTVSI[0]);
		}
	}
	
	/**
	 * A null result stores null for both keys, which under the servlet API removes those session
	 * attributes.
	 */
	private void setCompanyInfo(JSONObject companyInfo, HttpSession session) {
		session.setAttribute(COMPANY_ID, companyInfo != null ? (String) companyInfo.get(COMPANY_ID) : null);
		session.setAttribute(FEDERAL_ID, companyInfo != null ? (String) companyInfo.get(FEDERAL_ID) : null);
	}
 
	private Environment getEnv() {
		return env;
	}

	private void setEnv(Environment env) {
		this.env = env;
	}

	private ProgressConnector getProgressConnector() {
		return progressConnector;
	}

	private void setProgressConnector(ProgressConnector progressConnector) {
		this.progressConnector = progressConnector;
	}
}
