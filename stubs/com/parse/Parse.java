// Stand-in for the Parse SDK's com.parse.Parse. The local, in-memory LocalParseStore needs no server
// and no keys, so initialize has nothing to set up.
package com.parse;

import android.content.Context;

public class Parse {
	public static void initialize(Context context, String applicationId, String clientKey) {
	}
}
