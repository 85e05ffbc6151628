/*
 * Handles the reply to a Parse query for the application settings when a result is shared. It
 * first closes the loading dialog and keeps the first settings object on the result sheet's
 * config. It then builds the public result URL from that object and starts an activity with the
 * requested action. Errors and empty replies are logged and shown as a short toast.
 */
package com.briletor.data.result;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.briletor.LoadingDialog;
import com.briletor.R;

import java.util.Date;
import java.util.List;

/**
 * Keeps the sharer, dialog, action and activity so they are available when the asynchronous query
 * finishes.
 */
class ShareResultCallback extends FindCallback<ParseObject> {
    private final LoadingDialog loadingDialog;
    private final String action;
    private final Activity activity;
    /**
     * Only its resultSheet field is used, for config, id, timestamp, vehicle and share text.
     */
    final ResultSharer sheetOwner;

    ShareResultCallback(ResultSharer result, LoadingDialog loadingDialog, String action, Activity activity) {
        this.sheetOwner = result;
        this.loadingDialog = loadingDialog;
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void done(List<ParseObject> settings, ParseException parseException) {
        // Runs before any branch, so the dialog closes on success, on an empty reply and on an
        // error alike.
        if (this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        if (parseException == null) {
            // Only the first returned object is used; any others are ignored.
            if (settings.size() > 0) {
                ParseObject setting = settings.get(0);
                this.sheetOwner.resultSheet.m_config.setSettingsObject(setting);
                // Public URL of the uploaded result
                StringBuilder urlBuilder = new StringBuilder();
                // Nothing is added between protocol and subdomain, so the stored protocol must
                // already end with its separator; the shape is protocol, subdomain, ".", domain,
                // "/results/", result id.
                urlBuilder.append(setting.getString("briletorNetworkProtocol"));
                urlBuilder.append(setting.getString("briletorNetworkSubdomain"));
                urlBuilder.append(".");
                urlBuilder.append(setting.getString("domain"));
                urlBuilder.append("/results/");
                urlBuilder.append(this.sheetOwner.resultSheet.getResultId());
                String resultURL = urlBuilder.toString();

                Intent sendIntent = new Intent(action);
                StringBuilder textBuilder;

                // A send action gets a subject and text with a chooser; any other action gets the
                // URL as its data.
                if (action.equals(Intent.ACTION_SEND)) {
                    // Seconds are turned into milliseconds, e.g. 1,500,000,000 becomes
                    // 1,500,000,000,000.
                    Date tmpDate = new Date(this.sheetOwner.resultSheet.getTimestamp() * 1000L);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    textBuilder = new StringBuilder();
                    textBuilder.append(setting.getString("appName"));
                    textBuilder.append(" - ");
                    textBuilder.append(this.sheetOwner.resultSheet.getVehicleSheet().getName());
                    textBuilder.append(" ");
                    textBuilder.append(tmpDate.toLocaleString());
                    // The subject reads app name, " - ", vehicle name, a space, then the local
                    // date and time.
                    sendIntent.putExtra("android.intent.extra.SUBJECT", textBuilder.toString());
                    textBuilder = new StringBuilder();
                    textBuilder.append(resultURL);
                    textBuilder.append("\n");
                    // The body is the URL, a newline, then the share text resource formatted with
                    // the vehicle name.
                    textBuilder.append(this.sheetOwner.resultSheet.m_config.getResources().getString(this.sheetOwner.resultSheet.getShareTextId(), this.sheetOwner.resultSheet.getVehicleSheet().getName()));
                    sendIntent.putExtra("android.intent.extra.TEXT", textBuilder.toString());
                    this.activity.startActivity(Intent.createChooser(sendIntent, "Share result"));
                } else {
                    // With an action such as ACTION_VIEW, the URL set as data is what the
                    // receiving app opens.
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    sendIntent.setData(Uri.parse(resultURL));
                    this.activity.startActivity(sendIntent);
                }
            } else {
                // An empty reply means no settings object exists, so no URL can be built.
                Log.e("RESULT_SHEET", "No ApplicationSettings object found on this Parse app");
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.uploading_result_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Logged as "PARSE(code) : message" before the same error toast as the empty case.
            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append("PARSE(");
            textBuilder.append(parseException.getCode());
            textBuilder.append(") : ");
            textBuilder.append(parseException.getLocalizedMessage());
            Log.e("RESULT_SHEET", textBuilder.toString());
            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.uploading_result_error), Toast.LENGTH_SHORT).show();
        }
    }
}
