/*
 * Stop and interrupt controls passed to copyTo; release is an optional cleanup hook.
 */
package com.valmelix.transformer.wrapper.media;

abstract class StopSignal {

    abstract void stop();
    abstract void interrupt();
    void release() {}

}
