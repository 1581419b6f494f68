/*
 * Runs AsyncParseSFZ against the test SerialPort, whose card setCard chooses, with the power node
 * redirected to a temporary file. Each test opens with a board code and reads through read(),
 * which waits for the posted callback. It then checks what reached the listener and what was
 * written to the power file.
 */
package com.cw.idcardsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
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

import android_serialport_api.SerialPort;

@RunWith(RobolectricTestRunner.class)
public class AsyncParseSFZTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File power;
    private AsyncParseSFZ reader;
    private Object[] result;

    @Before
    public void setUp() throws Exception {
        power = folder.newFile("stm32power");
        // The reader writes power to this temporary file instead of the device node.
        ReflectionHelpers.setStaticField(AsyncParseSFZ.class, "STM32_GPIO", power.getPath());
        reader = new AsyncParseSFZ(Looper.getMainLooper(), RuntimeEnvironment.getApplication());
        reader.setOnReadSFZListener(new AsyncParseSFZ.OnReadSFZListener() {
            @Override
            public void onReadSuccess(Object obj) {
                // A one-element array marks a success and a two-element one marks a failure,
                // holding the code and the message.
                result = new Object[]{obj};
            }

            @Override
            public void onReadFail(int error, String message) {
                result = new Object[]{error, message};
            }
        });
    }

    @After
    public void tearDown() {
        // setCard is called with no arguments after each test, so a card one test sets does not
        // carry into the next.
        SerialPort.setCard();
    }

    private Object[] read() throws InterruptedException {
        reader.readSFZReturnData();
        // Polls up to 500 times at 10 ms, about five seconds, idling the main Looper each time so
        // the callback the worker posted runs. result stays null if the wait runs out.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void readsTheCardOnTheReader() throws Exception {
        SerialPort.setCard("张三", "1", "01", "19900101", "北京市东城区某街1号", "110101199001011234",
                "北京市公安局东城分局", "20200101", "20400101");
        reader.openIDCardSerialPort(11);
        // Board code 11 writes the on digit to the STM32 node.
        assertArrayEquals(new byte[]{0x31}, Files.readAllBytes(power.toPath()));

        AsyncParseSFZ.People people = (AsyncParseSFZ.People) read()[0];
        assertEquals("张三", people.name);
        assertEquals("1", people.sex);
        assertEquals("01", people.nation);
        assertEquals("19900101", people.birthday);
        assertEquals("北京市东城区某街1号", people.address);
        assertEquals("110101199001011234", people.idNumber);
        assertEquals("北京市公安局东城分局", people.department);
        assertEquals("20200101", people.startDate);
        assertEquals("20400101", people.endDate);
        assertEquals(1024, people.photo.length);

        reader.closeIDCardSerialPort(11);
        assertArrayEquals(new byte[]{0x30}, Files.readAllBytes(power.toPath()));
    }

    @Test
    public void noCardFailsWithItsStatusAndAMessage() throws Exception {
        reader.openIDCardSerialPort(0);
        // Board code 0 switches nothing, so the power file stays empty.
        assertEquals(0, power.length());
        // The find command's status 0x80 is returned as the code, together with the first FAILURES
        // message.
        assertArrayEquals(new Object[]{0x80, "找卡失败"}, read());
    }

    @Test
    public void readBeforeOpenFailsWithNoMessage() throws Exception {
        Object[] fail = read();
        // The port was never opened, so the failure carries ERROR_NOT_OPEN and no message.
        assertEquals(AsyncParseSFZ.ERROR_NOT_OPEN, fail[0]);
        assertNull(fail[1]);
    }
}
