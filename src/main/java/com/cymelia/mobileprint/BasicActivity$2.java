package com.cymelia.mobileprint;

import android.content.DialogInterface;

class BasicActivity$2
  implements DialogInterface.OnDismissListener
{
  final BasicActivity this$0;

  BasicActivity$2(BasicActivity activity)
  {
    this$0 = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    // Runs on every dismissal, so alert views are cleared however the dialog closes.
    this.this$0.alertContainer.removeAllViews();
  }
}
