/*
 * Draws a radar-style distance chart and places every device from the application's list on it.
 * onDraw first clears the canvas and builds mPaint in initDraw, then draws the background bitmap
 * and the scale lines, then the devices. DrawLineBitmap uses that mPaint, so this order matters.
 * For each device, DrawMyDevices averages recent signal readings from SharedPreferences and turns
 * the average into a distance. setPosition turns that distance into a point in the static
 * devicePositions map, which DrawMyDevices then reads back to draw the name, shadow, backing and
 * avatar.
 */
package com.sl.fdq.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sl.fdq.UILApplication;
import com.sl.fdq.activity.R;
import com.sl.fdq.bean.DeviceBean;
import com.sl.fdq.utils.BitmapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Coordinates extends View {
    /**
     * Last position computed by setPosition; only DrawCircle reads these.
     */
    private int currentX;
    private int currentY;
    private Paint mPaint;
    /**
     * Six labels each, one per bold scale line, indexed in step by DrawLineBitmap; the radar_unit
     * setting picks the meter or feet set.
     */
    private static final String[] METER_TEXT = new String[]{"0m", "5m", "10m", "15m", "20m", "30m"};
    private static final String[] SIGNAL_TEXT = new String[]{"100%", "80%", "60%", "40%", "20%", "0%"};
    private static final String[] FEET_TEXT = new String[]{"0ft.", "15ft.", "30ft.", "45ft.", "60ft.", "90ft."};
    Bitmap backgroundBitmap;
    Bitmap boldLineBitmap;
    Bitmap lineBitmap;
    /**
     * Static, so the last decoded bitmap is shared by all instances; it is reused as a scratch
     * slot for each image drawn.
     */
    private static Bitmap mCircleBitmap;
    int screenWidth;
    int screenHeight;
    private Context context;
    Rect rect;
    private SharedPreferences share;
    /**
     * 重写构造方法
     */
    public Coordinates(Context context) {
        super(context, null);
        this.context = context;
        // Holds the per-address signal strengths read in DrawMyDevices and the radar_unit setting
        // read in DrawLineBitmap.
        share = context.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),	R.drawable.radar_bg);
    }

    public Coordinates(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        share = context.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        this.readBitMap(context, R.drawable.radar_bg);
        backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),	R.drawable.radar_bg);
    }

    private boolean isFirst = true;
    private Canvas canvas;

    /**
     * The circle must be drawn before the bitmap, because SRC_IN keeps source pixels only where
     * the destination already has alpha.
     */
    public void DrawCircle(Canvas canvas){
        mCircleBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.radar_bg);
        rect = new Rect(getWidth() / 2, 10, getWidth() / 2, 50);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // 设置画笔颜色
        mPaint.setColor(Color.GREEN);
        canvas.drawCircle(currentX, currentY, 60, mPaint);
        mPaint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mCircleBitmap, rect, rect, mPaint);
    }
    /**
     * 读取本地资源的图片
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        try (InputStream is = context.getResources().openRawResource(resId)) {
            return BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 画背景
     */
    public void DrawLineBitmap(Canvas canvas) {
        boldLineBitmap = BitmapFactory.decodeResource(this.getResources(),	R.drawable.radar_horizontal_bold);
        lineBitmap = BitmapFactory.decodeResource(this.getResources(),	R.drawable.radar_horizontal);
        int x = 20;
        int w = getWidth() - 20;

        mPaint.setColor(Color.BLUE);

        int h = getHeight() / 21;
        int index = 0;

        SharedPreferences flyjiang = context.getApplicationContext().getSharedPreferences("magic", Context.MODE_PRIVATE);
        int morf = flyjiang.getInt("Unit", 0);

        // The default of 1 means meters; any other value picks feet.
        int mu_radar_unit = share.getInt("radar_unit", 1);
        for (int i=0; i < 21; i++) {
            int pad = this.getHeight() / 7;
            mPaint.setColor(Color.BLACK);
            if (index >= METER_TEXT.length) {
                canvas.drawBitmap(boldLineBitmap, null, new Rect(x, h*2, w, h*2+h/2), mPaint);
                break;
            }
            String[] labels = METER_TEXT;
            if (mu_radar_unit == 1) {
                labels = METER_TEXT;
            } else {
                labels = FEET_TEXT;
            }
            if (i % 3 == 0) {

                canvas.drawBitmap(boldLineBitmap, null, new Rect(x, h*(21-i-1), w, h*(21-i-1)+h/2), mPaint);

                canvas.drawText(labels[index], 30
                        , pad * (7 - index) - 10, mPaint);
                index++;
            }
        }
    }

    /**
     * Keyed by device address and static, so it is shared across instances until clearAllDevice
     * runs.
     */
    public static HashMap<String,DevicePoint> devicePositions = new HashMap<>();


    /**
     * setPosition runs before each lookup, so the point for the current address is always present
     * when it is read.
     */
    public void DrawMyDevices(Canvas canvas){

        ArrayList<DeviceBean> infos = UILApplication.getInstance().getInfos();
        if(infos!=null){

            for(int i=0; i<infos.size(); i++){
                String rssiText = String.valueOf(share.getInt(infos.get(i).getAddress(), 0));
                // The sign is removed, so the average below is a positive magnitude.
                rssiText = rssiText.replace("-","");
                Double rssi_num = Double.parseDouble(rssiText);


                // Keeps a rolling window: once five or more readings are held, the oldest is
                // dropped before the new one is added.
                if(infos.get(i).getLengths().size()>=5){
                    infos.get(i).getLengths().remove(0);
                    infos.get(i).getLengths().add(rssi_num);
                }else {
                    infos.get(i).getLengths().add(rssi_num);
                }

                Double sum = 0.0;
                for(Double d : infos.get(i).getLengths()){
                    sum += d;
                }

                // The list just had a reading added, so its size is at least 1 and the division is
                // defined.
                Double average = sum/infos.get(i).getLengths().size();


                // Distance is 10 raised to (average − 47) / 29. An average of 47 gives 1, 76 gives
                // 10, and 18 gives 0.1.
                float suanshi = (float) ((average-47)/(47-18));
                double m_distance = Math.pow(10d, suanshi);

                setPosition(i, infos.get(i).getAddress(), m_distance);
                DevicePoint point = devicePositions.get(infos.get(i).getAddress());


                DeviceBean deviceBean = infos.get(i);
                // A new Paint is built per device and replaces the field, which has text size 20
                // from here on.
                mPaint = new Paint();
                mPaint.setAntiAlias(true);
                mPaint.setFilterBitmap(true);
                mPaint.setDither(true);

                //画名字
                mPaint.setColor(Color.BLACK);
                mPaint.setTextSize(20);
                canvas.drawText(deviceBean.getDevicename(), point.currentX - 50, point.currentY - 120, mPaint);

                //画底部阴影
                mCircleBitmap = BitmapFactory.decodeResource(this.getResources(),	R.drawable.radar_per_back_01);
                // The shadow is a 100×100 box ending 15px above the point; the avatar below is
                // inset about 5px inside it.
                rect = new Rect(point.currentX - 50, point.currentY - 115, point.currentX + 50, point.currentY - 15);
                canvas.drawBitmap(mCircleBitmap, null, rect, null);

                //画底纹
                mCircleBitmap = BitmapFactory.decodeResource(this.getResources(),	R.drawable.radar_per_back);
                rect = new Rect(point.currentX - 30, point.currentY - 16, point.currentX + 30, point.currentY + 5);
                //画旋转底纹
                Matrix matrix_up = new Matrix();
                matrix_up.reset();// 重置
                // Rotating by 270 degrees with createBitmap returns a copy with width and height
                // swapped, which is then scaled into the 60×21 rect.
                matrix_up.setRotate(270);


                mCircleBitmap = Bitmap.createBitmap(mCircleBitmap, 0, 0, mCircleBitmap.getWidth(),
                        mCircleBitmap.getHeight(),matrix_up, true);


                canvas.drawBitmap(mCircleBitmap, null, rect, null);

                //画头像
                String img = deviceBean.getimg();
                // When a path is set but cannot be decoded, no avatar is drawn; only a null path
                // falls back to the icon_3 resource.
                if(img!=null){

                    Bitmap bitmap = BitmapFactory.decodeFile(img);
                    if(bitmap!=null){
                        canvas.drawBitmap(BitmapUtil.toRoundBitmap(bitmap),
                                null, (rect = new Rect(point.currentX - 45, point.currentY - 108, point.currentX + 45, point.currentY - 18)), null);
                    }

                }else {
                    mCircleBitmap = BitmapFactory.decodeResource(this.getResources(),	R.drawable.icon_3);
                    canvas.drawBitmap(BitmapUtil.toRoundBitmap(mCircleBitmap),
                            null, (rect = new Rect(point.currentX - 45, point.currentY - 108, point.currentX + 45, point.currentY - 18)), null);
                }

            }
        }

    }



    /**
     * Removes every stored point; the next DrawMyDevices run rebuilds the points for the devices
     * still listed.
     */
    public void clearAllDevice(){
        devicePositions.clear();
    }

    public void initDraw(Canvas canvas) {
        // Filling with white erases the previous frame before anything else is drawn.
        canvas.drawColor(Color.WHITE);
        mPaint = new Paint();
        mPaint.setColor(Color.BLUE);
        mPaint.setAntiAlias(true);

        mPaint.setStrokeWidth(4);  // 描边宽度
        mPaint.setTypeface(Typeface.SANS_SERIF);
        // This size is still in effect when DrawLineBitmap draws the scale labels.
        mPaint.setTextSize(25); // 设置字体大小
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        initDraw(canvas);
        canvas.drawBitmap(backgroundBitmap, null, new Rect(20, 5, getWidth() - 20, getHeight() - 5), null);
        this.DrawLineBitmap(canvas);
        this.DrawMyDevices(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int act = event.getAction();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Returning false for every action leaves touches unconsumed, so after ACTION_DOWN this
        // view gets no further MOVE or UP events.
        return false;
    }

    class DevicePoint{
        int currentX;
        int currentY;

        public DevicePoint(int x,int y){
            currentX = x;
            currentY = y;

        }
    }
    /**
     * 更新设备的位置
     *
     * @param i        设备的第i个
     *
     */
    public void setPosition(int i, String address, double distance) {

        int x = this.getWidth() - 20;
        // height/35 is integer division. With height 700 each unit is 20px, so distance = 10
        // gives y = 520, and larger distances move up.
        int y = (int) (this.getHeight() + 20 - distance*(this.getHeight()/35));


        currentX = x;
        currentY = y;

        DevicePoint point = new DevicePoint(DeviceConfiger.dp2px(20)+DeviceConfiger.dp2px(40)*(i+1), y+10);
        devicePositions.put(address, point);
    }
}
