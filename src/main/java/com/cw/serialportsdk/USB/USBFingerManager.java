/*
 * Powers the fingerprint module through USBSwitch and then reacts to USB attach, detach and
 * permission broadcasts through a receiver registered in openUSB. On attach or detach it scans the
 * attached devices for one whose vendor and product IDs are in its table, stores it in mDevice and
 * asks for permission. A permission broadcast without a grant starts that scan again. After an
 * attach or a granted permission it checks the stored module, or else the first listed device,
 * against the same table and reports to the listener after delayMs. openUSB must come first
 * because it sets the UsbManager and permission intent; closeUSB unregisters the receiver and cuts
 * power.
 */
package com.cw.serialportsdk.USB;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton that powers the fingerprint module, listens for USB attach, detach and permission
 * broadcasts, and reports whether the module it found, or else the first attached device, is a
 * known module it may use.
 */
public class USBFingerManager {
    private static final String TAG = "CWUSBFingerManager";
    private Context mContext;
    private USBReceiver receiver;
    private OnUSBFingerListener onUSBFingerListener;
    /**
     * The matching code here compares vendor and product IDs only and does not read these name
     * strings.
     */
    public static String GAA_DEVICE_OLD = "BHMDevice";
    public static String GAA_DEVICE = "ZiDevice";
    public static String JRA_DEVICE = "USBKey Chip";
    public static String JRA_ZiDEVICE = "ZiDevice";
    public static String A_DEVICE = "Aratek     ";
    public static String FBB_DEVICE = "EM03";
    public static String GAB_DEVICE = "CID4000";
    /**
     * Passed as the code argument of onOpenUSBFingerFailure so a caller can tell which check
     * failed.
     */
    public static int ERROR_CODE_ACTION_NULL = -1;        // action为空 -1
    public static int ERROR_CODE_NO_DEVICE = -2;          // 未找到设备 -2
    public static int ERROR_CODE_NOT_MISMATCH = -3;       // 不匹配的指纹模块 -3
    public static int ERROR_CODE_NO_PERMISSION = -4;      // 未授权 -4
    public static int ERROR_CODE_NO_PERMISSION_COUNT = -5;// 授权次数不足 -5
    /**
     * Created in openUSB; its broadcast comes back to USBReceiver as ACTION_USB_PERMISSION, so
     * every permission answer re-enters onReceive.
     */
    private PendingIntent mPermissionIntent;
    private UsbManager mUsbManager;
    /**
     * Set only when getUSBDevice finds a known module, so it stays null until then and keeps the
     * old device after that device is detached.
     */
    private UsbDevice mDevice;
    /**
     * Vendor and product ID pairs of the accepted modules; the JRA and GAA pairs are equal.
     */
    private int JRA_PID = 0x7638;
    private int JRA_VID = 0x2109;
    private int GAA_PID = 0x7638;
    private int GAA_VID = 0x2109;
    private int GAA_PID_OLD = 0x453;
    private int GAA_VID_OLD = 0x9005;
    private int GAB_PID = 0x2043;
    private int GAB_VID = 0x28ED;
    private int FBB_PID = 0x1023;
    private int FBB_VID = 0x28ED;
    /**
     * Set to true only by the delayed callback after permission is confirmed; cleared by openUSB,
     * closeUSB, a denied permission or a detach that removes mDevice.
     */
    private boolean mDeviceOpened = false;
    private boolean isRegisterReceiver = false; // USB广播是否注册，
    /**
     * When true, onReceive stops with ERROR_CODE_NO_PERMISSION_COUNT once PermissionCount is
     * exactly 0.
     */
    private boolean isSetPermissionCount = false; // 是否限制授权次数

    /**
     * Used both for the permission PendingIntent and the receiver filter, so the permission answer
     * is only delivered while the two match.
     */
    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Lowered by each getUSBDevice call that has a UsbManager, whether or not it finds a module;
     * e.g. with the default 10 and the limit on, ten scans bring it to 0 and the next broadcast
     * fails with -5.
     */
    private int PermissionCount = 10;
    /**
     * Wait in milliseconds between recognising a module and calling the listener.
     */
    private long delayMs = 1000;
    /**
     * Success hands over the UsbManager and the module device so the caller can open the device
     * itself.
     */
    public interface OnUSBFingerListener{

        void onOpenUSBFingerSuccess(String ManufacturerName, UsbManager mUsbManager, UsbDevice mDevice);

        void onOpenUSBFingerFailure(String msg,int code);
    }

    /**
     * The Context is used to register the receiver and to fetch the USB system service.
     */
    private USBFingerManager(Context context) {
        this.mContext = context;
    }

    /**
     * 设置回调延迟时间
     */
    public void setDelayMs(long ms) {
        this.delayMs = ms;
    }

    private static volatile USBFingerManager singleton = null;

