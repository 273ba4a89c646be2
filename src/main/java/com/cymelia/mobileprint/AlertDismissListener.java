/*
 * Empties the activity's alertContainer whenever the dialog this listener is attached to is
 * dismissed, however the dismissal happens.
 */
package com.cymelia.mobileprint;

import android.content.DialogInterface;

class AlertDismissListener
  implements DialogInterface.OnDismissListener
{
  final BasicActivity activity;

  AlertDismissListener(BasicActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    this.activity.alertContainer.removeAllViews();
  }
}
