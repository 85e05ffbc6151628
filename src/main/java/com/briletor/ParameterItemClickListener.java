/*
 * Routes a click in ResultParameters' sectioned list to the right editor. The flat position is
 * split into section and index. Section 0 holds correction parameters, section 1 the gear, and
 * section 2 the other method parameters. Some names open an in-place dialog (ids 0, 1 and 2,
 * handled by the TireDim, transmission and correction choice listeners); the others start
 * EditParameter or EditGear for a result.
 */
package com.briletor;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.briletor.data.ISheet;
import com.briletor.data.vehicle.SheetParameter;

class ParameterItemClickListener implements AdapterView.OnItemClickListener {
  final ResultParameters resultParameters;
  ParameterItemClickListener(ResultParameters resultParameters) {
    this.resultParameters = resultParameters;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The list header has no sectioned position, so its clicks are ignored.
    if (view == resultParameters.parameterAdapter.getHeader())
      return;
    
    // Get the position in the list 
    SectionedListPosition sectionedPos = resultParameters.parameterAdapter.getPosition(position);
    
    switch (sectionedPos.getSection()) {
      case 0:
        // Get the clicked parameter
        SheetParameter cylinderEgt = resultParameters.resultSheet.getCorrectionParameter(sectionedPos.getIndex());
        
        // CorrectionNorm is picked from the correction choice dialog, id 2, instead of the generic
        // editor.
        if (cylinderEgt.getName().equals("CorrectionNorm")) {
          resultParameters.showDialog(2);
        }
        else {
          // Start the parameter modification activity
          Intent intent = new Intent(resultParameters.getApplicationContext(), EditParameter.class);
          intent.putExtra("parameter", cylinderEgt);
          // Request code 10 marks a parameter edit and 20 a gear edit, so the result handler can
          // tell the two returns apart.
          resultParameters.startActivityForResult(intent, 10);
        }
        break;
        
      // Gear 
      case 1:
        // Expert sheets edit the whole gear object in section 1; other types show a plain method
        // parameter there, found by index.
        if (resultParameters.resultSheet.getType() == ISheet.Type.EXPERT) {
          // Start the gear modification activity
          Intent intent = new Intent(resultParameters.getApplicationContext(), EditGear.class);
          intent.putExtra("gear", resultParameters.resultSheet.getGear());
          resultParameters.startActivityForResult(intent, 20);
        }
        else {
          // Start the parameter modification activity
          Intent intent = new Intent(resultParameters.getApplicationContext(), EditParameter.class);
          intent.putExtra("parameter", resultParameters.resultSheet.getMethodParameter(sectionedPos.getIndex()));
          resultParameters.startActivityForResult(intent, 10);
        }
        break;
        
      // Other parameters 
      case 2:
        // Get the clicked parameter
        SheetParameter methodParameter = resultParameters.resultSheet.getMethodParameter(sectionedPos.getIndex());
          
        // TireDim opens dialog 0 and TransmissionType opens dialog 1; all other method parameters
        // go through EditParameter.
        if (methodParameter.getName().equals("TireDim"))
          resultParameters.showDialog(0);
        else if (methodParameter.getName().equals("TransmissionType"))
          resultParameters.showDialog(1);
        else {
          // Start the parameter modification activity
          Intent intent = new Intent(resultParameters.getApplicationContext(), EditParameter.class);
          intent.putExtra("parameter", methodParameter);
          resultParameters.startActivityForResult(intent, 10);
        }
       break;
    }
  }
}
