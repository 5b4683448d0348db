package com.jaldanor.Octopus;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A wrapper class on Android BLE API that provide some useful functions.
 * Apart from the scanned device list, this class does not give any thread safety. Main job of the class is provide you BLE operations on Octopus devices.
 */

public class OctopusCore {

	/**
	 * Fields stay unset until octInit runs, so every other public method needs octInit to have
	 * been called first.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private boolean mScanning;
	private static final int REQUEST_ENABLE_BT = 1;

	private OctopusCallback mOctCallback;

	private Activity mActivity;

	private String mDeviceName;

	private BluetoothGattCharacteristic mBluetoothCharacteristic;

	/**
	 * Moves DISCONNECTED, CONNECTING, CONNECTED, then DISCOVERED; only DISCOVERED lets octSendPWM
	 * write.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_DISCOVERED = 3;

	final UUID OCTOPUS_SERVICE = UUID.fromString("00001a20-0000-1000-8000-00805f9b34fb");
	final UUID OCTOPUS_CHARAC = UUID.fromString("00002a91-0000-1000-8000-00805f9b34fb");

	/**
	 * The scan filter reports only devices advertising OCTOPUS_SERVICE.
	 */
	final UUID[] mScanServices = {OCTOPUS_SERVICE};
	private CopyOnWriteArrayList<BluetoothDevice> mLeDevices;

	/**
	 * Strongest RSSI in the current scan; octScan resets it to -100 when a scan starts.
	 */
	private int mBigRssi = -100;
	private long millis;


	// Device scan callback. The device with the strongest signal so far is kept first.
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
					Log.d("Unity", "leScan#onLeScan: " +device.getName()+","+rssi);

