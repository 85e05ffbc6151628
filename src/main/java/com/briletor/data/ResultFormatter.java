/*
 * Builds one text line for a result sheet: a label picked by the sheet's flags byte, then its
 * formatted values, and optionally an indented label chosen by its state byte followed by a
 * summary. Units come from the UnitsManager tied to the storage's preferences, and labels from the
 * Context's string resources or UnitsManager's label helpers. The indent defaults to four spaces
 * or is supplied by the caller.
 */
package com.briletor.data;

import android.content.Context;

import com.briletor.R;
import com.briletor.data.result.IResultSheet;

public class ResultFormatter
{
    private UnitsManager units;
    private String indent;
    private Context context;
    
    public ResultFormatter(final AppStorage storage)
    {
    	context = storage.getContext();
        units = UnitsManager.getInstance(storage.getPrefs());
        indent = "    "; // 4-space indent
    }
    
    public ResultFormatter(final AppStorage storage, final String indentString)
    {
    	context = storage.getContext();
        units = UnitsManager.getInstance(storage.getPrefs());
        indent = indentString;
    }
    
    public String format(final IResultSheet resultSheet)
    {
        StringBuffer result = new StringBuffer();
        // A flags value of -1 yields an empty string and a state of -1 drops the summary part;
        // e.g. flags 4 and state 6 give "<speed> : values    <power> : summary".
        if (resultSheet.getFlags() != -1)
        {
            appendUnitLabel(resultSheet.getFlags(), result);
            result.append(" : ");
            result.append(resultSheet.formatValues(units));
            if (resultSheet.getState() != -1)
            {
                result.append(indent);
                appendUnitLabel(resultSheet.getState(), result);
                result.append(" : ");
                result.append(resultSheet.formatSummary(units));
            }
        }
        return result.toString();
    }
    
    // Appends the label text matching the given label type
    public void appendUnitLabel(final byte unitType, final StringBuffer buffer)
    {
    	// Codes 1 to 3 take their labels from UnitsManager, and codes outside 0 to 7 append
    	// nothing, leaving only " : " and the values in format's output.
    	switch (unitType)
    	{
    		case 0:
    		    Enum speedAccelType = units.getUnit("unit_speed").getUnitEnum();
                // Only the MPH speed unit picks the mph label; any other speed unit gets the kph
                // label.
                if (speedAccelType.equals(UnitsManager.ESpeed.MPH))
                {
                    buffer.append(context.getString(R.string.speed_accel_mph));
                }
                else
                {
                	buffer.append(context.getString(R.string.speed_accel_kph));
                }
    			break;
    			
    		case 1:
    			buffer.append(UnitsManager.getPrimaryUnitLabel(context.getResources()));
    			break;
    			
    		case 2:
    			buffer.append(UnitsManager.getSecondaryUnitLabel(context.getResources()));
    			break;
    			
    		case 3:
    			buffer.append(UnitsManager.getTertiaryUnitLabel(context.getResources()));
    			break;
    			
    		case 4:
    			buffer.append(context.getString(R.string.speed));
    			break;
    			
    		case 5:
    			buffer.append(context.getString(R.string.accel));
    			break;
    			
    		case 6:
    			buffer.append(context.getString(R.string.power));
    			break;
    			
    		case 7:
    			buffer.append(context.getString(R.string.torque));
    			break;
    			
    		default:
    			break;
    	}
 
    }

}
