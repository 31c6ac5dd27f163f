/*
 * Carries the email address for a password-reset request.
 */
package com.cyrelor.base.net.models;

public class ResetPasswordParams {
    public String email;

    public ResetPasswordParams(String email) {
        this.email = email;
    }
}
