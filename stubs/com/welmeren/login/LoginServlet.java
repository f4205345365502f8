/*
 * Stand-in for the maker's sign-in web app (/welmeren-login), which is not to be had. It signs in the user named by
 * the username parameter and checks no password: it keeps that user in its session as the Properties "UserDetails",
 * puts a new ticket for its session into its context's "TicketCenter" and sends the browser back to back_to (or
 * context) with that ticket. A RelayState parameter is kept as the context's RelayStateFluig. /logout ends the session.
 */
package com.welmeren.login;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Hashtable<String, HttpSession> tickets = new Hashtable<String, HttpSession>();

	@Override
	public void init() {
		getServletContext().setAttribute("TicketCenter", tickets);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (request.getServletPath().equals("/logout")) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.invalidate();
			}
			return;
		}
		String username = request.getParameter("username");
		String back = request.getParameter("back_to") != null ? request.getParameter("back_to") : request.getParameter("context");
		if (username == null || back == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "username and back_to (or context) are needed");
			return;
		}
		HttpSession session = request.getSession();
		Properties userDetails = new Properties();
		userDetails.setProperty("username", username);
		session.setAttribute("UserDetails", userDetails);

		String ticket = UUID.randomUUID().toString();
		tickets.put(ticket, session);
		ServletContext context = getServletContext();
		if (request.getParameter("RelayState") != null) {
			context.setAttribute("RelayStateFluig", request.getParameter("RelayState"));
			context.setAttribute("RelayStateFluigUsername", username);
		}
		response.sendRedirect(back + (back.contains("?") ? "&" : "?") + "ticket=" + ticket);
	}
}
