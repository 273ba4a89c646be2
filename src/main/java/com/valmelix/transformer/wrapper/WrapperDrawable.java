/*
 * Bitmap drawable that decodes its image from the given stream with the given resources.
 */
package com.valmelix.transformer.wrapper;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

/** Image decoded from a stream */
public class WrapperDrawable extends BitmapDrawable {

    public WrapperDrawable(Resources resources, InputStream is) {
        super(resources, is);
    }
}
