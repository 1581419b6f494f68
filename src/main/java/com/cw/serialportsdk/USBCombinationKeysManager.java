/*
 * Controls power to the ID-card and fingerprint modules by writing single command bytes to sysfs
 * GPIO nodes. A shared instance holds two flags that callers set before calling openUSB or
 * closeUSB. These flags decide which module lines are raised or lowered. openUSB raises the two
 * shared USB lines and then each flagged module. closeUSB lowers each unflagged module and drops
 * the shared lines only when neither flag is set.
 */
package com.cw.serialportsdk;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class USBCombinationKeysManager {

    /**
     * Lazily created shared instance; volatile so the double-checked lock in getInstance hands
     * other threads a fully built object.
     */
    private static volatile USBCombinationKeysManager mUSBCombinationKeysManager;
    private static final String TAG = "USBCombinationKeys";
    // U3USB端口电源控制
    private static String U3_GPIO_USB = "/sys/class/finger/finger/poweron";
    private static String STM32_GPIO = "/sys/class/gpio_power/stm32power/enable";
    // 指纹模块供电控制
    private static String U5_GPIO66 = "/sys/class/gpio_power/stm32power/enable";
    private static String U8_GPIO_USB = "/sys/class/u8finger/u8finger/poweron";

    // 写入GPIO控制节点的命令字符
    private byte[] U5_B_GPIO_UP_66 = {0x35};
    private byte[] U5_B_GPIO_DOWN_66 = {0x34};

    private byte[] U5_C_UP_66_94_87 = {0x33};
    private byte[] U5_C_DOWN_66_94_87 = {0x32};

    private byte[] UP = {0x31};
    private byte[] DOWN = {0x30};
    private final byte[] UP1 = {0x31};
    private final byte[] DOWN1 = {0x30};
    private final byte[] UP2 = {0x32};
    private final byte[] DOWN2 = {0x33};
    private final byte[] U8_UP1 = {0x31};
    private final byte[] U8_DOWN1 = {0x30};
    private final byte[] U8_UP2 = {0x33};
    private final byte[] U8_DOWN2 = {0x32};
    // U3 开启/关闭 指定BAUT/DEV/USB
    private String U3_STM32_GPIO_DEV_PATH = STM32_GPIO;
    private String U3_IdCard_Serialport_Path = "/dev/ttyHSL1";
    private int U3_IdCard_Baudrate = 115200;
    private byte[] U3_UP = {0x31};
    private byte[] U3_DOWN = {0x30};
    // U8 开启/关闭 指定BAUT/DEV/USB
    private String U8_STM32_GPIO_DEV_PATH = STM32_GPIO;
    private String U8_IdCard_Serialport_Path = "/dev/ttyHSL1";
    private int U8_IdCard_Baudrate = 115200;
    private byte[] U8_UP = {0x31};
    private byte[] U8_DOWN = {0x30};
    // U5 开启/关闭 指定BAUT/DEV/USB
    private String U5_STM32_GPIO_DEV_PATH = STM32_GPIO;
    private byte[] U5_UP = {0x31};
    private byte[] U5_DOWN = {0x30};
    private String U5_IdCard_Serialport_Path = "/dev/ttyHSL1";
    private int U5_IdCard_Baudrate = 115200;
    //GPIO 93
    private byte[] U5_C_GPIO_UP_93 = {0x4A};
    private byte[] U5_C_GPIO_DOWN_93 = {0x49};
    //GPIO 94
    private byte[] U5_C_GPIO_UP_94 = {0x4C};
    private byte[] U5_C_GPIO_DOWN_94 = {0x4B};
    //GPIO 87
    private byte[] U5_C_GPIO_UP_87 = {0x46};
    private byte[] U5_C_GPIO_DOWN_87 = {0x45};

    /**
     * Flags read by openUSB and closeUSB, where true means the module should stay powered. Both
     * start false, so closeUSB without a prior setter call turns everything off.
     */
    private boolean isOpenSFZ = false;
    private boolean isOpenFinger = false;

    /**
     * Public, so callers may create separate instances whose flags are independent of the one
     * getInstance returns.
     */
    public USBCombinationKeysManager() {

    }

    public static USBCombinationKeysManager getInstance() {
        if (mUSBCombinationKeysManager == null) {
            synchronized (USBCombinationKeysManager.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance.
                if (mUSBCombinationKeysManager == null) {
                    mUSBCombinationKeysManager = new USBCombinationKeysManager();
                }
            }
        }
        return mUSBCombinationKeysManager;
    }

    public boolean isOpenSFZ() {
        return isOpenSFZ;
    }

    public void setOpenSFZ(boolean openSFZ) {
        isOpenSFZ = openSFZ;
    }

    public boolean isOpenFinger() {
        return isOpenFinger;
    }

    public void setOpenFinger(boolean openFinger) {
        isOpenFinger = openFinger;
    }

    /**
     * 开启USB供电，并按标志开启身份证与指纹模块
     */
    public void openUSB(){
        Log.i(TAG, "openUSB isOpenSFZ = "+isOpenSFZ +",isOpenFinger = "+isOpenFinger);
        setGpioStatus(U5_STM32_GPIO_DEV_PATH,U5_C_GPIO_UP_94);
        setGpioStatus(U5_STM32_GPIO_DEV_PATH,U5_C_GPIO_UP_87);
        if (isOpenSFZ){
            Log.i(TAG, "openUSB OpenSFZ");
            setGpioStatus(U5_STM32_GPIO_DEV_PATH,U5_C_GPIO_UP_93);
        }
        if (isOpenFinger){
            Log.i(TAG, "openUSB OpenFinger");
            // U5_GPIO66 holds the same path as STM32_GPIO, so every write in this method targets
            // one node and differs only in the command byte.
            setGpioStatus(U5_GPIO66,U5_B_GPIO_UP_66);
        }
    }

    /**
     * 关闭未使用的模块，两者都未使用时关闭USB供电
     */
    public void closeUSB(){
        Log.i(TAG, "closeUSB isOpenSFZ = "+isOpenSFZ +",isOpenFinger = "+isOpenFinger);
        if (!isOpenSFZ){
            Log.i(TAG, "closeUSB SFZ");
            setGpioStatus(U5_STM32_GPIO_DEV_PATH,U5_C_GPIO_DOWN_93);
        }
        if (!isOpenFinger){
            Log.i(TAG, "closeUSB Finger");
            setGpioStatus(U5_GPIO66,U5_B_GPIO_DOWN_66);
        }
        // The shared lines go down last and only when both flags are false, so a module still in
        // use keeps its supply.
        if (!isOpenFinger & !isOpenSFZ){
            Log.i(TAG, "closeUSB Close All");
            setGpioStatus(U5_STM32_GPIO_DEV_PATH,U5_C_GPIO_DOWN_94);
            setGpioStatus(U5_STM32_GPIO_DEV_PATH,U5_C_GPIO_DOWN_87);
        }
    }

    /**
     * Opens the node, writes the bytes and closes it through try-with-resources on every call.
     * Failures are logged and not rethrown, so callers get no signal and go on to their next
     * write.
     */
    private void setGpioStatus(String gpio, byte[] value) {
        try (FileOutputStream fw = new FileOutputStream(gpio)) {
            fw.write(value);
        } catch (FileNotFoundException e) {
            Log.e(TAG, value + "------------------setGpioStatus----------------------" + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, value + "------------------setGpioStatus----------------------" + e.toString());
            e.printStackTrace();
        }
    }
}
