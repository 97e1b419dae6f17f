/*
 * Stubs the Wi-Fi manager's DHCP gateway and connection address before MainActivity is built, so
 * the activity reads them at startup, then waits until its receiver has reported a port. Tests and
 * Start drive time with idleUntil, which runs queued main-thread messages while background socket
 * threads keep posting new ones.
 */
package com.jalvonor.filetrans;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/** Plays the device's part for the start and the tests: its Wi-Fi state, and time passing on the main thread. */
class Device {
	static MainActivity start(String ip, String gateway) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		byte[] g = InetAddress.getByName(gateway).getAddress();
		dhcp.gateway = (g[0] & 0xFF) | (g[1] & 0xFF) << 8 | (g[2] & 0xFF) << 16 | (g[3] & 0xFF) << 24;
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wifi).setConnectionInfo(info);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(10, () -> activity.editText_port.length() > 0); // the receiver listens
		return activity;
	}

	/** Runs the main thread's messages until done holds, for the given seconds at most; tells whether it holds. */
	static boolean idleUntil(long seconds, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 1000 * seconds;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked once more on return, so one that turns true right at the
			// deadline still counts.
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				return done.getAsBoolean();
			}
			// Short sleeps give the listener and sender threads time to post messages between
			// idles.
			Thread.sleep(20);
		}
	}
}
