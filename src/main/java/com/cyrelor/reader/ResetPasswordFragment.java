/*
 * Shows a form that asks the server to send a password reset email. When the button is clicked,
 * the entered address is checked with isValidEmail, and only a valid one starts an asynchronous
 * resetPassword call. The callback turns the outcome into one of four messages through
 * showMessage: success, the server's own error text for a 404, a generic error, or a network
 * error.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.BaseActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordFragment extends BaseFormFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflates the layout; the click handling is attached in onViewCreated once the view
        // exists.
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BaseActivity activity = (BaseActivity)getActivity();
        // One client is built for each view creation and reused by every click.
        final ApiClient apiClient = ApiClientFactory.getApiClient(getActivity());
        final EditText emailField = (EditText) view.findViewById(R.id.email_to_reset);


        final TextView resetPasswordButton = (TextView) view.findViewById(R.id.send_reset_email_button);

        resetPasswordButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String email = emailField.getText().toString();
                        // An address that fails isValidEmail stops the click before any request is
                        // made.
                        if(!isValidEmail(email))
                            return;

                        Call<ErrorResponse> resetCall = apiClient.resetPassword(new ResetPasswordParams(email));

                        resetCall.enqueue(new Callback<ErrorResponse>() {
                            @Override
                            public void onResponse(Call<ErrorResponse> call, Response<ErrorResponse> response) {
                                // Any 2xx response counts as success, and the body is not read.
                                if(response.isSuccessful()) {
                                    showMessage(R.string.pref_password_reset);
                                } else {
                                    if(response.code() == 404) {
                                        // Only a 404 error body is parsed as an ErrorResponse with
                                        // Gson, and its errorMessage is shown as is; an empty body
                                        // gives null and falls back to the generic message.
                                        ErrorResponse errorResponse = new com.google.gson.Gson().fromJson(response.errorBody().charStream(), ErrorResponse.class);
                                        if (errorResponse != null) {
                                            showMessage(errorResponse.errorMessage);
                                        } else {
                                            showMessage(R.string.pref_unknown_error);
                                        }
                                    } else {
                                        // Every other non-success status gets the same generic
                                        // message, whatever the body holds.
                                        showMessage(R.string.pref_unknown_error);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ErrorResponse> call, Throwable t) {
                                // onFailure means no HTTP response arrived at all, so the network
                                // error message is shown here instead of a server message.
                                showMessage(R.string.error_network);
                            }
                        });
                    }
                }
        );
    }
}
