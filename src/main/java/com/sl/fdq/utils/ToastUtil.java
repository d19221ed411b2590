/*
 * Wraps a context so callers can show a short toast with one call; getToast shows the toast and
 * returns nothing.
 */
package com.sl.fdq.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private Context context;

    public ToastUtil(Context context) {
        this.context = context;
    }

    public void getToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
