/*
 * Sets Build.MODEL through ShadowBuild before each lookup and checks each known model, plus
 * Robolectric's default, against its board code.
 */
package com.cw.serialportsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class cwTest {
    @Test
    public void mapsBuildModelToBoardCode() {
        String[] models = {"U3", "U8", "A370", "U5B", "U5C", "robolectric"};
        int[] codes = {11, 12, 13, 14, 15, 0};
        for (int i = 0; i < models.length; i++) {
            ShadowBuild.setModel(models[i]);
            // The model name is the assertion message, so a failure names the model.
            assertEquals(models[i], codes[i], cw.getDeviceModel());
        }
    }
}
