/*
 * Stand-in for a phone vendor's device API (com.nokia.mid.ui.DeviceControl), which no package
 * registry serves. The emulator has no backlight to drive, so the request is accepted and dropped.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
