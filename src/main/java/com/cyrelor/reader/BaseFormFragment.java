package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.util.Patterns;
import android.widget.Toast;

import com.graphicpop.reader.asia.R;

/**
 * Base of the account forms: the checks they share, and errors and messages shown as toasts.
 */
public class BaseFormFragment extends Fragment {

    void showError(int resId) {
        showMessage(resId);
    }

    void showErrorText(String text) {
        showMessage(text);
    }

    /**
     * Does nothing once the form has left its activity (its strings cannot be read then).
     */
    void showMessage(int resId) {
        if (isAdded()) {
            showMessage(getString(resId));
        }
    }

    /**
     * Does nothing once the form has left its activity.
     */
    void showMessage(String text) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A valid email and a password; the first failure shows its error.
     */
    boolean checkCredentials(String email, String password) {
        if (!isValidEmail(email)) {
            return false;
        }
        if (password.isEmpty()) {
            showError(R.string.password_is_empty);
            return false;
        }
        return true;
    }

    /**
     * Shows an error for an invalid address.
     */
    boolean isValidEmail(String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(R.string.invalid_email);
            return false;
        }
        return true;
    }
}