    /**
     * Double-checked locking on the volatile field; only the Context from the first call is kept,
     * later ones are ignored.
     */
    public static USBFingerManager getInstance(Context context) {

        if (singleton == null) {
            synchronized (USBFingerManager.class) {
                if (singleton == null) {
                    singleton = new USBFingerManager(context);
                }
            }
        }
        return singleton;
    }
    public void openUSB(OnUSBFingerListener listener) {
        // -1 lets USBSwitch choose the power sequence itself; the permission limit stays off.
        openUSB(false,-1, listener);
    }
    public void openUSB(boolean isSetLimitCount,OnUSBFingerListener listener) {
        openUSB(isSetLimitCount,-1, listener);
    }
    public void openUSB(int deviceType, OnUSBFingerListener listener) {
        openUSB(false,deviceType, listener);
    }

    /**
     * 设置是否限制授权次数,默认10
     * @param isSetPermissionCount  是否
     * @param deviceType 指纹类型, -1 表示按当前设备型号
     * @param listener
     */
    public void openUSB(boolean isSetPermissionCount,int deviceType, OnUSBFingerListener listener) {
        this.isSetPermissionCount = isSetPermissionCount;
        this.onUSBFingerListener = listener;
        // The receiver is registered before power is switched so that broadcasts raised by
        // powering the module can reach it.
        receiver = new USBReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        mContext.registerReceiver(receiver, filter);
        isRegisterReceiver = true;
        mDeviceOpened = false;
        // Power is switched off before on, so each call starts from a fresh power-up.
        if(deviceType == -1){
            USBSwitch.getInstance().closeUSB();
            USBSwitch.getInstance().openUSB();
        }else{
            USBSwitch.getInstance().closeUSB(deviceType);
            USBSwitch.getInstance().openUSB(deviceType);
        }
        // Until this line runs, getUSBDevice returns without scanning or counting.
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
    }
    public void closeUSB(){
        closeUSB(-1);
    }
    public void closeUSB(int deviceType){
        // Unregisters only while registered, so repeated calls are harmless; clearing
        // isRegisterReceiver also makes any pending delayed callback return without calling the
        // listener.
        mDeviceOpened = false;
        if (isRegisterReceiver) {
            mContext.unregisterReceiver(receiver);
            isRegisterReceiver = false;
        }
        if(deviceType == -1){
            USBSwitch.getInstance().closeUSB();
        }else{
            USBSwitch.getInstance().closeUSB(deviceType);
        }
    }
    public boolean isUSBFingerOpened(){
        // True only after the delayed check confirmed permission and before a later detach, denial
        // or close cleared it.
        return mDeviceOpened;
    }
    private class USBReceiver extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) { // action为空
                onUSBFingerListener.onOpenUSBFingerFailure("action = null",ERROR_CODE_ACTION_NULL);
                return;
            }
            if(isSetPermissionCount){
                if(PermissionCount == 0){
                    onUSBFingerListener.onOpenUSBFingerFailure("PermissionCount == 0 , No Permission",ERROR_CODE_NO_PERMISSION_COUNT);
                    return;
                }
            }
            // Attach and detach rescan and request permission first; a permission broadcast skips
            // this because it is the answer to such a request.
            if (!TextUtils.equals(action,ACTION_USB_PERMISSION)){
                getUSBDevice();
            }
            switch (action) {
                case ACTION_USB_PERMISSION:
                    // Denied: rescan, which asks again and lowers PermissionCount, so without the
                    // limit each denial triggers another request.
                    if (!mUsbManager.hasPermission(mDevice)) {//没有权限，要求权限
                        getUSBDevice();
                        return;
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    break;
                // Detach ends here; the module counts as open only while it is still listed.
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // contains(null) is false, so a detach while no module was ever stored also
                    // clears the flag.
                    mDeviceOpened &= getDeviceList().contains(mDevice);
                default:
                    return;
            }
            // 已插入或已授权：识别getUSBDevice找到的模组，未找到时识别第一个USB设备
            List<UsbDevice> deviceList = getDeviceList();
            // Fails with -2 only when nothing at all is attached.
            if(deviceList.size() == 0){
                onUSBFingerListener.onOpenUSBFingerFailure("UsbDevice = 0!",ERROR_CODE_NO_DEVICE);
                return;
            }
            // E.g. mDevice null and one unknown device attached: that device is checked and the
            // call ends with -3.
            UsbDevice usbDevice = deviceList.contains(mDevice) ? mDevice : deviceList.get(0);
            String manufacturerName = usbDevice.getManufacturerName();
            String productName = usbDevice.getProductName();
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();

            // The callback receives mDevice, the device getUSBDevice last asked permission for.
            if ((vendorId == JRA_VID && productId == JRA_PID)) {
                openDeviceListener(manufacturerName,mUsbManager,mDevice);
                Log.i(TAG, "识别到了JRC指纹模组,VID=" + vendorId + ",PID=" + productId + ",PruductName:" + productName);
            } else if ((vendorId == GAA_VID && productId == GAA_PID)) {
                openDeviceListener(manufacturerName,mUsbManager,mDevice);
                Log.i(TAG, "识别到了GAA指纹模组,VID=" + vendorId + ",PID=" + productId + ",PruductName:" + productName);
            } else if((vendorId == GAA_VID_OLD && productId == GAA_PID_OLD)){
                openDeviceListener(manufacturerName,mUsbManager,mDevice);
                Log.i(TAG, "识别到了GAA指纹模组,VID=" + vendorId + ",PID=" + productId + ",PruductName:" + productName);
            } else if((vendorId == GAB_VID && productId == GAB_PID)){
                openDeviceListener(manufacturerName,mUsbManager,mDevice);
                Log.i(TAG, "识别到了GAB指纹模组,VID=" + vendorId + ",PID=" + productId + ",PruductName:" + productName);
            }else if((vendorId == FBB_VID && productId == FBB_PID)){
                openDeviceListener(manufacturerName,mUsbManager,mDevice);
                Log.i(TAG, "识别到了FBB指纹模组,VID=" + vendorId + ",PID=" + productId + ",PruductName:" + productName);
            } else {
                // Any other ID pair reports ERROR_CODE_NOT_MISMATCH with the names and IDs so the
                // mismatch can be diagnosed.
                onUSBFingerListener.onOpenUSBFingerFailure("演示Demo和指纹模组不一致! manufacturerName: "+manufacturerName+ ",VID = "+vendorId+",PID ="+productId+",PruductName:"+productName,ERROR_CODE_NOT_MISMATCH);
                Log.e(TAG, "演示Demo和指纹模组不一致! manufacturerName: "+manufacturerName+ ",VID = "+vendorId+",PID ="+productId+",PruductName:"+productName);

            }
        }
    }
    /**
     * The parameters shadow the fields of the same names, so the Runnable uses the values captured
     * when scheduled. new Handler() binds to the calling thread's Looper, the main thread for this
     * receiver, and the check runs delayMs later, so permission is read at that moment rather than
     * when the broadcast came.
     */
    private void openDeviceListener(String manufacturerName,UsbManager mUsbManager,UsbDevice mDevice){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!isRegisterReceiver) {//closeUSB之后不再回调
                    return;
                }
                if (!mUsbManager.hasPermission(mDevice)) {//没有权限
                    mDeviceOpened = false;
                    onUSBFingerListener.onOpenUSBFingerFailure("User has not given permission to device UsbDevice",ERROR_CODE_NO_PERMISSION);
                } else { //有权限，打开
                    onUSBFingerListener.onOpenUSBFingerSuccess(manufacturerName,mUsbManager,mDevice);
                    mDeviceOpened = true;
                }
            }
        }, delayMs);
    }
    /**
     * Takes the first attached device, in the map's iteration order, that matches a known pair,
     * stores it in mDevice and requests permission, whose answer returns as an
     * ACTION_USB_PERMISSION broadcast; if none matches, mDevice keeps its old value and nothing is
     * requested.
     */
    private void getUSBDevice() {
        if (mUsbManager != null) {
            // Counted before the scan, so a scan that finds nothing still uses up one try.
            PermissionCount--;
        } else return;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (JRA_VID == device.getVendorId() && JRA_PID == device.getProductId()) {
                mDevice = device;
                mUsbManager.requestPermission(mDevice, mPermissionIntent);
                return;
            }else if ((GAA_VID_OLD == device.getVendorId() && GAA_PID_OLD == device.getProductId())) {
                mDevice = device;
                mUsbManager.requestPermission(mDevice, mPermissionIntent);
                return;
            } else if ((GAA_VID == device.getVendorId() && GAA_PID == device.getProductId())) {
                mDevice = device;
                mUsbManager.requestPermission(mDevice, mPermissionIntent);
                return;
            } else if ((GAA_VID_OLD == device.getVendorId() && GAA_PID_OLD == device.getProductId())) {
                mDevice = device;
                mUsbManager.requestPermission(mDevice, mPermissionIntent);
                return;
            } else if ((FBB_VID == device.getVendorId() && FBB_PID == device.getProductId())) {
                mDevice = device;
                mUsbManager.requestPermission(mDevice, mPermissionIntent);
                return;
            } else if ((GAB_VID == device.getVendorId() && GAB_PID == device.getProductId())) {
                mDevice = device;
                mUsbManager.requestPermission(mDevice, mPermissionIntent);
                return;
            }
        }
    }
    /**
     * Copies the manager's current devices into a new list, logging each name; used for the detach
     * check and for picking the device to classify.
     */
    private List<UsbDevice> getDeviceList() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        List<UsbDevice> usbDevices = new ArrayList<>();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            usbDevices.add(device);
            Log.e(TAG, "getDeviceList: "+device.getDeviceName() );
        }
        return usbDevices;
    }

    /**
     * 重新设置授权次数
     * @param count
     */
    public void setPermissionCount(int count) {
        // Takes effect from the next broadcast; getUSBDevice counts down from this value.
        this.PermissionCount = count;
    }

    /**
     * 设置是否限制权限验证次数
     * @param isSet
     */
    public void isSetPermissionCount(boolean isSet) {
        // Read at the start of each onReceive; openUSB also overwrites it with its first argument.
        this.isSetPermissionCount = isSet;
    }
}
