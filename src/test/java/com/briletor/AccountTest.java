/*
 * Robolectric tests of sign-up, log-in, password reset and renaming against a local Parse store.
 * The helpers type into an activity's fields, click, then call idle() so that the background Parse
 * callbacks run before the assertions. signUp and logIn check that the form's busy state clears
 * once the response arrives. Later assertions read the latest toast and compare it with the app's
 * string resources.
 */
package com.briletor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.parse.FindCallback;
import com.parse.LocalParseStore;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Before
	public void setUp() {
		// Several tests sign up "ann" and expect it to succeed, so each test starts from a freshly
		// reset store.
		LocalParseStore.reset();
	}

	static void idle() {
		// This runs the tasks queued on the main looper, where the Parse callbacks are delivered.
		// Without it the assertions would run before any response.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String toast(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	SignUp signUp(String name, String email, String password) {
		SignUp s = Robolectric.buildActivity(SignUp.class).setup().get();
		type(s, R.id.sign_up_username, name);
		type(s, R.id.sign_up_email, email);
		type(s, R.id.sign_up_password, password);
		s.submitButton.performClick();
		// The button is disabled while the request is pending. It is enabled again after the
		// response, whether the sign-up succeeded or was refused.
		assertFalse(s.submitButton.isEnabled());
		idle();
		assertTrue(s.submitButton.isEnabled());
		return s;
	}

	LogIn logIn(String name, String password) {
		// Logging out first means the current user that callers check can only come from this
		// log-in. After a wrong password it stays null.
		ParseUser.logOut();
		LogIn l = Robolectric.buildActivity(LogIn.class).setup().get();
		type(l, R.id.log_in_username, name);
		type(l, R.id.log_in_password, password);
		l.findViewById(R.id.log_in_submit).performClick();
		idle();
		assertFalse(l.progressDialog.isShowing());
		return l;
	}

	@Test
	public void applicationSubscribesToNews() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
		// This lets the application's start-up subscription be saved before the query. Exactly one
		// installation row on the News channel is expected.
		idle();
		final List<ParseObject> found = new ArrayList<ParseObject>();
		ParseQuery.getQuery("_Installation").whereEqualTo("channels", "News").findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				found.addAll(objects);
			}
		});
		idle();
		assertEquals(1, found.size());
	}

	@Test
	public void signUpThenLogIn() {
		SignUp s = signUp("ann", "ann@example.com", "secret");
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		LogIn l = logIn("ann", "secret");
		assertTrue(l.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		assertEquals("ann@example.com", ParseUser.getCurrentUser().getEmail());
	}

	@Test
	public void takenNameOrEmailAndWrongPasswordAreRefused() {
		signUp("ann", "ann@example.com", "secret");
		assertFalse(signUp("ann", "bob@example.com", "pw").isFinishing());
		assertEquals(toast(R.string.username_taken), ShadowToast.getTextOfLatestToast());
		// The email differs from the taken one only by case, and it is still refused as
		// email_taken.
		assertFalse(signUp("bob", "ANN@example.com", "pw").isFinishing());
		assertEquals(toast(R.string.email_taken), ShadowToast.getTextOfLatestToast());
		assertFalse(logIn("ann", "wrong").isFinishing());
		assertEquals(toast(R.string.log_ko), ShadowToast.getTextOfLatestToast());
		assertNull(ParseUser.getCurrentUser());
	}

	void reset(LogIn l, String email) {
		l.findViewById(R.id.log_in_forgot_password).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(email);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(l.progressDialog.isShowing());
	}

	@Test
	public void passwordResetForKnownEmailIsSent() {
		signUp("ann", "ann@example.com", "secret");
		LogIn l = Robolectric.buildActivity(LogIn.class).setup().get();
		reset(l, "ann@example.com");
		assertEquals(toast(R.string.reset_password_email), ShadowToast.getTextOfLatestToast());
		reset(l, "nobody@example.com");
		assertEquals(toast(R.string.reset_password_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountShowsAndRenamesUser() {
		Account a = Robolectric.buildActivity(Account.class).setup().get();
		a.findViewById(R.id.account_sign_up).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(SignUp.class.getName(), started.getComponent().getClassName());
		// After these two sign-ups, "ann" is the current user, so the result delivered to Account
		// makes it show "ann".
		signUp("bob", "bob@example.com", "pw");
		signUp("ann", "ann@example.com", "secret");
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
		idle();
		assertEquals("ann", a.usernameField.getText().toString());
		// Save stays disabled while the name is unchanged.
		assertFalse(a.findViewById(R.id.account_save).isEnabled());
		a.usernameField.setText("bob");
		a.findViewById(R.id.account_save).performClick();
		idle();
		// Renaming to the taken name "bob" fails, and the field goes back to "ann".
		assertEquals(toast(R.string.account_save_ko), ShadowToast.getTextOfLatestToast());
		assertEquals("ann", a.usernameField.getText().toString());
		a.usernameField.setText("anna");
		assertTrue(a.findViewById(R.id.account_save).isEnabled());
		a.findViewById(R.id.account_save).performClick();
		idle();
		assertFalse(a.progressDialog.isShowing());
		// Logging in with the new name and the old password shows that the rename was stored.
		assertTrue(logIn("anna", "secret").isFinishing());
	}
}
