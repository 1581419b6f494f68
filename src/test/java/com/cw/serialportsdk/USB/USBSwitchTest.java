/*
 * Checks what USBSwitch and USBCombinationKeysManager write to their control nodes, redirected by
 * reflection to six temporary files. setUp points both classes' static and instance paths at these
 * files. written() collects and empties them after each step. The tests compare the collected
 * values with those expected for each Build.MODEL and for each combination-key flag.
 */
package com.cw.serialportsdk.USB;

import static org.junit.Assert.assertArrayEquals;

import com.cw.serialportsdk.USBCombinationKeysManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Control nodes are temporary files; each write replaces the file, so a file holds the last value
 * written to it, and an empty file was not written.
 */
@RunWith(RobolectricTestRunner.class)
public class USBSwitchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // stm32 (also U5_GPIO66), u3, u8, fbi, fbi led, a370 stm32
    private final File[] nodes = new File[6];

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = folder.newFile("node" + i);
        }
        String[] fields = {"STM32_GPIO", "U3_GPIO_USB", "U8_GPIO_USB", "FBI_FP_GPIO", "FBI_FP_GPIO_LED"};
        for (int i = 0; i < fields.length; i++) {
            ReflectionHelpers.setStaticField(USBSwitch.class, fields[i], nodes[i].getPath());
        }
        ReflectionHelpers.setStaticField(USBSwitch.class, "U5_GPIO66", nodes[0].getPath());
        // This is an instance field, so it is set on the getInstance() object rather than on the
        // class.
        ReflectionHelpers.setField(USBSwitch.getInstance(), "New_A370_GPIO_DEV_STM32", nodes[5].getPath());
        ReflectionHelpers.setStaticField(USBCombinationKeysManager.class, "U5_GPIO66", nodes[0].getPath());
        ReflectionHelpers.setField(USBCombinationKeysManager.getInstance(), "U5_STM32_GPIO_DEV_PATH", nodes[0].getPath());
    }

    private String[] written() throws Exception {
        String[] values = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            values[i] = new String(Files.readAllBytes(nodes[i].toPath()));
            // Emptying each file after reading means the next call shows only the next step's
            // writes.
            Files.write(nodes[i].toPath(), new byte[0]);
        }
        return values;
    }

    @Test
    public void writesEachModelsSequenceByBuildModel() throws Exception {
        // robolectric is Robolectric's default model, and it writes nothing on open or close.
        String[] models = {"U3", "U8", "A370", "U5B", "U5C", "robolectric"};
        // Row i lists the expected node values, in the order of nodes, for models[i]. For example,
        // U3 opens by writing 1 to the stm32 node and 2 to the u3 node, and closes with 0 and 3.
        String[][] opened = {{"1", "2", "", "", "", ""}, {"1", "", "3", "", "", ""}, {"", "", "", "1", "1", "1"},
                {"5", "", "", "", "", ""}, {"5", "", "", "", "", ""}, {"", "", "", "", "", ""}};
        String[][] closed = {{"0", "3", "", "", "", ""}, {"0", "", "2", "", "", ""}, {"", "", "", "0", "0", "0"},
                {"4", "", "", "", "", ""}, {"E", "", "", "", "", ""}, {"", "", "", "", "", ""}};
        for (int i = 0; i < models.length; i++) {
            // One USBSwitch instance serves every model, so the test passes only if the model is
            // read again on each open and close.
            ShadowBuild.setModel(models[i]);
            USBSwitch.getInstance().openUSB();
            assertArrayEquals(models[i], opened[i], written());
            USBSwitch.getInstance().closeUSB();
            assertArrayEquals(models[i], closed[i], written());
        }
    }

    @Test
    public void combinationKeysPowerDownOnlyUnflaggedModulesAndTheHubWhenBothAreOff() throws Exception {
        // This is a fresh instance, not the one setUp redirected, so its hub path is set here;
        // U5_GPIO66 is static and still points at node 0.
        USBCombinationKeysManager keys = new USBCombinationKeysManager();
        File hub = folder.newFile("hub");
        ReflectionHelpers.setField(keys, "U5_STM32_GPIO_DEV_PATH", hub.getPath());
        keys.setOpenSFZ(true);
        keys.setOpenFinger(true);
        keys.openUSB();
        // With both flags on, open writes 0x4A to the hub and 5 to node 0.
        assertArrayEquals(new byte[]{0x4A}, Files.readAllBytes(hub.toPath()));
        assertArrayEquals(new String[]{"5", "", "", "", "", ""}, written());

        keys.setOpenSFZ(false);
        keys.closeUSB();
        // With the fingerprint flag still on, close writes 0x49 to the hub and leaves node 0
        // untouched.
        assertArrayEquals(new byte[]{0x49}, Files.readAllBytes(hub.toPath()));
        assertArrayEquals(new String[]{"", "", "", "", "", ""}, written());

        keys.setOpenFinger(false);
        keys.closeUSB();
        // Only with both flags off does close write 0x45 and then write 4 to node 0.
        assertArrayEquals(new byte[]{0x45}, Files.readAllBytes(hub.toPath()));
        assertArrayEquals(new String[]{"4", "", "", "", "", ""}, written());
    }
}
