package com.cymelia.mobileprint.qrcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valmelix.FPReflect;
import com.cymelia.mobileprint.R;

/**
 * Dims everything outside the camera framing rectangle and draws a pulsing vertical laser line in
 * its centre.
 */
public class ViewfinderView extends View {

    /**
     * Alpha values cycled through to give the laser line a pulsing effect
     */
    private static final int[] alphaCycle = {0, 64, 128, 192, 255, 192, 128, 64};

    /**
     * The camera manager gives us the size of the framing rect
     */
    private CameraManager cameraManager = null;

    /**
     * Masks the portion outside the framing rect
     */
    private final int maskColor;

    /**
     * The laser line color
     */
    private final int laserColor;

    /**
     * The paint
     */
    private Paint paint = null;

    /**
     * The pulse alpha index
     */
    private int pulseIndex;

    /**
     * Log tag
     */
    private String tag = FPReflect.getSimpleName(ViewfinderView.class);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = this.getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        pulseIndex = 0;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until a camera manager is set and it has a screen size, which
        // startPreview provides.
        if (this.cameraManager != null) {
            Rect frame = cameraManager.getFramingRect();
            if (frame != null) {
                // Draw a mask
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                paint.setColor(maskColor);
                // Mask everything above the frame
                canvas.drawRect(0, 0, width, frame.top, paint);
                // Mask the left side of the frame
                canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
                // Mask the right side of the frame
                canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
                // Mask everything below the frame
                canvas.drawRect(0, frame.bottom + 1, width, height, paint);

                // Draw the center line, blinking.
                paint.setColor(laserColor);
                // The alpha is set after setColor because setColor replaces the whole ARGB value,
                // including the alpha.
                paint.setAlpha(alphaCycle[pulseIndex]);
                // Wraps over the 8 alpha steps. At 80 ms per frame, one pulse lasts 640 ms.
                pulseIndex = (pulseIndex + 1) % alphaCycle.length;
                // Example: a frame with left 270 and width 540 gives x 540. The line covers x 539
                // to 541 and is inset 30 px from the top and bottom. A frame under 60 px tall
                // gives an empty line.
                int centerLineX = frame.left + frame.width() / 2;
                int top = frame.top + 30;
                int bottom = frame.bottom - 30;
                // The redraw region below is the same rectangle, so only the line repaints, not
                // the mask.
                canvas.drawRect(centerLineX - 1, top, centerLineX + 2, bottom, paint);

                // Request another animation frame after 80ms
                // We don't redraw the entire view
                postInvalidateDelayed(80, centerLineX - 1, top, centerLineX + 2, bottom);
            }
        }
    }

    /**
     * Invalidates the whole view, so the mask is repainted as well as the line.
     */
    public void refresh() {
        invalidate();
    }

}
