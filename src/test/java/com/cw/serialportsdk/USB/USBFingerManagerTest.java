/*
 * Drives USBFingerManager with devices placed in Robolectric's UsbManager plus a device-attached
 * broadcast, recording every listener call in calls. A success records the manufacturer and
 * device, and a failure records only the code. The singleton is cleared before each test, and
 * attach() sends the broadcast and then advances the main Looper, so the receiver has run before
 * the asserts.
 */
package com.cw.serialportsdk.USB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.evneto.huashi.Example;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USBFingerManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object[]> calls = new ArrayList<>();
    private final USBFingerManager.OnUSBFingerListener listener = new USBFingerManager.OnUSBFingerListener() {
        @Override
        public void onOpenUSBFingerSuccess(String ManufacturerName, UsbManager mUsbManager, UsbDevice mDevice) {
            calls.add(new Object[]{ManufacturerName, mDevice});
        }

        @Override
        public void onOpenUSBFingerFailure(String msg, int code) {
            calls.add(new Object[]{code});
        }
    };
    private Application app;
    private UsbManager usbManager;
    private USBFingerManager manager;

    @Before
    public void setUp() {
        // Without this, getInstance would hand back the manager an earlier test set up.
        ReflectionHelpers.setStaticField(USBFingerManager.class, "singleton", null);
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        manager = USBFingerManager.getInstance(app);
    }

    private void attach() {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Advances the main Looper by a second and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void openingAKnownModuleReportsItsManufacturerAndDevice() {
        UsbDevice module = Example.usbDevice(0x9005, 0x453, "BHMDevice");
        shadowOf(usbManager).addOrUpdateUsbDevice(module, true);
        manager.openUSB(listener);
        attach();
        // Checks the most recent call, which must be a success naming this module.
        assertArrayEquals(new Object[]{"BHMDevice", module}, calls.get(calls.size() - 1));
        assertTrue(manager.isUSBFingerOpened());
    }

    @Test
    public void closeUSBPowersOffStopsTheCallbacksAndIsSafeTwice() throws Exception {
        File node = folder.newFile("stm32power");
        // Model 14's power writes go to this file instead of the device node.
        ReflectionHelpers.setStaticField(USBSwitch.class, "U5_GPIO66", node.getPath());
        manager.openUSB(14, listener);
        // openUSB(14) leaves 5 in the node and closeUSB(14) leaves 4; the repeated close must not
        // throw or change that.
        assertEquals("5", new String(Files.readAllBytes(node.toPath())));
        manager.closeUSB(14);
        manager.closeUSB(14);
        assertEquals("4", new String(Files.readAllBytes(node.toPath())));
        attach();
        // Once closed, an attach broadcast produces no callback at all.
        assertTrue(calls.isEmpty());
        assertFalse(manager.isUSBFingerOpened());
    }

    @Test
    public void receiverFailures() {
        manager.openUSB(listener);
        // An intent without an action is handed straight to the first registered receiver.
        shadowOf(app).getRegisteredReceivers().get(0).getBroadcastReceiver().onReceive(app, new Intent());
        assertEquals(USBFingerManager.ERROR_CODE_ACTION_NULL, calls.get(0)[0]);

        attach();
        // No device is present yet.
        assertEquals(USBFingerManager.ERROR_CODE_NO_DEVICE, calls.get(1)[0]);

        UsbDevice other = Example.usbDevice(0x1234, 0x5678, "Other");
        shadowOf(usbManager).addOrUpdateUsbDevice(other, true);
        attach();
        // The ID pair of this device matches none the manager accepts.
        assertEquals(USBFingerManager.ERROR_CODE_NOT_MISMATCH, calls.get(2)[0]);

        shadowOf(usbManager).removeUsbDevice(other);
        // other is removed so that only this device is seen, and it is added without permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(Example.usbDevice(0x28ED, 0x2043, "CID4000"), false);
        attach();
        assertEquals(USBFingerManager.ERROR_CODE_NO_PERMISSION, calls.get(3)[0]);

        manager.isSetPermissionCount(true);
        // Enabling the permission count and setting it to 0 gives a distinct failure code.
        manager.setPermissionCount(0);
        attach();
        assertEquals(USBFingerManager.ERROR_CODE_NO_PERMISSION_COUNT, calls.get(4)[0]);
        // Each of the five steps added exactly one call.
        assertEquals(5, calls.size());
    }
}
