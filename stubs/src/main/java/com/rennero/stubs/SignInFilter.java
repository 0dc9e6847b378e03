package com.rennero.stubs;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the sign-in of the host product, which is not part of this code base. A request that
 * names an active user of view_sr_users in the header X-Login-Id gets a session holding what that
 * sign-in leaves there: LOGIN_ID, USER_ID, ROLE_ID, USER_TYPE, USER_ROLE (the user's role name) and
 * IS_MOBILE ("true" when the User-Agent names a mobile device, "Mobi").
 * It checks no password; the user's rights stay in view_sr_users.
 */
public class SignInFilter implements Filter {

	private static Logger logger = Logger.getLogger("SignInFilter.class");

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String login = request.getHeader("X-Login-Id");
		if (login != null) {
			try (Connection con = ConnectionUtil.getConnection();
					PreparedStatement ps = con.prepareStatement("select ID, ROLEID, ROLENAME from view_sr_users"
							+ " where NAME = ? and ISACTIVE in ('A', 'ACTIVE')")) {
				ps.setString(1, login);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						HttpSession session = request.getSession();
						session.setAttribute("LOGIN_ID", login);
						session.setAttribute("USER_ID", rs.getString(1));
						session.setAttribute("ROLE_ID", rs.getString(2));
						session.setAttribute("USER_ROLE", rs.getString(3));
						session.setAttribute("USER_TYPE", "USER");
						String agent = request.getHeader("User-Agent");
						session.setAttribute("IS_MOBILE", String.valueOf(agent != null && agent.contains("Mobi")));
					}
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Unable to sign in " + login, e);
			}
		}
		chain.doFilter(req, resp);
	}

	@Override
	public void destroy() {
	}
}
