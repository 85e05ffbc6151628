/*
 * Result screen base that shows a web link row only for locked sheets and titles itself with
 * vehicle name and the sheet's display name. The fullscreen menu item and the link click go to the
 * abstract curve handler and to the sheet's shareTo with ACTION_VIEW.
 */
package com.briletor;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public abstract class WebLinkResultActivity extends AbstractResultActivity {

  @Override
  protected void onResume() {
    super.onResume();
    
    if (resultSheet != null) {
      TextView tvWebLink = (TextView)findViewById(R.id.tvWebLink);
      // tvWebLink must be in every subclass layout; it is visible only when the sheet is locked.
      if (resultSheet.isLocked())
        tvWebLink.setVisibility(View.VISIBLE);
      else
        tvWebLink.setVisibility(View.GONE);
      
      setTitle(resultSheet.getVehicleSheet().getName() + " - " + resultSheet.getDisplayName());
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean b = true;

    // Handle item selection     
    switch (item.getItemId()) {
      case R.id.menu_item_fullscreen:
        // Passes a null view, so onClickShowCurve implementations must not use their argument.
        onClickShowCurve(null);
        break;
      default:
        b = super.onOptionsItemSelected(item);
        break;
    }

    return b;
  }

  public void onClickWebLink(View view) { 
    // Uses ACTION_VIEW to open the link, while the share-web menu item uses ACTION_SEND.
    resultSheet.shareTo(this, Intent.ACTION_VIEW);
  }

  public abstract void onClickShowCurve(View view);
}