					// Only the first entry is the strongest; the rest keep arrival order. Reports
					// at -60, -50, -70 give [-50, -60, -70]. A device reported twice is added
					// twice.
					if (mLeDevices.isEmpty()){
						mLeDevices.add(device);
						mBigRssi = rssi;
					}
					else if (rssi > mBigRssi){
						mLeDevices.add(0,device);
						mBigRssi = rssi;
					}
					else {
						mLeDevices.add(device);
					}
				}
			};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {

			Log.d("Unity","gatt#onConnectionStateChange: "+status+","+newState);

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				Log.d("Unity","Connected to GATT server: " + status);
				// onServicesDiscovered follows this request, and only it marks the link usable.
				Log.d("Unity","Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				Log.d("Unity","Disconnected from GATT server: " + status);
				// Status is always passed as 0 here, whatever the GATT status was.
				mOctCallback.onOctDisconnect(mDeviceName, 0);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			Log.d("Unity","gatt#onServicesDiscovered: " + status);
			BluetoothGattService service = gatt.getService(OCTOPUS_SERVICE);
			mBluetoothCharacteristic = service == null ? null : service.getCharacteristic(OCTOPUS_CHARAC);

			// Without the service or its characteristic, state 1 is reported and the link is dropped at once.
			if(mBluetoothCharacteristic != null){
				mConnectionState = STATE_DISCOVERED;
				mOctCallback.onOctConnect(mDeviceName, 0);
			}
			else {
				mOctCallback.onOctConnect(mDeviceName, 1);
				octDisconnect();
			}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d("Unity", "gatt#onCharacteristicRead");
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

			Log.d("Unity", "gatt#onReadRemoteRssi: " + rssi + "," + status);
			mOctCallback.onOctRSSI(rssi);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {

			Log.d("Unity", "gatt#onCharacteristicChanged");

		}
	};


	/**
	 * Initializes a reference to the local Bluetooth adapter and asks the user
	 * to enable Bluetooth if it is off.
	 *
	 * @param _cb               callback receiving the Octopus events
	 * @param bluetoothManager  system Bluetooth manager
	 * @param _activity         activity used for connecting and for the enable request
	 */
	public  void octInit(OctopusCallback _cb, BluetoothManager bluetoothManager, Activity _activity) {

		Log.d("Unity","octInit: ");

		mOctCallback = _cb;
		mActivity = _activity;
		mLeDevices = new CopyOnWriteArrayList<>();
		mScanning = false;


		// Initializes Bluetooth adapter.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Log.e("Unity","unable to create BLE adapter");
		}
		else if (!mBluetoothAdapter.isEnabled()) {
			Log.e("Unity","Ask user to enable BLE device");
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			_activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	/**
	 * Scan devices in range. The device names are passed to onOctScan when the scan ends.
	 *
	 * @param  time time to scan in seconds
	 */
	public  void octScan(final float time) {

		millis = (long) (time * 1000);

		Log.d("Unity","octScan: "+time+","+mScanning);

		// A call made while a scan is running starts nothing.
		if (!mScanning) {

			mLeDevices.clear();
			mBigRssi = -100;
			mScanning = true;
			mBluetoothAdapter.startLeScan(mScanServices, mLeScanCallback);

			// The scan is stopped and reported from this worker thread, so onOctScan runs off the
			// caller's thread.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(millis);

						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);

						ArrayList<String> names = new ArrayList<String>();

						// Names follow list order, strongest device first.
						for (BluetoothDevice d : mLeDevices) {
							names.add(d.getName());
						}


						mOctCallback.onOctScan(names);
					} catch (Exception ex) {
					}
				}
			}.start();

		}
	}

	public void octClearAllDevice() {
		Log.d("Unity","octClearAllDevice: "+mLeDevices.size());
		mLeDevices.clear();
	}


	/**
	 * Connect to GATT Server
	 *
	 * @param  _deviceName name of the scanned device to connect to
	 */
	public void octConnect(final String _deviceName) {

		Log.d("Unity","octConnect: "+_deviceName);

		/**
		 * If a GATT connection to the same device already exists, reconnect with it.
		 **/
		if (mDeviceName != null && _deviceName.equals(mDeviceName)
				&& mBluetoothGatt != null) {
			Log.d("Unity",
					"Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
			}
			return;
		}

		// We want to directly connect to the device

		for (BluetoothDevice device : mLeDevices) {
			// The first name match wins, which is the strongest device if it is first in the list.
			if (_deviceName.equals(device.getName())) {
				// The GATT of an earlier device is released first; autoConnect false asks for a direct connection.
				if (mBluetoothGatt != null) {
					mBluetoothGatt.close();
				}
				mBluetoothGatt = device.connectGatt(mActivity, false, mGattCallback);
				Log.d("Unity","Trying to create a new connection.");

				mDeviceName = _deviceName;
				mConnectionState = STATE_CONNECTING;
				return;
			}
		}

		Log.d("Unity","Device not found.  Unable to connect");

	}

	/**
	 * Disconnect the Bluetooth
	 **/
	public void octDisconnect() {

		Log.d("Unity","octDisconnect");

		// Needs an earlier octConnect that found a device; mBluetoothGatt is unset before that.
		mBluetoothGatt.disconnect();
	}

	public void octReadRSSI(){
		Log.d("Unity","octReadRSSI");

		mBluetoothGatt.readRemoteRssi();
	}


	public void octSendPWM(int pwm1, int pwm1Value, int pwm2, int pwm2Value, int pwm3,
						   int pwm3Value, int runningTime) {

		Log.d("Unity","state= "+mConnectionState);
		// Calls made before discovery finishes are dropped with no error.
		if (mConnectionState == STATE_DISCOVERED) {

			Log.d("Unity","octSendPWM:"+pwm1+","+pwm1Value+","+pwm2+","+pwm2Value+","+pwm3+","+pwm3Value+","+runningTime);

			// Bytes 0 to 2 are a fixed header. Bytes 3 to 8 hold three channel and value pairs,
			// and byte 9 holds the running time.
			byte[] value = {(byte) 250, (byte) 193, 4, 0, 0, 0, 0, 0, 0, 0};

			// Each int keeps only its low 8 bits, so 300 becomes 44.
			value[3] = (byte) (pwm1);
			value[4] = (byte) (pwm1Value);
			value[5] = (byte) (pwm2);
			value[6] = (byte) (pwm2Value);
			value[7] = (byte) (pwm3);
			value[8] = (byte) (pwm3Value);

			value[9] = (byte) (runningTime);

			mBluetoothCharacteristic.setValue(value);
			mBluetoothGatt.writeCharacteristic(mBluetoothCharacteristic);

		}
	}


}
