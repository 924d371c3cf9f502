/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's backlight
 * is not there, so each light's level is only kept, and printed.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static final int[] levels = new int[4];

    public static void setLights(int num, int level) {
        levels[num] = level;
        System.out.println("light " + num + ": " + level);
    }
}
