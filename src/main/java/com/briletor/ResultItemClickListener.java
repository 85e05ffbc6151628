/*
 * Handles a tap in the Results list: it opens the tapped result when no action mode is active, and
 * otherwise moves the action-mode selection to that row.
 */
package com.briletor;

import android.view.View;
import android.widget.AdapterView;

class ResultItemClickListener implements AdapterView.OnItemClickListener {
	final Results results;
	ResultItemClickListener(Results results) {
		this.results = results;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (results.actionMode == null) {
			SectionedListPosition sectionedPos = results.adapter.getPosition(position);
			// The section selects the setup, and the index selects the result within that setup.
			results.openResult(sectionedPos.getIndex(), results.setups.get(sectionedPos.getSection()).getId());
		}
		else {
			results.selectedPosition = position;
			// Invalidating makes the action mode callback prepare again, which reloads the
			// selected result and its date title.
			results.actionMode.invalidate();
		}
	}
}
