package com.valmelix.logger;

import android.content.Context;

/** Remote log sink of the wrapper; the wrapper keeps one and sends it nothing */
public class RemoteLogger {

  private final Context context;

  public RemoteLogger(Context context) {
    this.context = context;
  }
}
