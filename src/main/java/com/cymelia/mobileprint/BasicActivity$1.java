package com.cymelia.mobileprint;

import android.content.DialogInterface;

class BasicActivity$1
  implements DialogInterface.OnClickListener
{
  final BasicActivity this$0;

  BasicActivity$1(BasicActivity activity)
  {
    this$0 = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Clears the alert container before dismissing, so no stale alert views remain.
    this.this$0.alertContainer.removeAllViews();
    dialog.dismiss();
  }
}
