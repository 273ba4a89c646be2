/*
 * Fills itself with the please-wait layout, resolved by name through AppStorage and attached to
 * this RelativeLayout, so the XML constructor and the code constructor produce the same child
 * views. It holds no state of its own.
 */
package com.cymelia.XrxSecurity.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.valmelix.transformer.wrapper.AppStorage;

public class PleaseWaitViewController extends RelativeLayout {
	
	public PleaseWaitViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(AppStorage.getResourceId(context.getResources(), "xs_please_wait_view", "layout", AppStorage.getPackageName(context)), this, true);
	}

	public PleaseWaitViewController(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(AppStorage.getResourceId(context.getResources(), "xs_please_wait_view", "layout", AppStorage.getPackageName(context)), this, true);
	}
}
