/*
 * Click listener that closes the given EmailHelpActivity by calling its finish whenever the view
 * is tapped.
 */
package com.cymelia.mobileprint;

import android.view.View;

class FinishOnClickListener
  implements View.OnClickListener
{
  final EmailHelpActivity activity;
  
  FinishOnClickListener(EmailHelpActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view)
  {
    this.activity.finish();
  }
}
