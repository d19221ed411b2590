/*
 * Scans for Bluetooth LE devices and reports those that advertise one of three service UUIDs
 * defined in UartService. The constructor runs initBle, which checks for BLE support and an
 * adapter, sets flag and builds the scan callback. scanLeDevice(true) starts an unfiltered scan
 * and posts a timeout on the supplied Handler; after SCAN_PERIOD the timeout stops the scan and
 * calls the no-argument callback. scanLeDevice(false) cancels that timeout and stops the scan.
 * Each matching advertisement reaches BlueCallBack as a string map. The adapter is static, so
 * every instance shares it.
 */
package com.sl.fdq.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.sl.fdq.service.UartService;

import java.util.HashMap;

public class BluetoothManagerUtil {

    private static final String TAG = BluetoothManagerUtil.class.getSimpleName();
    public static final String SERVICE_UUID2 = "CFF071804180218030207000A02060102";
    public static final String SERVICE_UUID = "4741544909051804180218030207000A02060102";
    private Context context;
    private BlueCallBack callBack;
    private Handler mHandler;
    /**
     * True only after initBle finds both BLE support and an adapter.
     */
    private boolean flag = false;
    /**
     * True from the start of a scan until it is stopped manually or by the timeout; it keeps a
     * second scan from starting.
     */
    private boolean isStart = false;
    // 6.3秒后停止扫描.
    private static final long SCAN_PERIOD = 6300;
    /**
     * Static, so an adapter fetched by one instance or set through setmBluetoothAdapter is used by
     * all instances.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Built only when initBle passes both checks, so it stays null on devices without BLE.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /** The pending end of the running scan; a manual stop removes it. */
    private Runnable scanTimeout;

    public static BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public static void setmBluetoothAdapter(BluetoothAdapter mBluetoothAdapter) {
        BluetoothManagerUtil.mBluetoothAdapter = mBluetoothAdapter;
    }

    public BluetoothManagerUtil(Context context, BlueCallBack callBack, Handler mHandler) {
        this.mHandler = mHandler;
        this.context = context;
        this.callBack = callBack;

        // With a null context initBle is skipped, so flag stays false and no scan callback exists.
        if (context != null) initBle();
    }

    //是否开始扫描
    public boolean isStart() {
        return isStart;
    }

    public void setStart(boolean start) {
        isStart = start;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Returns early with flag false if the device lacks the BLE feature or has no adapter.
     */
    private void initBle() {
        // 使用此检查确定BLE是否支持在设备上，然后你可以有选择地禁用BLE相关的功能.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            setFlag(false);
            return;
        }

        // 初始化适配器.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // 检查设备是否支持蓝牙.
        if (mBluetoothAdapter == null) {
            setFlag(false);
            return;
        }

        flag = true;

        // 设备扫描回调.
        mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        // Unnamed devices are dropped before any parsing.
                        if (device == null) {
                            return;
                        }

                        if (TextUtils.isEmpty(device.getName())) {
                            return;
                        }

                        StringBuilder sb = new StringBuilder();
                        for (int i = scanRecord.length - 1; i >= 0; i--) {
                            sb.append(String.format("%02X", scanRecord[i]));
                        }
                        // Advertisements that fail to parse or carry no service UUID list are
                        // ignored.
                        ScanRecordUtil parsedRecord = ScanRecordUtil.parseFromBytes(scanRecord);
                        if (parsedRecord == null) {
                            return;
                        }

                        if (parsedRecord.getServiceUuids() == null) {
                            return;
                        }
                        Log.e(TAG, "scanRecord: "+device.getName() + ": " + parsedRecord.getServiceUuids());

                        // Any one of the alarm, key or compatible UUIDs is enough. The battery and
                        // alarm fields are sent as "0", and an RSSI of -60 is sent as "RSSI:-60".
                        if (parsedRecord.getServiceUuids().contains(ParcelUuid.fromString(UartService.ALARTUUID))
                                || parsedRecord.getServiceUuids().contains(ParcelUuid.fromString(UartService.KEYUUID))
                                || parsedRecord.getServiceUuids().contains(ParcelUuid.fromString(UartService.JIANRONG))) {
                            HashMap<String, String> hd = new HashMap<>();
                            hd.put("device_name", device.getName());
                            hd.put("device_address", device.getAddress());
                            hd.put("device_RSSI", "RSSI:" + rssi);
                            hd.put("mBatteryLevel", "0");
                            hd.put("alarm_distance", "0");
                            callBack.blueCallBack(hd);
                        }
                    }
                };

    }

    /**
     * Writes each byte as unpadded lowercase hex followed by two spaces, so {0x0A, 0xFF} becomes
     * "a  ff  ". The & 0xFF makes a byte of -1 print as "ff" rather than a sign-extended value.
     */
    private static String byteArrayToString(byte[] data) {

        String hex = "";
        for (int i = 0; i < data.length; i++) {
            hex = hex + Integer.toHexString(data[i] & 0xFF) + "  ";

        }
        return hex;
    }


    /**
     * 扫描蓝牙设备
     */
    public void scanLeDevice(final boolean enable) {

        // Passing true while a scan is running does not match this test, so it falls into the else
        // branch and stops the scan.
        if (enable && !isStart) {
            // Tries to fetch the adapter again if it is missing, and swallows
            // NoClassDefFoundError.
            if (mBluetoothAdapter == null) {
                Log.e("STATE_CONNECTED", "重新获取蓝牙适配器");
                try {
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                } catch (NoClassDefFoundError e) {

                }
            }
            if (mBluetoothAdapter == null) {
                Log.e("STATE_CONNECTED", "重新获取蓝牙适配器");
                try {
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                } catch (NoClassDefFoundError e) {

                }
            }
            // A phone without a Bluetooth adapter has nothing to scan with.
            if (mBluetoothAdapter == null) {
                return;
            }
            Log.e(TAG, "rao startLeScan");
            // A null UUID filter reports every LE advertisement, so the UUID matching is done
            // inside the callback.
            mBluetoothAdapter.startLeScan(null,mLeScanCallback);
            isStart = true;
            //判断如果到时间了还没有连接上就提醒或者重新搜索
            mHandler.postDelayed(
                    scanTimeout = new Runnable() {
                        @Override
                        public void run() {
                            // Does nothing if a manual stop already ended the scan.
                            if (isStart) {
                                try {
                                    final BluetoothManager bluetoothManager =
                                            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                                    mBluetoothAdapter = bluetoothManager.getAdapter();
                                } catch (NoClassDefFoundError e) {

                                }

                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                isStart = false;
                                // The no-argument callback tells the owner that the scan ended
                                // because its time ran out.
                                callBack.blueCallBack();
                            }
                        }
                    },
                    SCAN_PERIOD);
        } else {
            if (mBluetoothAdapter == null) {
                Log.e("STATE_CONNECTED", "重新获取蓝牙适配器");
                try {
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                } catch (NoClassDefFoundError e) {

                }
            }
            // Cancels the pending timeout so it cannot fire for a scan that is already stopped.
            mHandler.removeCallbacks(scanTimeout);
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            // Cleared even when no adapter exists, so a later scanLeDevice(true) may start again.
            isStart = false;
        }
    }

    /**
     * The map overload is called once for each matching advertisement, and the empty overload when
     * a scan times out.
     */
    public interface BlueCallBack {
        void blueCallBack(HashMap<String, String> hd);

        void blueCallBack();
    }
}
