/*
 * On a dialog button click, this listener empties the activity's alertContainer and then dismisses
 * the clicked dialog.
 */
package com.cymelia.mobileprint;

import android.content.DialogInterface;

class AlertOkListener
  implements DialogInterface.OnClickListener
{
  final BasicActivity activity;

  AlertOkListener(BasicActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.activity.alertContainer.removeAllViews();
    dialog.dismiss();
  }
}
