/*
 * Matches Build.MODEL exactly, case included, and returns the number AsyncParseSFZ.powerReader
 * switches on; any other model, Robolectric's default among them, gets 0.
 */
package com.cw.serialportsdk;

import android.os.Build;

/**
 * The terminal's board code, read from Build.MODEL: 11 U3, 12 U8, 13 A370, 14 U5 with the B
 * board, 15 U5 with the C board, and 0 for any other model, for which nothing is switched.
 */
public class cw {

    public static int getDeviceModel() {
        switch (Build.MODEL) {
            case "U3":
                return 11;
            case "U8":
                return 12;
            case "A370":
                return 13;
            case "U5B":
                return 14;
            case "U5C":
                return 15;
            default:
                return 0;
        }
    }
}
