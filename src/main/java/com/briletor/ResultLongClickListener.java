/*
 * Starts the Results action mode on a long click and records which row it applies to.
 */
package com.briletor;

import android.view.View;
import android.widget.AdapterView;

class ResultLongClickListener implements AdapterView.OnItemLongClickListener {
  final Results results;
  ResultLongClickListener(Results results) {
    this.results = results;
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Returns false, leaving the event unconsumed, while an action mode is already open.
    if (results.actionMode != null) return false;

    // Must be set before the action mode starts, because its prepare step reads selectedPosition
    // to load the result.
    results.selectedPosition = position;
    results.actionMode = results.startSupportActionMode(results.actionModeCallback);
    view.setSelected(true);
    return true;
  }
}
