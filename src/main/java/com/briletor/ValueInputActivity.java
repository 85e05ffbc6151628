/*
 * Base screen for entering one number and checking it live against two ranges, after optional
 * conversion to metric. Subclasses set the limits, converter and messages and implement onClickOk
 * and onClickCancel, which the OK menu item and home button call. onTextChanged, also run from
 * onResume, chooses among three states. Empty, unparsable or out-of-first-range input disables OK.
 * Input outside only the second range enables OK with a warning. Input inside both enables OK
 * silently.
 */
package com.briletor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.briletor.data.UnitType;

public abstract class ValueInputActivity extends ActionBarActivity implements TextWatcher {
    protected EditText inputField;
    protected TextView valueView;
    protected TextView messageView;
    protected TextView unitView;
    /**
     * Null until onCreateOptionsMenu runs, so every use in onTextChanged checks it first.
     */
    protected MenuItem okMenuItem;
    /**
     * Closed range compared in metric units; the double fields start at 0.0, so a subclass must
     * set them or every non-zero value fails.
     */
    protected double lowerLimit;
    protected double upperLimit;
    /**
     * Second closed range: failing it only shows warningMessage and still enables OK.
     */
    protected double secondLowerLimit;
    protected double secondUpperLimit;
    /**
     * When set, each parsed value goes through toMetric before either range check; when null, the
     * typed number is compared as is.
     */
    protected UnitType converter;
    protected String outOfRangeMessage;
    protected String warningMessage;
    protected int alertColor = R.color.alert_text;
    protected int warningColor = R.color.warning_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.value_input);
        inputField = (EditText) findViewById(R.id.value_input);
        valueView = (TextView) findViewById(R.id.value_name);
        messageView = (TextView) findViewById(R.id.value_message);
        unitView = (TextView) findViewById(R.id.value_unit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok, menu);
        okMenuItem = menu.findItem(R.id.menu_item_ok);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.menu_item_ok:
                // The menu passes a null View, so onClickOk and onClickCancel must not dereference
                // it.
                onClickOk(null);
                break;
            case android.R.id.home:
                onClickCancel(null);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        // Revalidates the field's current text so the message and OK state match it when the
        // screen comes back.
        onTextChanged(inputField.getText().toString(), 0, 0, 0);
    }

    /**
     * Unparsable text such as "-" or "." returns false instead of throwing. Example with limits 0
     * and 100 and no converter: "100" passes and "100.5" fails.
     */
    protected boolean isWithinLimits(String input) {
        double value;

        try {
            value = Double.parseDouble(input);
            if (converter != null) {
                value = converter.toMetric(value);
            }
        }
        catch (NumberFormatException e) {
            return false;
        }
        return (lowerLimit <= value) && (upperLimit >= value);
    }

    protected boolean isWithinSecondLimits(String input) {
        double value;

        try {
            value = Double.parseDouble(input);
            if (converter != null) {
                value = converter.toMetric(value);
            }
        }
        catch (NumberFormatException e) {
            return false;
        }
        return (secondLowerLimit <= value) && (secondUpperLimit >= value);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only cs is read, so onResume can call this with zero positions.
     */
    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
        String input = cs.toString();

        if (input.length() == 0) {
            messageView.setText(null);
            if (okMenuItem != null) {
                okMenuItem.setEnabled(false);
            }
        }
        else {
            if (!isWithinLimits(input)) {
                messageView.setText(outOfRangeMessage);
                messageView.setTextColor(getResources().getColor(alertColor));
                if (okMenuItem != null) {
                    okMenuItem.setEnabled(false);
                }
            }
            else {
                // Example with ranges 0–200 and 10–150: "5" shows the warning with OK on, "250"
                // shows the alert with OK off, and "50" shows no message.
                if (!isWithinSecondLimits(input)) {
                    messageView.setText(warningMessage);
                    messageView.setTextColor(getResources().getColor(warningColor));
                    if (okMenuItem != null) {
                        okMenuItem.setEnabled(true);
                    }
                }
                else {
                    messageView.setText(null);
                    if (okMenuItem != null) {
                        okMenuItem.setEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public abstract void onClickOk(View v);

    public abstract void onClickCancel(View v);

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Reads inputField, so a subclass must call it only after onCreate has looked the field up.
     */
    protected void setupInputListener() {
        // Enter input listener
        inputField.setOnEditorActionListener(new InputEditorActionListener(this));
    }
}
