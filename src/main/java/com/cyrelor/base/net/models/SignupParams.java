package com.cyrelor.base.net.models;

/**
 * Email, hashed password and display name for a new account.
 */
public class SignupParams {
    final String email;
    final String password;
    final String name;

    public SignupParams(String email, String password, String name) {
        this.email = email;
        this.password = password;
        this.name = name;
    }
}
