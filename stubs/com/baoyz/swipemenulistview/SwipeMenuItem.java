// Stand-in for baoyz's SwipeMenuListView library: not served by the registry.
// One menu item: its background, width in pixels and icon.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    Drawable mBackground;
    int mWidth;
    int mIcon;

    /**
     * Ignores the context, which the library's item keeps to load icon drawables.
     */
    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setIcon(int resId) {
        mIcon = resId;
    }
}
