/*
 * A plain Handler bound to the Looper of the thread that constructs it.
 */
package com.briletor.data;

import android.os.Handler;

public class MessageHandler extends Handler
{
	public MessageHandler()
	{
		super(); 
	}
}
