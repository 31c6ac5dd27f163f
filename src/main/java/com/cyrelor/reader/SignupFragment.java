/*
 * Signup form screen. When the button is pressed it reads five fields and validates them in order:
 * the name is not empty, the emails match, the passwords match, then `checkCredentials` from the
 * base form. The first failing check shows its error and stops. If all pass, it hashes the
 * password and sends the signup request asynchronously. On success the returned user goes to the
 * hosting activity's `AuthListener`; other outcomes show an error on the form.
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
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupFragment extends BaseFormFragment {
  /**
   * Set from the activity in `onViewCreated` and cleared in `onDetach`, so a late response can
   * find it null.
   */
  private AuthListener listener;

  private boolean checkPasswordsMatch(String password, String passwordAgain) {
    // The comparison is exact and case-sensitive.
    if (!password.equals(passwordAgain)) {
      showError(R.string.passwords_do_not_match);
      return false;
    }
    return true;
  }

  private boolean checkNameNotEmpty(String userName) {
    if (userName.isEmpty()) {
      showError(R.string.name_is_empty);
      return false;
    }
    return true;
  }

  private boolean checkEmailsMatch(String email, String emailAgain) {
    // The comparison is case-sensitive, so "A@x" and "a@x" count as different.
    if (!email.equals(emailAgain)) {
      showError(R.string.emails_do_not_match);
      return false;
    }
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_signup, container, false);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The hosting activity must implement `AuthListener`, or this cast throws
    // `ClassCastException`.
    listener = (AuthListener) getActivity();
    final ApiClient apiClient = ApiClientFactory.getApiClient(getActivity());
    final EditText userNameField = (EditText) view.findViewById(R.id.signup_user_name);
    final EditText emailField = (EditText) view.findViewById(R.id.signup_email);
    final EditText emailAgainField = (EditText) view.findViewById(R.id.signup_email_again);
    final EditText passwordField = (EditText) view.findViewById(R.id.signup_password);
    final EditText passwordAgainField = (EditText) view.findViewById(R.id.signup_password_again);
    view.findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final String userName = userNameField.getText().toString();
        final String email = emailField.getText().toString();
        String emailAgain = emailAgainField.getText().toString();
        String password = passwordField.getText().toString();
        String passwordAgain = passwordAgainField.getText().toString();

        // Short-circuiting means only the first failing check shows an error; `checkCredentials`
        // sees the unhashed password.
        if (checkNameNotEmpty(userName) &&
            checkEmailsMatch(email, emailAgain) &&
            checkPasswordsMatch(password, passwordAgain) && checkCredentials(email, password)) {
          // The request carries the hashed form of the password.
          password = PasswordHasher.hash(password);
          apiClient.signUp(new SignupParams(email, password, userName)).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
              if (response.isSuccessful()) {
                // The listener is gone once the user has left the screen.
                if (listener != null) {
                  listener.onAuthenticated(response.body());
                }
              } else if (response.code() == 400) {
                // A 400 reply shows a fixed English text instead of a string resource.
                showErrorText("Bad request");
              } else {
                showError(R.string.pref_unknown_error);
              }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
              // Reached when no HTTP response arrives at all, as opposed to a non-success status.
              showError(R.string.error_network);
            }
          });
        }
      }
    });
  }
}
