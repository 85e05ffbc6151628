/*
 * An EditTextPreference whose summary mirrors its saved text and whose dialog title follows its
 * title. Help, error and warning texts are loaded from string resources named after a key plus a
 * suffix. With live validation on, each edit in the dialog's field reaches onTextChanged, which
 * enables OK only for non-empty text matching validationPattern and shows the error text or,
 * through isValidValue, the warning text. setLiveValidation must be called before the dialog
 * opens, and validationPattern set before typing starts, since matchesPattern uses it.
 */
package com.briletor.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briletor.R;

public class ValidatedEditTextPreference 
    extends EditTextPreference 
    implements TextWatcher
{
	/**
	 * When true, onCreateView gives the row a gray gradient background; it stays false unless a
	 * subclass sets it.
	 */
	protected boolean gradientBackground = false;
	protected boolean liveValidation = false;
    protected EditText editText;
    protected String errorText;
    protected String warningText;
    protected String validationPattern;
	
    public ValidatedEditTextPreference(Context context)
    {
        super(context);
    }

    public ValidatedEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public ValidatedEditTextPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(String text)
    {
        super.setText(text);
        // The summary is read back through getText after saving, so the list row shows the stored
        // value.
        this.setSummary(getText());
    }
    
    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        this.setDialogTitle(title);
    }
    
    public void setLiveValidation(boolean liveValidation)
    {
    	this.liveValidation = liveValidation;
    }
    
    /**
     * Looks up the string "<key>_help"; when it is missing an error is logged and the dialog
     * message is set to null.
     */
    public void applyHelpText(String keyName)
    {
    	String helpText = null;
    	final int resId = getHelpResId(keyName);
		if (resId != 0)
		{
			helpText = getContext().getResources().getString(resId);
		}
		else
		{
		    Log.e("CUSTOM_EDIT_PREFERENCE", "Key "+keyName+"_help not found");
		}
		this.setDialogMessage(helpText);
    }
    
    public void loadErrorText(String keyName)
    {
    	// Reset first so a missing resource doesn't leave the previous key's text behind.
    	errorText = null;
    	final int resId = getErrorResId(keyName);
		if (resId != 0)
		{
			errorText = getContext().getResources().getString(resId);
		}
		else
		{
		    Log.e("CUSTOM_EDIT_PREFERENCE", "Key "+keyName+"_error not found");
		}
    }
    
    public void loadWarningText(String keyName)
    {
    	warningText = null;
    	final int resId = getWarningResId(keyName);
		if (resId != 0)
		{
			warningText = getContext().getResources().getString(resId);
		}
		else
		{
		    Log.e("CUSTOM_EDIT_PREFERENCE", "Key "+keyName+"_warning not found");
		}
    }
    
    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) 
    {
    	// Kept so onTextChanged can put error marks on this field.
    	this.editText = editText;
    	editText.selectAll();
    	if (liveValidation)
    	{
    		// The same field comes back on each opening, so the listener is added only once.
    		editText.removeTextChangedListener(this);
    		editText.addTextChangedListener(this);
    	}
    	super.onAddEditTextToDialogView(dialogView, editText);
    }
    
    @Override
    protected View onCreateView(ViewGroup parent)
    {
    	View view = super.onCreateView(parent);
    	if (gradientBackground)
    	{
    		view.setBackgroundResource(R.drawable.list_row_background_gradient_gray);
    	}
    	return view;
    }
    
    protected boolean matchesPattern(String text)
    {
    	// String.matches needs the whole text to match, and validationPattern must be non-null or
    	// this throws NullPointerException.
    	return text.matches(validationPattern);
    }
    
    protected boolean isValidValue(String text)
    {
    	// Accepts every value here, so the warning branch only runs when a subclass overrides
    	// this.
    	return true;
    }
    
	@Override
	public void afterTextChanged(Editable s) {}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		final String name = s.toString();
		final Dialog dialog = getDialog();
		final boolean isAlert = dialog instanceof AlertDialog;
		
		// Without an AlertDialog, including when no dialog is showing, the text is left unchecked.
		if (isAlert == true)
		{
			AlertDialog prefDialog = (AlertDialog)dialog;
			
			// Empty text disables OK without showing an error, so an empty value can't be saved.
			if (name.length() == 0)
			{
				editText.setError(null);
				prefDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
			else if (matchesPattern(name) == false)
			{
				editText.setError(errorText);
				prefDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
			else if (isValidValue(name) == false)
			{
				// Passing a null icon shows the warning without the error icon, and OK stays
				// enabled, so a warned value can still be saved.
				editText.setError(warningText, null);
				prefDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
			else
			{
				editText.setError(null);
				prefDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		}
	}
	
	public int getHelpResId(String keyName)
	{
		String defName = keyName+"_help";
		// getIdentifier returns 0 when no such string exists in package "com.briletor", which the
		// load methods check; e.g. key "max_rpm" looks up "max_rpm_help".
		return getContext().getResources().getIdentifier(defName, "string", "com.briletor");
	}

	public int getErrorResId(String keyName)
	{
		String defName = keyName+"_error";
		return getContext().getResources().getIdentifier(defName, "string", "com.briletor");
	}

	public int getWarningResId(String keyName)
	{
		String defName = keyName+"_warning";
		return getContext().getResources().getIdentifier(defName, "string", "com.briletor");
	}
}
