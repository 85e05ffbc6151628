// Stand-in for the Parse SDK's com.parse.ParseUser: accounts signed up, logged in and reset against the
// in-memory LocalParseStore (a taken user name gives USERNAME_TAKEN, a taken e-mail EMAIL_TAKEN, a wrong
// password OBJECT_NOT_FOUND). getCurrentUser() is null until a log in or sign up in this process.
package com.parse;

public class ParseUser extends ParseObject {
	static ParseUser currentUser;
	/** Only set until the next save; the store keeps its own. */
	String password;

	public ParseUser() {
		super("_User");
	}

	public static ParseUser getCurrentUser() {
		return currentUser;
	}

	public static void logOut() {
		currentUser = null;
	}

	public String getUsername() {
		return getString("username");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return getString("email");
	}

	public void setEmail(String email) {
		put("email", email);
	}

	/** On success this user becomes the current user. */
	public void signUpInBackground(final SignUpCallback callback) {
		LocalParseStore.later(() -> {
			ParseException error = null;
			try {
				if (objectId != null) throw new ParseException(ParseException.OTHER_CAUSE, "This user has already signed up");
				LocalParseStore.save(this);
				currentUser = this;
			} catch (ParseException e) {
				error = e;
			}
			callback.done(error);
		});
	}

	public static void logInInBackground(final String username, final String password, final LogInCallback callback) {
		LocalParseStore.later(() -> {
			try {
				currentUser = LocalParseStore.logIn(username, password);
				callback.done(currentUser, null);
			} catch (ParseException e) {
				callback.done(null, e);
			}
		});
	}

	/** Succeeds for the e-mail of a signed-up user, fails with EMAIL_NOT_FOUND otherwise. */
	public static void requestPasswordResetInBackground(final String email, final RequestPasswordResetCallback callback) {
		LocalParseStore.later(() -> {
			ParseException error = null;
			try {
				LocalParseStore.requestPasswordReset(email);
			} catch (ParseException e) {
				error = e;
			}
			callback.done(error);
		});
	}
}
