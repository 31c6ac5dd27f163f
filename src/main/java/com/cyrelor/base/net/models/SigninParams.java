/*
 * Holds the email and password for a sign-in request, fixed at construction.
 */
package com.cyrelor.base.net.models;

public class SigninParams {

    final String email;
    final String password;

    public SigninParams(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
