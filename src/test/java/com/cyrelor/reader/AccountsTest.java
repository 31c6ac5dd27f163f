/*
 * Robolectric tests that drive the account screens against the backend held by AppTest: sign-in,
 * sign-up, password reset, sign-out and a session kept across a simulated restart. Each test
 * launches real activities, fills form fields by id, taps buttons and waits for the resulting
 * toast or for the screen to finish, then checks UserSession and the navigation header. launch,
 * waitFor, idle, started, userMenu, signIn, signOut, app and backend are inherited from AppTest;
 * the private helpers here share the filling and tapping steps.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelor.base.Application;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.user.UserSession;
import com.cyrelor.reader.activities.MainActivity;
import com.graphicpop.reader.asia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTest {

    @Test
    public void signInRefusesAWrongPasswordThenSignsInAndTheHeaderShowsTheUser() throws Exception {
        // The main screen is launched first so its header can be checked after the account screen
        // closes.
        MainActivity main = launch(MainActivity.class, new Intent());
        AccountActivity account = openAccount(main, R.id.nav_sign_in, "extra_signin");
        fillIn(account, R.id.signin_email, "reader@example.com", R.id.signin_password, "wrongpass");
        account.findViewById(R.id.signin_button).performClick();
        waitForToast("Wrong email or password.");
        // A wrong password must leave the user signed out and the form still open for another try.
        assertFalse(UserSession.getInstance(app).isLoggedIn());
        assertFalse(account.isFinishing());

        // Only the password is refilled; the email from the first attempt stays in its field.
        fillIn(account, R.id.signin_password, "readpass1");
        account.findViewById(R.id.signin_button).performClick();
        // Success shows as the account activity finishing, which only happens once the server's
        // answer is handled, so the test waits instead of checking at once.
        waitFor("sign-in screen closed", account::isFinishing);
        assertEquals("reader@example.com", UserSession.getInstance(app).getEmail());
        // The header's name is not typed in this form, so it has to come from the signed-in
        // account.
        assertHeader(main, "Robin Reader", "reader@example.com", true);
    }

    @Test
    public void signUpChecksTheFormRefusesAKnownEmailAndSignsTheNewUserIn() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        AccountActivity account = openAccount(main, R.id.nav_sign_up, "extra_signup");
        // The first three attempts fail local checks for an empty name, mismatched emails and
        // mismatched passwords; each toast is already the latest right after idle.
        signUp(account, "", "sam@example.com", "sam@example.com", "sampass1", "sampass1");
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        signUp(account, "Sam", "sam@example.com", "sam@example.org", "sampass1", "sampass1");
        assertEquals("The email addresses do not match.", ShadowToast.getTextOfLatestToast());
        signUp(account, "Sam", "sam@example.com", "sam@example.com", "sampass1", "sampass2");
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        // Shows those checks ran before any request: no sign-up call reached the backend.
        assertFalse(backend.requests().contains("POST /api/user/signup"));

        // An email that already has an account is refused by the server, which the screen shows as
        // the toast waited for next.
        signUp(account, "Sam", "reader@example.com", "reader@example.com", "sampass1", "sampass1");
        waitForToast("Bad request");
        assertFalse(UserSession.getInstance(app).isLoggedIn());

        signUp(account, "Sam", "sam@example.com", "sam@example.com", "sampass1", "sampass1");
        waitFor("sign-up screen closed", account::isFinishing);
        assertEquals("sam@example.com", UserSession.getInstance(app).getEmail());
        assertHeader(main, "Sam", "sam@example.com", true);
    }

    @Test
    public void resetPasswordAnswersKnownUnknownAndInvalidEmails() throws Exception {
        // Launched straight onto the sign-in form, without the main screen.
        AccountActivity account = launch(AccountActivity.class, form("extra_signin"));
        // The reset form is reached from the sign-in form's forgot-password button; idle lets the
        // switch finish.
        account.findViewById(R.id.forgot_password_button).performClick();
        idle();
        reset(account, "not an email");
        // An invalid address is refused locally, so its toast is present right after idle.
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        reset(account, "nobody@example.com");
        waitForToast("No account with that email");
        reset(account, "reader@example.com");
        waitForToast("A reset email has been sent.");
        // The backend recorded a reset only for the known email, not for the unknown one.
        assertEquals(Collections.singletonList("reader@example.com"), backend.resetRequests());
    }

    @Test
    public void signUpAndResetSayWhenTheServerCannotBeReached() throws Exception {
        // Points the base URL at a local port the test expects to have no server, so both forms
        // must show the network error toast.
        Application.settings.setProperty("BASE_URL", "http://127.0.0.1:1/api/");
        AccountActivity signUp = launch(AccountActivity.class, form("extra_signup"));
        signUp(signUp, "Sam", "sam@example.com", "sam@example.com", "sampass1", "sampass1");
        waitForToast(app.getString(R.string.error_network));
        // Clears the toast record so the second wait cannot be met by the first form's toast.
        ShadowToast.reset();
        AccountActivity signIn = launch(AccountActivity.class, form("extra_signin"));
        signIn.findViewById(R.id.forgot_password_button).performClick();
        idle();
        reset(signIn, "reader@example.com");
        waitForToast(app.getString(R.string.error_network));
    }

    @Test
    public void leavingAFormBeforeTheServerAnswersIsQuiet() throws Exception {
        // Built with ActivityController rather than launch, so the test can pause, stop and
        // destroy the form itself.
        ActivityController<AccountActivity> signUp = Robolectric.buildActivity(AccountActivity.class, form("extra_signup")).setup();
        // Waits until the app config is loaded before filling the form.
        waitFor("config", () -> Application.configState.appConfig != null);
        fillIn(signUp.get(), R.id.signup_user_name, "Sam", R.id.signup_email, "sam@example.com", R.id.signup_email_again,
                "sam@example.com", R.id.signup_password, "sampass1", R.id.signup_password_again, "sampass1");
        leaveBeforeTheAnswer(signUp, R.id.signup_button);
        // Sign-in is left early with both the right and the wrong password, so both a success and
        // an error answer reach a destroyed screen.
        for (String password : new String[] {"readpass1", "wrongpass"}) {
            ActivityController<AccountActivity> signIn = Robolectric.buildActivity(AccountActivity.class, form("extra_signin")).setup();
            fillIn(signIn.get(), R.id.signin_email, "reader@example.com", R.id.signin_password, password);
            leaveBeforeTheAnswer(signIn, R.id.signin_button);
        }
        // Even the right password, answered after the screen is gone, leaves the user signed out.
        assertFalse(UserSession.getInstance(app).isLoggedIn());
    }

    @Test
    public void signOutFromTheUserMenuEndsTheSession() throws Exception {
        // Signs in before the main screen exists, so the header must show the user from its first
        // layout.
        signIn("reader@example.com", "readpass1");
        MainActivity main = launch(MainActivity.class, new Intent());
        assertHeader(main, "Robin Reader", "reader@example.com", true);
        signOut(main);
        assertFalse(UserSession.getInstance(app).isLoggedIn());
        // Signed out, the name is empty and the email label shows the sign-in prompt.
        assertHeader(main, "", "Sign in or sign up", false);
    }

    @Test
    public void aSignedInSessionSurvivesARestart() throws Exception {
        signIn("reader@example.com", "readpass1");
        // a restart loses the in-memory session and API client; the preferences stay
        clearStatic(UserSession.class, "instance");
        clearStatic(ApiClientFactory.class, "apiClient");
        MainActivity main = launch(MainActivity.class, new Intent());
        assertHeader(main, "Robin Reader", "reader@example.com", true);
        // The rebuilt API client, made after the static fields were cleared, can still complete
        // the cloudPurchased call.
        assertTrue(ApiClientFactory.getApiClient(app).cloudPurchased().execute().isSuccessful());
    }

    private AccountActivity openAccount(MainActivity main, int item, String extra) {
        // Opens the account screen through the user menu, then checks the extra that picks the
        // form before launching it.
        userMenu(main).performIdentifierAction(item, 0);
        Intent intent = started(AccountActivity.class);
        assertEquals(extra, intent.getStringExtra("extra_account_intent"));
        return launch(AccountActivity.class, intent);
    }

    private static void assertHeader(Activity main, String name, String email, boolean signedIn) {
        assertEquals(name, ((TextView) main.findViewById(R.id.nameLabel)).getText().toString());
        assertEquals(email, ((TextView) main.findViewById(R.id.emailLabel)).getText().toString());
        Menu menu = userMenu(main);
        // The sign-out item is visible only when signed in, and sign-in and sign-up only when
        // signed out.
        assertEquals(signedIn, menu.findItem(R.id.nav_sign_out).isVisible());
        assertEquals(!signedIn, menu.findItem(R.id.nav_sign_in).isVisible());
        assertEquals(!signedIn, menu.findItem(R.id.nav_sign_up).isVisible());
    }

    /** Field ids and values, in pairs. */
    private static void fillIn(Activity activity, Object... fields) {
        // Steps by two: each even entry must be an Integer view id and the next a String; an odd
        // count indexes past the end and a wrong type fails the cast.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
    }

    private static void signUp(Activity activity, String name, String email, String emailAgain, String password,
                               String passwordAgain) {
        fillIn(activity, R.id.signup_user_name, name, R.id.signup_email, email, R.id.signup_email_again, emailAgain,
                R.id.signup_password, password, R.id.signup_password_again, passwordAgain);
        activity.findViewById(R.id.signup_button).performClick();
        // Runs queued main-thread work so a locally shown validation toast is in place when the
        // caller checks it.
        idle();
    }

    private static void reset(Activity activity, String email) {
        fillIn(activity, R.id.email_to_reset, email);
        activity.findViewById(R.id.send_reset_email_button).performClick();
        idle();
    }

    private Intent form(String extra) {
        // The extra chooses which form AccountActivity shows, extra_signin or extra_signup.
        return new Intent(app, AccountActivity.class).putExtra("extra_account_intent", extra);
    }

    /** Taps the button and leaves the form at once, then lets the server's answer arrive. */
    private static void leaveBeforeTheAnswer(ActivityController<AccountActivity> form, int button) throws Exception {
        form.get().findViewById(button).performClick();
        // The form is destroyed before the server's answer has been handled.
        form.pause().stop().destroy();
        // Polls every 5 ms for up to 30 seconds until the answer posts work to the main looper; on
        // timeout it carries on anyway.
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Runs that work against the destroyed activity, so an exception it throws fails the test.
        idle();
    }

    private static void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so a match shown earlier and then followed by another
        // toast does not count.
        waitFor("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself; setting the static
        // field to null mimics the state after a process restart.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
