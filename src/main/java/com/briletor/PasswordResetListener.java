package com.briletor;

import android.content.DialogInterface;
import android.widget.EditText;

import com.parse.ParseUser;

// Listener du bouton Valider de la fenetre de saisie d'email pour la reinitialisation
// du mot de passe
class PasswordResetListener implements DialogInterface.OnClickListener {
    final LogIn logIn;
    private final EditText emailField;

    PasswordResetListener(LogIn log, EditText email) {
        logIn = log;
        emailField = email;
    }

    // Quand le bouton est presse, on envoie la demande de reinitialisation
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The progress dialog is dismissed by PasswordResetCallback once the request finishes,
        // whether it succeeded or failed.
        logIn.progressDialog.show();
        // The email is sent exactly as typed, without trimming.
        ParseUser.requestPasswordResetInBackground(emailField.getText().toString(),
                new PasswordResetCallback(this));
    }
}
