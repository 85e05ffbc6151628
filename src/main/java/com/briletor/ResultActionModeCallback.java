package com.briletor;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.briletor.data.result.IResultSheet;

import java.util.Date;

/**
 * Contextual action mode for a long-pressed row in Results. It shares the results_context menu
 * with the result screens.
 */
class ResultActionModeCallback implements ActionMode.Callback {
  final Results results;
  ResultActionModeCallback(Results results) {
    this.results = results;
  }

  // Called when the action mode is created; startActionMode() was called
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Inflate a menu resource providing context menu items
    MenuInflater inflater = mode.getMenuInflater();
    inflater.inflate(R.menu.results_context, menu);
    return true;
  }

  // Called each time the action mode is shown. Always called after onCreateActionMode, but
  // may be called multiple times if the mode is invalidated
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // This runs again whenever the mode is invalidated. A tap on another row then moves
    // selectedResult to that row.
    SectionedListPosition sectionedPos = results.adapter.getPosition(results.selectedPosition);
    // Rows are located by index within a section, and the section picks the setup id.
    results.selectedResult = results.resultMgr.getResult(sectionedPos.getIndex(), results.setups.get(sectionedPos.getSection()).getId());

    // These items only make sense on an open result screen, so they are removed from the shared
    // menu.
    menu.removeItem(R.id.menu_item_edit);
    menu.removeItem(R.id.menu_item_fullscreen);
    menu.removeItem(R.id.menu_item_share);

    // Set result date as the title      
    mode.setTitle(new Date(results.selectedResult.getTimestamp() * 1000).toLocaleString());

    return true;
  }

  // Called when the user selects a contextual menu item
  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    boolean b = true;

    switch (item.getItemId()) {
      case R.id.menu_item_delete:
        // Display dialog 
        results.showDialog(1);

        break;

      case R.id.menu_item_setup:
        // Get the clicked result sheet 
        SectionedListPosition sectionedPos = results.adapter.getPosition(results.selectedPosition);
        results.selectedResult = results.resultMgr.getResult(sectionedPos.getIndex(), results.setups.get(sectionedPos.getSection()).getId());

        // Display dialog 
        results.showDialog(2);

        break;

      case R.id.menu_item_share_web:
        // Get the clicked result sheet 
        sectionedPos = results.adapter.getPosition(results.selectedPosition);
        IResultSheet result = results.resultMgr.getResult(sectionedPos.getIndex(), results.setups.get(sectionedPos.getSection()).getId());

        // Share it 
        result.shareTo(results.context, Intent.ACTION_SEND);

        break;

      case R.id.menu_item_share_image:
        // With storage unmounted, nothing happens and the mode stays open.
        if(Measure.isExternalStorageMounted()) {
          // Get the clicked result sheet 
          sectionedPos = results.adapter.getPosition(results.selectedPosition);
          result = results.resultMgr.getResult(sectionedPos.getIndex(), results.setups.get(sectionedPos.getSection()).getId());

          // 1. Export the results as an image
          String path = results.exportImage(result.getFile());

          // If error when exporting the data
          if (path != null) {
            // 1000L promotes the product to long, the same as the cast used elsewhere.
            Date date = new Date(result.getTimestamp() * 1000L);

            // 2. Share the image
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            intent.putExtra(Intent.EXTRA_SUBJECT, "BrileTor - " + results.getResources().getText(R.string.menu_results) + " " +
                result.getVehicleSheet().getName() + " " + date.toLocaleString());
            intent.setType("image/jpeg");
            results.startActivity(intent);
          }

          // Close the action mode
          mode.finish();

        }

        break;

      case R.id.menu_item_share_data:
        if(Measure.isExternalStorageMounted()) {
          // Get the clicked result sheet 
          sectionedPos = results.adapter.getPosition(results.selectedPosition);
          result = results.resultMgr.getResult(sectionedPos.getIndex(), results.setups.get(sectionedPos.getSection()).getId());

          // 1. Export the results as the data file
          String path = results.exportData(result.getFile());

          // If error when exporting the data
          if (path != null) {
            Date date = new Date(result.getTimestamp() * 1000L);

            // 2. Share the data file
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            intent.putExtra(Intent.EXTRA_SUBJECT, "BrileTor - " + results.getResources().getText(R.string.menu_results) + " " +
                result.getVehicleSheet().getName() + " " + date.toLocaleString());
            intent.setType("text/plain");
            results.startActivity(intent);
          }

          // Close the action mode
          mode.finish();
        }
        
        break;

      default:
        // Unknown items are reported as unhandled.
        b = false;
        break;
    }

    return b;
  }

  // Called when the user exits the action mode
  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // A null actionMode lets taps open results again and lets a long-press start a new mode.
    results.actionMode = null;
  }
};
