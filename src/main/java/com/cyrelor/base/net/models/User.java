/*
 * Holds a user's id, name and email, and an author flag stored as text.
 */
package com.cyrelor.base.net.models;

public class User {
    public String id;
    public String name;
    public String email;
    protected String isAuthor;

    public boolean isAuthor() {
        // True only for the exact string "true"; null, "TRUE" or "1" give false.
        return isAuthor != null && isAuthor.equals("true");
    }
}
