package com.cymelia.mobileprint;

import android.view.View;

class EmailHelpActivity$1
  implements View.OnClickListener
{
  final EmailHelpActivity activity;
  
  EmailHelpActivity$1(EmailHelpActivity paramEmailHelpActivity)
  {
    this.activity = paramEmailHelpActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // Any click ends the owning activity; the clicked view is ignored.
    this.activity.finish();
  }
}
