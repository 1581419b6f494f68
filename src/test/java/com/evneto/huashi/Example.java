/*
 * Provides startCordova and usbDevice for the other tests, plus two examples that only print and
 * assert nothing. startCordova builds a Cordova web view on a Robolectric activity with IDCard as
 * its only plugin and diverts every plugin result into the caller's list. idCardPlugin runs open,
 * read and close through that plugin manager, and usbFingerprint opens a module through
 * USBFingerManager.
 */
package com.evneto.huashi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.cw.serialportsdk.USB.USBFingerManager;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android_serialport_api.SerialPort;

/**
 * The examples: idCardPlugin does a Cordova app's part and no more, then sends "open", "read" and
 * "close" to IDCard as the JavaScript bridge does; usbFingerprint opens a fingerprint module
 * attached through Robolectric's UsbManager. Not part of the plain test run; start them with
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * What a Cordova app builds at start, with IDCard's entry from config.xml. What the plugin
     * sends back to JavaScript is added to results.
     */
    static PluginManager startCordova(Activity activity, final List<PluginResult> results) {
        CordovaPreferences preferences = new CordovaPreferences();
        // sendPluginResult is overridden so that results go into the list instead of back to a
        // page.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        webView.init(new CordovaInterfaceImpl(activity),
                Collections.singletonList(new PluginEntry("IDCard", "com.evneto.huashi.IDCard", true)), preferences);
        return webView.getPluginManager();
    }

    @Test
    public void idCardPlugin() throws Exception {
        // In cw, U3 maps to board code 11.
        ShadowBuild.setModel("U3");
        SerialPort.setCard("张三", "1", "01", "19900101", "北京市东城区某街1号", "110101199001011234",
                "北京市公安局东城分局", "20200101", "20400101");
        List<PluginResult> results = new ArrayList<>();
        PluginManager plugins = startCordova(Robolectric.buildActivity(Activity.class).setup().get(), results);
        for (String action : new String[]{"open", "read", "close"}) {
            System.out.println("> " + action);
            // Results are collected through the overridden sendPluginResult whatever the callback
            // id.
            plugins.exec("IDCard", action, "IDCard" + action, "[]");
            // 300 ms gives the read's worker thread time to answer, and idling then runs what it
            // posted to the main Looper.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            for (PluginResult result : results) {
                System.out.println("status=" + result.getStatus() + " message=" + result.getMessage());
            }
            // Clearing the list, and resetting the toast below, means each action prints only its
            // own output.
            results.clear();
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }
    }

    /** A USB device as the terminal's USB host would see it. */
    public static UsbDevice usbDevice(int vendorId, int productId, String manufacturer) {
        // Only the vendor, product and manufacturer vary; the path, class fields and empty
        // configuration list are the same for every device built here.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, manufacturer,
                "Fingerprint", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void usbFingerprint() {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice module = usbDevice(0x2109, 0x7638, "ZiDevice");
        // The device is added without permission and then granted it through UsbManager, so the
        // manager finds the permission already held.
        shadowOf(usbManager).addOrUpdateUsbDevice(module, false);
        usbManager.grantPermission(module);
        USBFingerManager manager = USBFingerManager.getInstance(app);
        manager.openUSB(new USBFingerManager.OnUSBFingerListener() {
            @Override
            public void onOpenUSBFingerSuccess(String ManufacturerName, UsbManager mUsbManager, UsbDevice mDevice) {
                System.out.println("onOpenUSBFingerSuccess " + ManufacturerName + " " + mDevice.getDeviceName());
            }

            @Override
            public void onOpenUSBFingerFailure(String msg, int code) {
                System.out.println("onOpenUSBFingerFailure " + msg + " " + code);
            }
        });
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Advances the main Looper by a second so the receiver handles the broadcast before the
        // state is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println("isUSBFingerOpened=" + manager.isUSBFingerOpened());
        manager.closeUSB();
    }
}
