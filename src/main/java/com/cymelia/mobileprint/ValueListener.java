package com.cymelia.mobileprint;

/**
 * Task callback that receives a CodedText value through onValue.
 */
public interface ValueListener extends TaskListener {
    public void onValue(CodedText text);
}
