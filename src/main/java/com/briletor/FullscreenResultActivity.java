/*
 * Result screen with the action bar hidden on creation, so its content fills the screen. The title
 * shows vehicle, setup and localized date. The fullscreen menu item hides the bar again, and Back
 * first brings a hidden bar back before it leaves the screen.
 */
package com.briletor;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import java.util.Date;

abstract class FullscreenResultActivity extends AbstractResultActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    hideActionBar();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The timestamp is in seconds, so it is scaled by 1000 into milliseconds for Date.
    if (resultSheet != null)
      setTitle(resultSheet.getVehicleSheet().getName() + " - "
          + resultSheet.getVehicleSetup().getName() + " - "
          + new Date(resultSheet.getTimestamp() * 1000).toLocaleString());

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean b = true;

    // Handle item selection     
    switch (item.getItemId()) {
      case R.id.menu_item_fullscreen:
        hideActionBar();
        break;
      default:
        b = super.onOptionsItemSelected(item);
        break;
    }

    return b;
  }
  
  /**
   * With the bar hidden, the first Back only shows it again; a second Back then runs the normal
   * handling.
   */
  @Override
  public void onBackPressed() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && !actionBar.isShowing()) {
      actionBar.show();
    }
    else {
      super.onBackPressed();
    }
  }

  protected void hideActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
  }
}
