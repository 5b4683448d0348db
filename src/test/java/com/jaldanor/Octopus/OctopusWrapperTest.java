/*
 * Tests each _oct entry point of OctopusWrapper under Robolectric, as Unity would call it, with
 * OctopusDevice instances standing in for the hardware. The wrapper's replies are read back from
 * the log that the UnityPlayer stub writes under the tag "UnityPlayer", one message at a time,
 * through next(). The asserted replies show the format the tests expect: 1 for a scan result, -1
 * for an empty scan, 2 for connect, 3 for disconnect and 4 for RSSI, each followed by a status and
 * a payload. Devices must advertise after _octScan, and a GATT exists only after _octConnect.
 */
package com.jaldanor.Octopus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Each _oct call, made through OctopusWrapper as Unity makes it. */
@RunWith(RobolectricTestRunner.class)
public class OctopusWrapperTest {

	private Activity mActivity;
	private OctopusWrapper mWrapper;
	/**
	 * Counts how many "UnityPlayer" log entries next() has already consumed; assertNoMoreMessages
	 * compares this count with the log size.
	 */
	private int mRead;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Bluetooth is on before _octInit, so setUp never triggers the enable request that
		// initAsksToEnableBluetoothOnlyWhenItIsOff checks for.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		mWrapper = new OctopusWrapper(mActivity);
		mWrapper._octInit();
	}

	/** The next message that reaches Unity's "Octopus" object, waiting up to 20 s for it. */
	private String next() throws InterruptedException {
		// Polls every 20 ms for up to 20 s, because scan results arrive only after the scan time
		// has passed.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Idling runs callbacks posted to the main looper, such as the gatt.connect that
			// OctopusDevice posts, so that their replies get logged.
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
			if (logs.size() > mRead) {
				// Strips the stub's "gameObject/methodName: " prefix, so
				// "Octopus/_octEventCallback: 2_0_A" comes back as "2_0_A".
				return logs.get(mRead++).msg.replace("Octopus/_octEventCallback: ", "");
			}
		}
		throw new AssertionError("no message reached Unity");
	}

	private void assertNoMoreMessages() {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mRead, ShadowLog.getLogsForTag("UnityPlayer").size());
	}

	private boolean logged(String text) {
		// Reads the tag "Unity", not "UnityPlayer", so it finds ordinary log lines rather than
		// messages sent to Unity.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.contains(text)) return true;
		}
		return false;
	}

	private void scan(OctopusDevice... devices) throws InterruptedException {
		mWrapper._octScan(1f);
		// Devices advertise only after _octScan starts, because advertise() reaches only scans
		// that are already running.
		for (OctopusDevice d : devices) d.advertise();
		// Consumes and discards the single scan-result message.
		next();
	}

	/** Scans the devices and connects to "A", the first of them. */
	private BluetoothGatt connected(OctopusDevice... devices) throws InterruptedException {
		scan(devices);
		mWrapper._octConnect("A");
		assertEquals("2_0_A", next());
		// The GATT of the first device, which is the one named "A".
		return devices[0].gatts().get(0);
	}

	@Test
	public void initAsksToEnableBluetoothOnlyWhenItIsOff() {
		ShadowActivity activity = shadowOf(mActivity);
		// With Bluetooth already on in setUp, no enable request was started.
		assertNull(activity.getNextStartedActivityForResult());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		new OctopusWrapper(mActivity)._octInit();
		ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
		assertEquals(1, asked.requestCode);
	}

	@Test
	public void scanReportsNamesStrongestFirstAfterAFractionalTime() throws InterruptedException {
		OctopusDevice b = new OctopusDevice("B", -60, true);
		OctopusDevice a = new OctopusDevice("A", -50, true);
		mWrapper._octScan(0.5f);
		b.advertise();
		a.advertise();
		// B advertised first, yet A (-50) is listed ahead of B (-60); each name ends with a comma.
		assertEquals("1_0_A,B,", next());
	}

	@Test
	public void scanReportsNothingFoundAndIgnoresACallWhileScanning() throws InterruptedException {
		OctopusDevice device = new OctopusDevice("A", -50, true);
		mWrapper._octScan(0.5f);
		// Nothing advertised, so the scan reports "-1_".
		assertEquals("-1_", next());

		mWrapper._octScan(0.5f);
		device.advertise();
		// This call falls inside the running scan, so only one result message comes from this
		// pair.
		mWrapper._octScan(0.5f);
		assertEquals("1_0_A,", next());
	}

	@Test
	public void clearAllDeviceEmptiesTheScannedList() throws InterruptedException {
		OctopusDevice device = new OctopusDevice("A", -50, true);
		scan(device);
		mWrapper._octClearAllDevice();
		mWrapper._octConnect("A");
		assertTrue(device.gatts().isEmpty());
		assertTrue(logged("Device not found"));
	}

	@Test
	public void connectFindsTheOctopusCharacteristicPastANamelessDevice() throws InterruptedException {
		// The nameless device is stronger (-40) and is seen in the scan, yet the connection still
		// goes to "A".
		BluetoothGatt gatt = connected(new OctopusDevice("A", -50, true), new OctopusDevice(null, -40, true));
		assertTrue(shadowOf(gatt).isConnected());
	}

	@Test
	public void connectFailsWithoutCharacteristicServiceOrScannedName() throws InterruptedException {
		OctopusDevice device = new OctopusDevice("A", -50, false);
		// A has the service but lacks the characteristic; C offers only Generic Access.
		scan(device, new OctopusDevice("C", -60, false).withoutService());
		// B never advertised, so no GATT is opened.
		mWrapper._octConnect("B");
		assertTrue(logged("Device not found"));
		assertTrue(device.gatts().isEmpty());

		mWrapper._octConnect("A");
		// A failed connect is expected to be followed by a disconnect report.
		assertEquals("2_1_A", next());
		assertEquals("3_0_A", next());
		mWrapper._octConnect("C");
		assertEquals("2_1_C", next());
		assertEquals("3_0_C", next());
		assertNoMoreMessages();
	}

	@Test
	public void sendPWMWritesTheTenBytesOnlyOnceDiscovered() throws InterruptedException {
		OctopusDevice device = new OctopusDevice("A", -50, true);
		scan(device);
		mWrapper._octConnect("A");
		BluetoothGatt gatt = device.gatts().get(0);
		mWrapper._octSendPWM(1, 2, 3, 4, 5, 6, 7);
		// The write is dropped because the connection has not yet reported "2_0_A".
		assertNull(shadowOf(gatt).getLatestWrittenBytes());

		assertEquals("2_0_A", next());
		mWrapper._octSendPWM(1, 300, 2, 128, 3, 255, 10);
		// 300 arrives as 44 (300 - 256), and 128 and 255 arrive as unsigned byte values.
		byte[] sent = {(byte) 0xFA, (byte) 0xC1, 4, 1, 44, 2, (byte) 128, 3, (byte) 255, 10};
		assertArrayEquals(sent, shadowOf(gatt).getLatestWrittenBytes());

		mWrapper._octDisconnect();
		assertEquals("3_0_A", next());
		mWrapper._octSendPWM(1, 2, 3, 4, 5, 6, 7);
		// After disconnecting, nothing new is written, so the last written bytes stay the same.
		assertArrayEquals(sent, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void readRSSIReportsTheSignalStrength() throws InterruptedException {
		connected(new OctopusDevice("A", -42, true));
		mWrapper._octReadRSSI();
		// -42 is the RSSI that OctopusDevice set on the GATT shadow.
		assertEquals("4_0_-42", next());
	}

	@Test
	public void disconnectThenReconnectReusesTheGatt() throws InterruptedException {
		OctopusDevice device = new OctopusDevice("A", -50, true);
		BluetoothGatt gatt = connected(device);
		mWrapper._octDisconnect();
		assertEquals("3_0_A", next());

		mWrapper._octConnect("A");
		assertEquals("2_0_A", next());
		// Reconnecting opens no second GATT.
		assertEquals(1, device.gatts().size());
		assertTrue(shadowOf(gatt).isConnected());
	}

	@Test
	public void cacheDirIsTheActivitys() {
		assertEquals(mActivity.getCacheDir().getPath(), mWrapper.getActivityCacheDir());
	}
}
