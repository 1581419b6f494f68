package com.evneto.huashi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android_serialport_api.SerialPort;

/**
 * The example: does a Cordova app's part and no more, then sends "open", "read" and "close" to
 * IDCard as the JavaScript bridge does. Not part of the plain test run; start it with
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
    public void run() throws Exception {
        ShadowBuild.setModel("U3");
        SerialPort.setCard("张三", "1", "01", "19900101", "北京市东城区某街1号", "110101199001011234",
                "北京市公安局东城分局", "20200101", "20400101");
        List<PluginResult> results = new ArrayList<>();
        PluginManager plugins = startCordova(Robolectric.buildActivity(Activity.class).setup().get(), results);
        for (String action : new String[]{"open", "read", "close"}) {
            System.out.println("> " + action);
            plugins.exec("IDCard", action, "IDCard" + action, "[]");
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            for (PluginResult result : results) {
                System.out.println("status=" + result.getStatus() + " message=" + result.getMessage());
            }
            results.clear();
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }
    }
}
