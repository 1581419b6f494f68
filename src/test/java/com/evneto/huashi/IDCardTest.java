/*
 * Drives the IDCard Cordova plugin through startCordova's plugin manager with Build.MODEL set to
 * U3. For each action it checks the results sent back, the latest toast, the power file, and what
 * the plugin prints. setUp redirects the power node, resets the serial path that one test changes,
 * and captures System.out, which tearDown restores. exec runs an action and then the main Looper;
 * waitFor handles reads, whose outcome arrives later from a worker thread.
 */
package com.evneto.huashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cw.idcardsdk.AsyncParseSFZ;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android_serialport_api.SerialPort;

@RunWith(RobolectricTestRunner.class)
public class IDCardTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<PluginResult> results = new ArrayList<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    private PluginManager plugins;
    private File power;

    @Before
    public void setUp() throws Exception {
        power = folder.newFile("stm32power");
        ReflectionHelpers.setStaticField(AsyncParseSFZ.class, "STM32_GPIO", power.getPath());
        // The path is set back each time because one test swaps it for one that fails to open.
        ReflectionHelpers.setStaticField(AsyncParseSFZ.class, "IdCard_Serialport_Path", "/dev/ttyHSL1");
        ShadowBuild.setModel("U3");
        plugins = Example.startCordova(Robolectric.buildActivity(Activity.class).setup().get(), results);
        // Captured so that a read's printed output can be waited for.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        SerialPort.setCard();
    }

    private void exec(String action) {
        // Every action uses the same callback id, so results are told apart only by their order in
        // the list.
        plugins.exec("IDCard", action, "IDCard1", "[]");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, idling the main Looper between
        // polls; the final assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String power() throws Exception {
        return new String(Files.readAllBytes(power.toPath()));
    }

    private void assertAnswered(PluginResult.Status status, int code, String toast) {
        assertEquals(1, results.size());
        // getStatus returns an int, so it is compared with the enum's ordinal; the message is the
        // code as a string.
        assertEquals(status.ordinal(), results.get(0).getStatus());
        assertEquals(String.valueOf(code), results.get(0).getMessage());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openPowersTheReaderAndAnswersOne() throws Exception {
        exec("open");
        assertAnswered(PluginResult.Status.OK, 1, "身份证模块已开启");
        // U3 powers on through the STM32 node, which setUp redirected.
        assertEquals("1", power());
    }

    @Test
    public void openThatThrowsAnswersMinusOne() {
        // Opening this path is expected to fail.
        ReflectionHelpers.setStaticField(AsyncParseSFZ.class, "IdCard_Serialport_Path", "/dev/ttyS9");
        exec("open");
        assertAnswered(PluginResult.Status.ERROR, -1, "身份证模块开启失败");
    }

    @Test
    public void readPrintsSuccForACard() throws Exception {
        SerialPort.setCard("张三", "1", "01", "19900101", "北京市", "110101199001011234", "公安局", "20200101", "20400101");
        exec("open");
        exec("read");
        // Success shows up in the printed output, not in results, so the test waits for it.
        waitFor(() -> printed.toString().contains("succ=true"));
    }

    @Test
    public void readBeforeOpenShowsTheToastAndReopensThePort() throws Exception {
        exec("read");
        waitFor(() -> "找卡失败".equals(ShadowToast.getTextOfLatestToast()));
        // Power is on although open was never sent, so the read itself powered the reader; no
        // result goes back.
        assertEquals("1", power());
        assertTrue(results.isEmpty());
    }

    @Test
    public void closeClosesThePortAndTheNextActionBuildsANewReader() throws Exception {
        exec("open");
        IDCard plugin = (IDCard) plugins.getPlugin("IDCard");
        // The reader is kept so the test can show that the action after close builds a different
        // one.
        Object reader = ReflectionHelpers.getField(plugin, "asyncParseSFZ");
        results.clear();
        exec("close");
        assertAnswered(PluginResult.Status.OK, 1, "身份证模块已关闭");
        assertEquals("0", power());
        assertNull(ReflectionHelpers.getField(plugin, "asyncParseSFZ"));
        exec("read");
        assertNotNull(ReflectionHelpers.getField(plugin, "asyncParseSFZ"));
        assertNotSame(reader, ReflectionHelpers.getField(plugin, "asyncParseSFZ"));
    }

    @Test
    public void unknownActionSendsNothingBack() {
        // scan is not an action the plugin handles.
        exec("scan");
        assertTrue(results.isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }
}
