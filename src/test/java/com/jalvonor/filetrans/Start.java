package com.jalvonor.filetrans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, run only by `mvn test -Dtest=Start`: sets the device's Wi-Fi state (-Dip, -Dgateway),
 * starts MainActivity under Robolectric, keeps it running for -Dseconds and prints the main screen as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		final MainActivity activity = Device.start(System.getProperty("ip", "127.0.0.1"), System.getProperty("gateway", "127.0.0.1"));
		System.out.println("receive folder: " + MainActivity.dir);
		final String[] shown = {""};
		// The condition always returns false, so idleUntil runs the full time, 300 seconds by
		// default; shown is an array so the lambda can update it.
		Device.idleUntil(Long.getLong("seconds", 300), () -> {
			String screen = "[" + activity.button_gateway.getText() + "] " + activity.textView_local.getText()
					+ "\n" + activity.editText_message.getText();
			if (!screen.equals(shown[0])) {
				System.out.println("---- main screen ----\n" + (shown[0] = screen));
			}
			return false;
		});
	}
}
