package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

import jakarta.servlet.http.HttpSession;

/**
 * Who the user of a request is. A login step stores the user's record in the HTTP session under
 * {@link #USER_ATTRIBUTE}; without one, a user the servlet container authenticated is known by
 * name only.
 */
public class Authentication {

    public static final String USER_ATTRIBUTE = "isc_authenticatedUser";

    /** The request's user, or null when nobody is logged in (or there is no request). */
    public static Object getUser(RequestContext context) {
        if (context == null || context.request == null) return null;
        // getSession(false), so looking up the user never creates a session.
        HttpSession session = context.request.getSession(false);
        Object user = session == null ? null : session.getAttribute(USER_ATTRIBUTE);
        if (user != null) return user;
        // A session record takes precedence. Otherwise each call builds a new record holding only
        // the container's user name.
        String name = context.request.getRemoteUser();
        return name == null ? null : new AuthenticatedUser(name);
    }
}
