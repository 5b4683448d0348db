/*
 * Bridges Unity and OctopusCore: each underscore method logs and forwards a call to the core, and
 * the inner callback turns core events into strings sent to the Unity object "Octopus" through its
 * "_octEventCallback" method. Each message starts with an event code and a state, joined by
 * underscores: 1 for scan, 2 for connect, 3 for disconnect and 4 for RSSI. _octInit must run
 * first, since the core creates its device list and adapter there.
 */
package com.jaldanor.Octopus;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class OctopusWrapper {

	private OctopusCore mOctCore = new OctopusCore();
	private OctopusCallback mOctCallback = new OctopusCallback() {

		@Override
		public void onOctScan(ArrayList<String> devices) {

			Log.d("Unity", "onOctScan: " + devices.size());
			// Each name is followed by a comma, so devices "A" and "B" give "1_0_A,B,"; an empty
			// scan gives "-1_" instead.
			String result = "1_0_";

			if (devices.size() == 0) {
				result = "-1_";
				UnityPlayer.UnitySendMessage(
						"Octopus",
						"_octEventCallback",
						result);
			} else {
				for (String s : devices) {
					Log.d("Unity",s);
					result += s + ",";
				}

				UnityPlayer.UnitySendMessage(
						"Octopus",
						"_octEventCallback",
						result);
			}

		}

		@Override
		public void onOctConnect(String device, int state) {

			Log.d("Unity", "onOctConnect: " + device + "," + state);

			// The state comes from the core: 0 when the Octopus characteristic was found, 1 when
			// it was missing, for example "2_1_A".
			UnityPlayer.UnitySendMessage(
					"Octopus",
					"_octEventCallback",
					"2_" + state + "_" + device);

		}

		@Override
		public void onOctDisconnect(String device, int state) {

			Log.d("Unity", "onOctDisconnect: " + device + "," + state);

			// The core passes the name of the last device it connected to and a state of 0.
			UnityPlayer.UnitySendMessage(
					"Octopus",
					"_octEventCallback",
					"3_" + state + "_" + device);

		}

		@Override
		public void onOctRSSI(int rssi) {

			Log.d("Unity", "onOctRSSI: ");

			UnityPlayer.UnitySendMessage(
					"Octopus",
					"_octEventCallback",
					"4_0_" + rssi);

		}

		@Override
		public void onOctBattery(int battery) {

			// Battery levels are only logged and never sent to Unity.
			Log.d("Unity", "onOctBattery: ");

		}
	};
	private Activity mActivity;

	public OctopusWrapper(Activity currentActivity) {
		Log.d("Unity", "Constructor called with currentActivity = " + currentActivity );
		mActivity = currentActivity;
	}


	public void _octInit(){

		Log.d("Unity","_octInit");

		// The manager is fetched from the activity and handed to the core, which takes the adapter
		// from it.
		final BluetoothManager bluetoothManager = (BluetoothManager) mActivity
				.getSystemService(Context.BLUETOOTH_SERVICE);


		mOctCore.octInit(mOctCallback, bluetoothManager, mActivity);

	}


	void _octScan(float time) {

		Log.d("Unity","_octScan: "+time);

		mOctCore.octScan(time);
	}

	void _octClearAllDevice() {

		Log.d("Unity","_octClearAllDevice");

		mOctCore.octClearAllDevice();
	}

	void _octConnect(final String _deviceName) {

		Log.d("Unity","_octConnect: "+_deviceName);

		mOctCore.octConnect(_deviceName);
	}

	void _octDisconnect() {

		Log.d("Unity","_octDisconnect");

		mOctCore.octDisconnect();
	}

	void _octReadRSSI() {

		Log.d("Unity","_octReadRSSI");

		mOctCore.octReadRSSI();


	}

	void _octSendPWM(int pwm1, int pwm1Value, int pwm2, int pwm2Value,
					 int pwm3, int pwm3Value, int runningTime) {

		Log.d("Unity","_octSendPWM:"+pwm1+","+pwm1Value+","+pwm2+","+pwm2Value+","+pwm3+","+pwm3Value+","+runningTime);

		mOctCore.octSendPWM(pwm1, pwm1Value, pwm2, pwm2Value, pwm3, pwm3Value, runningTime);

	}

	public String getActivityCacheDir() {
		//InternalStoragePath
		String cachePath = mActivity.getCacheDir().getPath();

		Log.d("Unity","getActivityCacheDir returns = "+cachePath);

		return cachePath;
	}


}
