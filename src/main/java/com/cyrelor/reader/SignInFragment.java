/*
 * Wires the sign-in form. The button reads both fields and, when checkCredentials accepts them,
 * sends the email and the hashed password through the API client asynchronously. The callback
 * chooses one outcome: a successful response hands the User body to the activity as an
 * AuthListener, 401 shows the sign-in failure message, any other status shows the generic error,
 * and a request that gets no response shows the network error. The forgot-password button asks the
 * activity, cast to AccountActivity, to show the reset screen, so the host must be both types.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.account.AuthListener;
import com.cyrelor.base.core.util.PasswordHasher;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs in with email and password (sent hashed, as at sign-up). The user goes to the host
 * activity through AuthListener; a refused password shows an error and changes nothing.
 */
public class SignInFragment extends BaseFormFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Final so the click listener can read the fields' current text at each tap.
        final EditText emailField = (EditText) view.findViewById(R.id.signin_email);
        final EditText passwordField = (EditText) view.findViewById(R.id.signin_password);
        view.findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // Nothing is sent when checkCredentials returns false.
                if (checkCredentials(email, password)) {
                    // enqueue returns at once and calls back later, by which time the fragment may
                    // no longer be attached.
                    ApiClientFactory.getApiClient(getActivity())
                            .signIn(new SigninParams(email, PasswordHasher.hash(password)))
                            .enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(Call<User> call, Response<User> response) {
                                    // isSuccessful is true for any 2xx status.
                                    if (response.isSuccessful()) {
                                        // The activity is gone once the user has left the screen.
                                        if (isAdded()) {
                                            ((AuthListener) getActivity()).onAuthenticated(response.body());
                                        }
                                    } else if (response.code() == 401) {
                                        // The server refused this email and password pair.
                                        showError(R.string.sign_in_failed);
                                    } else {
                                        showError(R.string.pref_unknown_error);
                                    }
                                }

                                @Override
                                public void onFailure(Call<User> call, Throwable t) {
                                    // Called when there is no HTTP response at all; an error
                                    // status goes to onResponse instead.
                                    showError(R.string.error_network);
                                }
                            });
                }
            }
        });
        view.findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountActivity) getActivity()).showResetPassword();
            }
        });
    }
}
