/*
 * Builds and starts one Jetty server with two session-enabled contexts, routed by context path.
 * The settings file becomes a Spring Environment that is stored as the menu context's attribute
 * "Environment". Every client request to the menu passes SSOFilter before the inline servlet
 * reports who is signed in. start returns the running server, so the caller decides when it ends:
 * main joins it, and the tests stop it.
 */
package com.welmeren.sso.example;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.ResourcePropertySource;

import com.welmeren.login.LoginServlet;
import com.welmeren.sso.SSOFilter;
import com.welmeren.sso.UserDetails;

// Does the host's part: a servlet container with the login stand-in on /welmeren-login and, on /welmeren-menu,
// SSOFilter in front of one page that prints the current user and company.
// Arguments: the port (8080) and the settings file (example/sso.properties).
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		// join blocks main until the server stops.
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "example/sso.properties").join();
	}

	public static Server start(int port, String settings) throws Exception {
		ServletContextHandler login = new ServletContextHandler(ServletContextHandler.SESSIONS);
		login.setContextPath("/welmeren-login");
		// A ServletHolder made from a class creates one servlet instance, so all three mappings
		// share that instance and anything its fields hold, such as its ticket map.
		ServletHolder loginServlet = new ServletHolder(LoginServlet.class);
		login.addServlet(loginServlet, "/login");
		login.addServlet(loginServlet, "/resources/login-redirect.html");
		login.addServlet(loginServlet, "/logout");

		StandardEnvironment env = new StandardEnvironment();
		// addFirst puts the file's properties ahead of system properties and environment
		// variables, so a key set in the file wins.
		env.getPropertySources().addFirst(new ResourcePropertySource(new FileSystemResource(settings)));
		ServletContextHandler menu = new ServletContextHandler(ServletContextHandler.SESSIONS);
		menu.setContextPath("/welmeren-menu");
		menu.setAttribute("Environment", env);
		// REQUEST alone means the filter runs only on direct client requests, not on forwards,
		// includes or error dispatches.
		menu.addFilter(SSOFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		menu.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.setContentType("text/plain;charset=UTF-8");
				// Null means no user is known for this request, and the page answers with "no
				// user" instead.
				UserDetails user = UserDetails.getCurrent(request);
				if (user == null) {
					response.getWriter().println("no user");
					return;
				}
				response.getWriter().println("user: " + user.getUserName());
				// getSession() creates a session if there is none, and an unset attribute prints
				// as "null".
				response.getWriter().println("companyId: " + request.getSession().getAttribute("companyId"));
				response.getWriter().println("federalId: " + request.getSession().getAttribute("federalId"));
			}
		}), "/");

		// Port 0 makes Jetty pick a free port, which the tests read back through getURI().
		Server server = new Server(port);
		server.setHandler(new ContextHandlerCollection(login, menu));
		server.start();
		return server;
	}
}
