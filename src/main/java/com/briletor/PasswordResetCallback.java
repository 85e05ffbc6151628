package com.briletor;

import android.widget.Toast;

import com.parse.ParseException;
import com.parse.RequestPasswordResetCallback;

// Callback de reinitialisation de mot de passe
class PasswordResetCallback extends RequestPasswordResetCallback {
    /**
     * Kept to reach the LogIn screen's progress dialog and context when the background request
     * returns.
     */
    final PasswordResetListener resetListener;

    PasswordResetCallback(PasswordResetListener listener) {
        resetListener = listener;
    }

    /**
     * e is null on success. Any error only shows a toast, with no retry and no detail.
     */
    @Override
    public void done(ParseException e) {
        // Dès que la requete est terminée, on met à jour le dialogue de connexion
        resetListener.logIn.progressDialog.dismiss();
        // Affichage d'un toast en fonction du résultat
        if (e == null) {
            // Demande de réinitialisation envoyée
            Toast.makeText(resetListener.logIn.context,
                    R.string.reset_password_email, Toast.LENGTH_LONG).show();
        } else {
            // Erreur de réinitialisation
            Toast.makeText(resetListener.logIn.context,
                    R.string.reset_password_error, Toast.LENGTH_LONG).show();
        }
    }
}
