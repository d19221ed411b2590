/*
 * Shows a bottom popup with album, take-photo and cancel choices. Each call to showPw inflates a
 * new full-width popup anchored at the bottom of anchorView. Each choice calls the matching
 * ClickListener method and then dismisses the popup.
 */
package com.sl.fdq.utils;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sl.fdq.activity.R;

public class DialogView {

  PopupWindow pw;
  Activity mContext;
  View anchorView;
  private ClickListener listener;

  public DialogView(Activity mContext, View anchorView, ClickListener listener) {
    this.mContext = mContext;
    this.anchorView = anchorView;
    this.listener = listener;
  }

  public void showPw() {
    View view = LayoutInflater.from(mContext).inflate(R.layout.layout_photo_popupwindow, null);
    pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    pw.setOutsideTouchable(false);
    pw.setBackgroundDrawable(new BitmapDrawable());
    // Focusable, so the popup takes input while it is shown.
    pw.setFocusable(true);
    pw.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    view.findViewById(R.id.lay_Album).setOnClickListener(v -> {
      // The listener runs before the popup closes, for each of the three choices.
      listener.albumClick();
      pw.dismiss();
    });

    view.findViewById(R.id.lay_takephoto).setOnClickListener(v -> {
      listener.takePhotoClick();
      pw.dismiss();
    });

    view.findViewById(R.id.lay_cancel).setOnClickListener(v -> {
      listener.cancelClick();
      pw.dismiss();
    });
  }


  /**
   * The owner of the popup gets exactly one of these calls each time a choice is made.
   */
  public interface ClickListener {

    void albumClick();

    void takePhotoClick();

    void cancelClick();
  }
}
