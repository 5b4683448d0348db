/*
 * Runs the plug-in end to end as a host would: init, a 1.5 s scan with a weak and a strong device,
 * then connect to the stronger one, a PWM write, an RSSI read and a disconnect. Every message that
 * reached Unity, along with the bytes written to the device, is printed to standard output instead
 * of being asserted.
 */
package com.jaldanor.Octopus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: creates OctopusWrapper with the current Activity and calls its _oct* methods
 * while two stand-in Octopus devices are in range, printing what reaches Unity.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * The number of "UnityPlayer" log entries already printed, so each message is printed only
	 * once.
	 */
	private int mShown;

	/** Lets the main looper run, as Android would, and prints the messages Unity got so far. */
	private int show() {
		shadowOf(Looper.getMainLooper()).idle();
		for (; mShown < ShadowLog.getLogsForTag("UnityPlayer").size(); mShown++) {
			System.out.println("Unity got " + ShadowLog.getLogsForTag("UnityPlayer").get(mShown).msg);
		}
		return mShown;
	}

	@Test
	public void run() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		OctopusDevice weak = new OctopusDevice("Octopus-1", -70, true);
		OctopusDevice strong = new OctopusDevice("Octopus-2", -40, true);

		OctopusWrapper octopus = new OctopusWrapper(activity);
		octopus._octInit();
		octopus._octScan(1.5f);
		weak.advertise();
		strong.advertise();
		// Waits up to 400 × 50 ms = 20 s for the first message, the scan result.
		for (int i = 0; show() < 1 && i < 400; i++) Thread.sleep(50);

		octopus._octConnect("Octopus-2");
		// Idling runs the posted gatt.connect, so the connect reply gets printed.
		show();
		octopus._octSendPWM(1, 200, 2, 100, 3, 50, 30);
		StringBuilder bytes = new StringBuilder();
		// The GATT that the connect opened, read back through its shadow.
		for (byte b : shadowOf(strong.gatts().get(0)).getLatestWrittenBytes()) {
			bytes.append(String.format("%02X ", b));
		}
		System.out.println("Written to Octopus-2: " + bytes);
		octopus._octReadRSSI();
		octopus._octDisconnect();
		// Prints the RSSI and disconnect replies together.
		show();
		System.out.println("Cache dir: " + octopus.getActivityCacheDir());
	}
}
