/*
 * Makes the status bar transparent and chooses dark or light status icons, using the standard
 * light-status-bar flag on Android M and later and reflection hooks for MIUI and Flyme. When
 * neither vendor hook succeeds, it falls back to a translucent status bar on KitKat and later. It
 * also reports the status bar height and can add a coloured view of that height to an activity's
 * decor view. setTitleBar also makes the content root fit system windows.
 */
package com.sl.fdq.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TitleBarUtil {
    /**
     *
     * @param context
     * @param flag 是否为white
     *
     * white
     *  true 为黑色字体
     *  false为白色字体
     */
    public static void setTranslucentTitleBar(Activity context,boolean flag){
        // On M and later the window draws its own transparent status bar, and the layout flags let
        // content extend beneath it.
        if(hasM()){
            Window window=context.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            setDarkStatusIcon(flag,context);
            // A vendor hook result other than -1 means MIUI or Flyme applied the icon mode.
            // Otherwise the translucent flag that was just cleared is added back.
            if(StatusBarLightMode(context,flag)!=-1){

            }else {
               if(hasKitKat()){
                   context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
               }
            }
        }else {
            // Before M only the vendor hooks can darken the icons, with the same translucent
            // fallback.
            if(StatusBarLightMode(context,flag)!=-1){

            }else {
                if(hasKitKat()){
                    context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
        }
    }


    private static boolean hasM() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    private static boolean hasKitKat() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    private  static void setDarkStatusIcon(boolean flag,Activity context) {
        if(hasKitKat()){
            View decorView=context.getWindow().getDecorView() ;
            if(decorView!=null){
                // Reads the current flags and changes only the light-status-bar bit, so the
                // fullscreen layout flags set earlier are kept.
                int vis=decorView.getSystemUiVisibility();
                if(flag){
                    vis|=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }else {
                    vis&=~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }

        }
    }
    /**
     * 已知系统类型时，设置状态栏黑色字体图标。
     */
    private static int StatusBarLightMode(Activity activity,boolean flag) {
        // Tries MIUI first, then Flyme. It returns 1 or 2 for whichever succeeded, or -1 if
        // neither did.
        int result = -1;
        if (MIUISetStatusBarLightMode(activity.getWindow(),flag)) {
            result = 1;
        } else if (FlymeSetStatusBarLightMode(activity.getWindow(),flag)) {
            result = 2;
        }
        return result;
    }


    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     */
    public static boolean FlymeSetStatusBarLightMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // These fields exist only on Flyme builds; elsewhere getDeclaredField throws and
                // the catch leaves result false.
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag constant is static, so it is read with a null receiver, while
                // meizuFlags is read from this window's attributes.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Changed attributes take effect only when they are set back on the window.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }
    /**
     * @param dark  是否把状态栏文字及图标颜色设置为深色
     * @return boolean 成功执行返回true
     *
     */
    public static boolean MIUISetStatusBarLightMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                // Throws ClassNotFoundException outside MIUI, so the method returns false.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // setExtraFlags takes a value and a mask: dark passes the flag as both to set it,
                // and light passes 0 with the flag as mask to clear it.
                if(dark){
                    extraFlagField.invoke(window,darkModeFlag,darkModeFlag);//状态栏透明且黑色字体
                }else{
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result=true;
            } catch (Exception e) {

            }
        }
        return result;
    }


    /**
     * Ignores the activity and returns the status bar height in pixels.
     */
    public static int createStatusView(Activity activity) {
        int statusBarHeight = getStatusBarHeight();
        return statusBarHeight;
    }


    /**
     * 获取状态栏高度
     * @return 状态栏高度
     */
    public static int getStatusBarHeight() {
        return getInternalDimensionSize(Resources.getSystem(), "status_bar_height");
    }

    /**
     * getIdentifier returns 0 when the framework has no such dimen, and the height is then 0.
     */
    private static int getInternalDimensionSize(Resources res, String key) {
        int result = 0;
        int resourceId = res.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The added view overlays the top of the window, and fitsSystemWindows pads the content root
     * below the status bar.
     */
    public static void setTitleBar(Activity activity) {
        // 把新增的图层添加到 DecorView当中
        View view = createStatusView2(activity);
        // 给Activity界面最顶上添加一个状态栏;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(view);

        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        // The first child of the content view must be a ViewGroup, or this cast fails.
        ViewGroup childAt = (ViewGroup) parent.getChildAt(0);
        childAt.setFitsSystemWindows(true);
        childAt.setClipToPadding(true);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    private static View createStatusView2(Activity activity) {
        // Unlike getInternalDimensionSize, this does not check that resourceId is non-zero.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);

        View statusView = new View(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusView.setLayoutParams(layoutParams);
        // The bar behind the status icons is a fixed colour.
        statusView.setBackgroundColor(Color.parseColor("#373747"));
        return statusView;
    }


}
