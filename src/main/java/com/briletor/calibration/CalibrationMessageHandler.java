/*
 * Turns message codes sent by the calibration and trip classes into calls on one
 * CalibrationCallback; paired OK and KO codes map to the same callback with true or false.
 */
package com.briletor.calibration;

import android.os.Message;
import android.util.Log;

import com.briletor.data.MessageHandler;

public class CalibrationMessageHandler extends MessageHandler {
    /**
     * The callback must be non-null, since handleMessage calls it without a check.
     */
    public CalibrationMessageHandler(CalibrationCallback callback) {
    	listener = callback;
    }
    
    @Override
	public void handleMessage(Message msg) {
    	switch (msg.what) {
    		case MSG_START: 			listener.onStartListening();	break;
    		case MSG_STOP_LISTENING:	listener.onStopListening();		break;
    		case MSG_TRIP_START:		listener.onTripStarted();		break;
    		case MSG_TRIP_STOP_OK:		listener.onTripStopped(true);	break;
    		case MSG_TRIP_STOP_KO:		listener.onTripStopped(false);	break;
    		case MSG_SPECIFIC_OK:		listener.onSpecificResult(true);break;
    		case MSG_SPECIFIC_KO:		listener.onSpecificResult(false);break;
    		case MSG_GENERAL_OK:		listener.onGeneralResult(true);	break;
    		case MSG_GENERAL_KO:		listener.onGeneralResult(false);break;
    		case MSG_STEP_DONE:			listener.onStepDone();			break;
    	
    		// Unknown codes are only logged, and the message still goes to the parent handler
    		// below.
    		default:
    			Log.e("ACCEL_EVENT", "Unknown msg : " + msg.what);
    	}

    	super.handleMessage(msg);
    }
    
    private CalibrationCallback listener = null;
    
    /**
     * Each code must stay distinct for the switch to compile, and the OK and KO values are
     * interleaved rather than paired by a fixed offset.
     */
    public final static int MSG_START             = 0;
	public final static int MSG_STOP_LISTENING    = 1;
	public final static int MSG_SPECIFIC_OK		  = 100;
	public final static int MSG_SPECIFIC_KO		  = 104;
	public final static int MSG_GENERAL_OK		  = 102;
	public final static int MSG_GENERAL_KO		  = 105;
    public final static int MSG_TRIP_STOP_OK      = 103;
    public final static int MSG_TRIP_STOP_KO      = 106;
    public final static int MSG_STEP_DONE 		  = 108;
	public final static int MSG_TRIP_START        = 107;
}
