/*
 * Makes Robolectric run the framework's own Activity code for showDialog, dismissDialog and
 * removeDialog instead of ShadowActivity's replacements. Each method passes its arguments to an
 * ActivityDirect reflector bound to realActivity. The reflector's @Direct methods call the real
 * Activity implementation, skipping every shadow.
 */
package com.briletor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: created (onCreate included) before onPrepareDialog, and
 * prepared again on every showing. Robolectric's own ShadowActivity does neither.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// Because the call is @Direct, it does not re-enter this shadow method, so there is no
		// recursion.
		return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDirect.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDirect.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
