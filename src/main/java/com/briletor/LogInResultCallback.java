package com.briletor;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

// Callback de resultat de connexion
class LogInResultCallback extends LogInCallback {
    final LogIn logIn;

    LogInResultCallback(LogIn in) {
        logIn = in;
    }

    @Override
    public void done(ParseUser user, ParseException e) {
        // Dès que la requete est terminée, on met à jour le dialogue de connexion
        logIn.progressDialog.dismiss();

        // A null user means the login failed. The log line then relies on e being non-null.
        if (user != null) {
            // Connexion réussie
            logIn.setResult(Activity.RESULT_OK);
            // RESULT_OK tells the calling screen that the login succeeded before this screen
            // closes.
            logIn.finish();
        } else {
            // Erreur de log
            Log.e("LOGIN", "PARSE : " + e.getLocalizedMessage());
            Toast.makeText(logIn.context, R.string.log_ko, Toast.LENGTH_LONG).show();
        }
    }
}
