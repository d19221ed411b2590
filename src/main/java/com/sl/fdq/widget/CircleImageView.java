/*
 * Builds a circular mask for the view: a black, anti-aliased oval that fills its current width and
 * height, on a transparent ARGB_8888 bitmap.
 */
package com.sl.fdq.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircleImageView extends BaseImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Bitmap getBitmap() {
        // Uses the current view size, so this must run after layout; while either side is still
        // zero, Bitmap.createBitmap throws.
        return getBitmap(getWidth(), getHeight());
    }

    /**
     * 生成圆形遮罩
     */
    public static Bitmap getBitmap(int width, int height) {
        // ARGB_8888 keeps alpha, so pixels outside the oval stay fully transparent and only the
        // oval is opaque.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        return mask;
    }

}
