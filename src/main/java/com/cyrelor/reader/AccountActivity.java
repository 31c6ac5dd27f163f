package com.cyrelor.reader;

import android.app.Fragment;
import android.os.Bundle;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.account.AuthListener;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.user.UserSession;

/**
 * Hosts the account forms: sign up for extra_account_intent "extra_signup", otherwise sign in
 * ("extra_signin"), from which the reset form opens. A signed-in user ends it.
 */
public class AccountActivity extends BaseActivity implements AuthListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createWithLayout(savedInstanceState, R.layout.activity_account);
        if (savedInstanceState == null) {
            Fragment form = "extra_signup".equals(getIntent().getStringExtra("extra_account_intent"))
                    ? new SignupFragment() : new SignInFragment();
            getFragmentManager().beginTransaction().add(R.id.account_container, form).commit();
        }
    }

    /**
     * Opens the reset form; back returns to sign in.
     */
    void showResetPassword() {
        getFragmentManager().beginTransaction().replace(R.id.account_container, new ResetPasswordFragment())
                .addToBackStack(null).commit();
    }

    @Override
    public void onAuthenticated(User user) {
        UserSession.getInstance(this).setUser(user);
        finish();
    }
}
