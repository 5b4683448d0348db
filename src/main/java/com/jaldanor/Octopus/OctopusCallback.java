package com.jaldanor.Octopus;

import java.util.ArrayList;

/**
 * Bluetooth callback class which provide Bluetooth events, scan devices, read rssi, read battery level,
 * connect/disconnect to device.
 */
public interface OctopusCallback {

	/**
	 * Scan BLE devices callback. Gives you available octopus devices.
	 *
	 * @param devices Names of available devices.
	 */
	void onOctScan(ArrayList<String> devices);

	/**
	 * Connect callback.
	 *
	 * @param device device name
	 * @param state  0 means connected and 1 means the Octopus characteristic was not found
	 */
	void onOctConnect(String device, int state);

	/**
	 * Disconnected callback.
	 *
	 * @param device device name
	 * @param state  status code
	 */
	void onOctDisconnect(String device, int state);

	/**
	 * Current RSSI callback.
	 *
	 * @param rssi Integer signal strength of a Bluetooth LE device
	 */
	void onOctRSSI(int rssi);

	/**
	 * Battery level callback.
	 *
	 * @param battery Integer battery level
	 */
	void onOctBattery(int battery);
}
