/*
 * Base for tasks that turn an incoming Intent into a PathWrapper. Subclasses receive the context
 * and intent through the constructor and build the result in buildTransformer.
 */
package com.cymelia.mobileprint;

import android.content.Context;
import android.content.Intent;

import com.valmelix.transformer.wrapper.PathWrapper;

@SuppressWarnings("squid:S1610")
public abstract class IntentTransformerTask {

    protected Context context;
    protected Intent intent;

    protected IntentTransformerTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public abstract PathWrapper buildTransformer();
}
