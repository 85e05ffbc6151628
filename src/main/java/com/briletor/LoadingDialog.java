package com.briletor;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinning wait dialog shown while a result is uploaded for sharing.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCancelable(false);
        setMessage(context.getText(R.string.result_uploading));
    }
}
