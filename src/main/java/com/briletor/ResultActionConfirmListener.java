/*
 * Handles the delete confirmation in Results: ends any open action mode, then deletes the result
 * at the selected list position.
 */
package com.briletor;

import android.content.DialogInterface;

class ResultActionConfirmListener implements DialogInterface.OnClickListener {
  final Results results;
  ResultActionConfirmListener(Results results) {
    this.results = results;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Null when the delete came from somewhere other than the long-click action mode.
    if (results.actionMode != null) {
      // If called through a long-click 
      results.actionMode.finish();
    }

    SectionedListPosition sectionedPos = results.adapter.getPosition(results.selectedPosition);
    // The section number picks the setup, whose id together with the index inside the section
    // identifies the result.
    results.deleteResult(sectionedPos.getIndex(), results.setups.get(sectionedPos.getSection()).getId());
  }
}
