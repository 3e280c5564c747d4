package com.belvenix.auth;

import java.util.LinkedHashMap;

/**
 * A logged-in user: a record of the user's attributes ("name", "id", "orgId", ...), read as a
 * Map by the code that checks ownership.
 */
public class AuthenticatedUser extends LinkedHashMap<String, Object> {

    public AuthenticatedUser(String name) {
        // The name is the first attribute, since LinkedHashMap keeps attributes in insertion
        // order.
        put("name", name);
    }

    public String getName() {
        return (String) get("name");
    }
}
