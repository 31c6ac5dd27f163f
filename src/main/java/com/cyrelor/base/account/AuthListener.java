package com.cyrelor.base.account;

import com.cyrelor.base.net.models.User;

/**
 * Implemented by the activity hosting the account forms: hears the user the backend signed in.
 */
public interface AuthListener {
    void onAuthenticated(User user);
}
