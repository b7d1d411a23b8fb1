// Stand-in for the phone's com.nokia.mid.ui API, which no registry serves: the emulator has no
// lights to drive.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int light, int level) {
	}
}
