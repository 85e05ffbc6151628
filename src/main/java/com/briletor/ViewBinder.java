package com.briletor;

import android.view.View;

/**
 * Hook for SectionedListAdapter: called for each mapped child view before its Checkable, TextView
 * and ImageView handling.
 */
public interface ViewBinder {
    /**
     * Binds the specified data to the specified view.
     *
     * When binding is handled by this ViewBinder, this method must return true.
     * If this method returns false, the adapter will attempt to handle
     * the binding on its own.
     *
     * @param view the view to bind the data to
     * @param data the data to bind to the view
     * @param textRepresentation a safe String representation of the supplied data:
     *        it is either the result of data.toString() or an empty String but it
     *        is never null
     *
     * @return true if the data was bound to the view, false otherwise
     */
    boolean setViewValue(View view, Object data, String textRepresentation);
}
