/*
 * Base for image views that clip their picture to a shape supplied by a subclass. onDraw renders
 * the normal ImageView output into an off-screen bitmap, keeps it only where the mask is opaque
 * using DST_IN, and copies the result to the screen. The mask and the buffer are built on the
 * first draw and dropped in onSizeChanged, so they always match the view's size.
 */
package com.sl.fdq.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is shown only where the mask from getBitmap() is opaque.
 */
public abstract class BaseImageView extends ImageView {
    /**
     * Shared by all constructors, each of which sets DST_IN. That mode keeps the destination, the
     * drawn picture, only where the mask has alpha, scaled by that alpha.
     */
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap mask;
    private Bitmap buffer;

    public BaseImageView(Context context) {
        super(context);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * The mask, view-sized; called once per size.
     */
    public abstract Bitmap getBitmap();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping both makes the next onDraw ask the subclass for a new mask at the new size.
        mask = null;
        buffer = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable or no size there is nothing to mask, and a bitmap of zero width or
        // height cannot be created.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (mask == null) {
            mask = getBitmap();
            buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        // The buffer is reused from frame to frame, so the previous frame's pixels are cleared
        // first.
        buffer.eraseColor(Color.TRANSPARENT);
        // The drawable is drawn as ImageView draws it, then kept only where the mask is.
        Canvas offscreen = new Canvas(buffer);
        super.onDraw(offscreen);
        offscreen.drawBitmap(mask, 0, 0, maskPaint);
        // A null paint copies the masked buffer to the screen as it is.
        canvas.drawBitmap(buffer, 0, 0, null);
    }
}
