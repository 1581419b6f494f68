/*
 * Switches the fingerprint module's power by writing byte values into sysfs control files, with a
 * separate sequence for each model code. openUSB and closeUSB without an argument pass the value
 * of cw.getDeviceModel() to the int versions; callers may also pass the code directly. Codes other
 * than 11 to 15 write nothing. Code 15 hands the work to USBCombinationKeysManager instead of
 * writing files.
 */
package com.cw.serialportsdk.USB;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.cw.serialportsdk.USBCombinationKeysManager;
import com.cw.serialportsdk.cw;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class USBSwitch {
    private static final String TAG = "cwfbiUSBSwitch";
    /**
     * Paths written by setGpio; STM32_GPIO and U5_GPIO66 name the same file.
     */
    private static String FBI_FP_GPIO = "/sys/class/usbfp_gpios/usbfp-en/enable";
    private static String FBI_FP_GPIO_LED = "/sys/class/fpara_gpios/fpara-en/enable";
    private static String U3_GPIO_USB = "/sys/class/finger/finger/poweron";
    private static String STM32_GPIO = "/sys/class/gpio_power/stm32power/enable";
    private static String U8_GPIO_USB = "/sys/class/u8finger/u8finger/poweron";
    private static String U5_GPIO66 = "/sys/class/gpio_power/stm32power/enable";
    private String New_A370_GPIO_DEV_STM32 = "/sys/class/stm32_gpios/stm32-en/enable";
    /**
     * Single-byte payloads; each setGpio call writes one of these arrays whole.
     */
    public byte[] U5_B_UP_66 = {(byte)0x35};

    public byte[] U5_B_DOWN_66 = {(byte) 0x34};

    public byte[] U5_C_UP_66_94_87 = {(byte)0x33};

    public byte[] U5_C_DOWN_66_94_87 = {(byte) 0x32};

    public byte[] U5_UP93_94_87  = {(byte) 0x31};
    public byte[] U5_DOWN93_94_87= {(byte) 0x30};

    public byte[] UP= {(byte) 0x31};
    public byte[] DOWN= {(byte) 0x30};

    /**
     * UP2 and DOWN2 are the second write of the model 11 sequence; U8_UP2 and U8_DOWN2 the second
     * write for model 12.
     */
    private final byte[] UP1= {(byte) 0x31};
    private final byte[] UP2= {(byte) 0x32};
    private final byte[] DOWN1= {(byte) 0x30};
    private final byte[] DOWN2= {(byte) 0x33};

    private final byte[] U8_UP1= {(byte) 0x31};
    private final byte[] U8_UP2= {(byte) 0x33};
    private final byte[] U8_DOWN1= {(byte) 0x30};
    private final byte[] U8_DOWN2= {(byte) 0x32};
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final USBSwitch ourInstance = new USBSwitch();

    public static USBSwitch getInstance() {
        return ourInstance;
    }

    private USBSwitch() {
    }
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void openUSB(){
        int deviceModel = cw.getDeviceModel();
        openUSB(deviceModel);
    }
    public void openUSB(int deviceModel){
        // Model 13 writes UP to the enable and LED files twice each, then to the STM32 file;
        // closeUSB repeats the same order with DOWN.
        if (deviceModel == 13) {
            setGpio(FBI_FP_GPIO, UP);
            setGpio(FBI_FP_GPIO_LED, UP);
            setGpio(FBI_FP_GPIO, UP);
            setGpio(FBI_FP_GPIO_LED, UP);
            setGpio(New_A370_GPIO_DEV_STM32, UP);
        }
        // Models 11 and 12 power the STM32 file first, then write two values in turn to their
        // finger power file; closeUSB reverses this, finger file first and STM32 last.
        if(deviceModel == 11){
            setGpio(STM32_GPIO,UP);
            setGpio(U3_GPIO_USB,UP);
            setGpio(U3_GPIO_USB,UP2);
        }
        if(deviceModel == 12){
            setGpio(STM32_GPIO,UP);
            setGpio(U8_GPIO_USB,U8_UP1);
            setGpio(U8_GPIO_USB,U8_UP2);
        }
        if(deviceModel == 14){
            setGpio(U5_GPIO66,U5_B_UP_66);
        }

        if(deviceModel == 15){
            // The finger flag is set before opening here and cleared before closing in closeUSB.
            USBCombinationKeysManager.getInstance().setOpenFinger(true);
            USBCombinationKeysManager.getInstance().openUSB();
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void closeUSB(){
        int deviceModel = cw.getDeviceModel();
        closeUSB(deviceModel);
    }
    public void closeUSB(int deviceModel){
        if (deviceModel == 13) {
            setGpio(FBI_FP_GPIO, DOWN);
            setGpio(FBI_FP_GPIO_LED, DOWN);
            setGpio(FBI_FP_GPIO, DOWN);
            setGpio(FBI_FP_GPIO_LED, DOWN);
            setGpio(New_A370_GPIO_DEV_STM32, DOWN);
        }
        if(deviceModel == 11){
            setGpio(U3_GPIO_USB,DOWN);
            setGpio(U3_GPIO_USB,DOWN2);
            setGpio(STM32_GPIO,DOWN);
        }
        if(deviceModel == 12){
            setGpio(U8_GPIO_USB,U8_DOWN1);
            setGpio(U8_GPIO_USB,U8_DOWN2);
            setGpio(STM32_GPIO,DOWN);
        }
        if(deviceModel == 14){
            setGpio(U5_GPIO66,U5_B_DOWN_66);
        }
        if(deviceModel == 15){
            USBCombinationKeysManager.getInstance().setOpenFinger(false);
            USBCombinationKeysManager.getInstance().closeUSB();
        }

    }

    // 向GPIO控制文件写入状态值
    private void setGpio(String gpio, byte[] value) {
        try (FileOutputStream fw = new FileOutputStream(gpio)) {
            fw.write(value);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "---------------setGpio------FileNotFoundException---------------"+e.toString() );
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "---------------setGpio-------IOException--------------"+e.toString() );
        }
    }
}
