/*
 * Serializable record of a logged-in user, kept in the HTTP session under the attribute
 * "UserDetails", where getCurrent reads it back. Name, password, login type, system user name and
 * domain are fixed at construction, while only the flags and the expiry messages have setters.
 */
package com.welmeren.sso;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserDetails implements Serializable{
	
	private static final long serialVersionUID = -63489486159964482L;

	private String userName;
	private String password;
        /**
         * Both flags default to false, including with the no-argument constructor.
         */
        private boolean welmerenI = false;
        private boolean expiringPassword = false;
        private String expiringDesMsg;
        private String expiringHelpMsg;
	private String tipLogin;
	private String userNameSO;
	private String domain;
        
        

        public boolean isExpiringPassword() {
            return expiringPassword;
        }

        public void setExpiringPassword(boolean expiringPassword) {
            this.expiringPassword = expiringPassword;
        }

        public String getExpiringDesMsg() {
            return expiringDesMsg;
        }

        public void setExpiringDesMsg(String expiringDesMsg) {
            this.expiringDesMsg = expiringDesMsg;
        }

        public String getExpiringHelpMsg() {
            return expiringHelpMsg;
        }

        public void setExpiringHelpMsg(String expiringHelpMsg) {
            this.expiringHelpMsg = expiringHelpMsg;
        }
        

    /**
     * @return flag to indicate whether the user is a welmeren.i user
     */
    public boolean isTOTVSI() {
        return welmerenI;
    }
        
    /**
     * @param pWelmerenI is true if the user is a welmeren.i user
     */
    public void setTOTVSI(boolean pWelmerenI) {
        this.welmerenI = pWelmerenI;
    }

	public UserDetails(String userName, String password, String tipLogin, String userNameSO, String domain) {
		this.userName = userName;
		this.tipLogin = tipLogin;
		this.password = password;
		this.userNameSO = userNameSO;
		this.domain = domain;

	}
	/**
	 * Leaves the system user name and domain as empty strings rather than null.
	 */
	public UserDetails(String userName, String password, String tipLogin) {
		this(userName,password,tipLogin,"","");
	}	

	/**
	 * All string fields stay null.
	 */
	public UserDetails() {
	}	

	public String getUserName() {
		return userName;
	}
	public String getPassword() {
		return password;
	}

	public String getTipLogin() {
		return tipLogin;
	}

	public String getUserNameSO() {
	  return userNameSO;
	}

	public String getDomain() {
	  return domain;
	}

	public static UserDetails getCurrent(HttpServletRequest request) {
		// getSession(false) never creates a session, so a request without one returns null. The
		// result is also null when the attribute is absent, and a non-UserDetails value under that
		// name throws ClassCastException.
		HttpSession session = request.getSession(false);
		if (session != null)
			return (UserDetails) session.getAttribute("UserDetails");
		else 
			return null;
	}
	
	
}
