package com.briletor.data.result;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.briletor.LoadingDialog;
import com.briletor.R;
import com.briletor.data.UnitsManager;

/**
 * Uploads a result for the logged-in user behind a LoadingDialog; once it is stored, the
 * application settings are read and ShareResultCallback shares the result's web address with the
 * given Intent action.
 */
public class ResultSharer extends SaveCallback {
    final AResultSheet resultSheet;
    private final Activity activity;
    private final String action;
    private LoadingDialog loadingDialog;

    public ResultSharer(Activity activity, IResultSheet resultSheet, String action) {
        this.activity = activity;
        this.resultSheet = (AResultSheet) resultSheet;
        this.action = action;
    }

    public void share() {
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();

        // Results are uploaded for a user only.
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            done(new ParseException(ParseException.OTHER_CAUSE, "User's not logged in"));
            return;
        }

        ParseObject parseObject = resultSheet.getParseObject();
        if (parseObject == null) {
            parseObject = ParseObject.create("Result");
            resultSheet.setParseObject(parseObject);
        }
        // The owner writes, everybody reads the shared page.
        ParseACL parseACL = new ParseACL(user);
        parseACL.setPublicWriteAccess(false);
        parseACL.setPublicReadAccess(true);
        parseObject.setACL(parseACL);
        parseObject.put("user", user);
        parseObject.put("vehicle", resultSheet.getVehicleSheet().getName());
        parseObject.put("briletorId", resultSheet.getVehicleSheet().getUniqueId());
        parseObject.put("type", resultSheet.getResultType().ordinal());
        parseObject.put("timestamp", resultSheet.getTimestamp());
        parseObject.put("values", resultSheet.formatValues(UnitsManager.getInstance(resultSheet.m_config.getPrefs())));
        parseObject.saveInBackground(this);
    }

    /**
     * Called once the upload is done: on success the settings give the address to share.
     */
    @Override
    public void done(ParseException e) {
        if (e == null) {
            resultSheet.m_config.fetchSettings(new ShareResultCallback(this, loadingDialog, action, activity));
        }
        else {
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
            Log.e("RESULT_SHEET", "PARSE(" + e.getCode() + ") : " + e.getMessage());
            Toast.makeText(activity, activity.getResources().getString(R.string.uploading_result_error), Toast.LENGTH_SHORT).show();
        }
    }
}
