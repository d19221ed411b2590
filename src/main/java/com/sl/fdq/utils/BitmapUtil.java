/*
 * Two bitmap helpers: one loads a file with a guard for missing paths, and one cuts a centred
 * circular bitmap.
 */
package com.sl.fdq.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.File;

public class BitmapUtil {

    /**
     * The decoded image at path, or null for a null/empty path, a missing file or undecodable data.
     */
    public static Bitmap getBitmap(String path) {
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A circle cut from the centre of bitmap (diameter = the shorter side), transparent outside.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.min(width, height);
        // These offsets centre the square crop. A 200 x 100 bitmap gives side 100, left 50 and top
        // 0, so columns 50 to 149 are kept.
        int left = (width - side) / 2;
        int top = (height - side) / 2;

        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle is drawn first. SRC_IN then keeps the source bitmap only where the
        // circle has alpha, so the corners stay transparent.
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
                new Rect(0, 0, side, side), paint);
        return output;
    }
}
