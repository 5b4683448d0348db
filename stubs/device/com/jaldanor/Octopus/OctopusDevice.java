package com.jaldanor.Octopus;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for one Octopus BLE device, on Robolectric's Bluetooth shadows: the real device is
 * hardware and is not rebuilt. While a scan runs it advertises the Octopus service; on connect it
 * offers that service (only Generic Access once made withoutService), with the writable Octopus
 * characteristic when it holds one, and its RSSI.
 * What the plug-in wrote is read from the GATT's shadow (getLatestWrittenBytes).
 */
public class OctopusDevice {

	private static final UUID SERVICE = UUID.fromString("00001a20-0000-1000-8000-00805f9b34fb");
	private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("00002a91-0000-1000-8000-00805f9b34fb");
	// Advertising data: the complete list of 16-bit service UUIDs, holding 0x1A20.
	private static final byte[] RECORD = {3, 0x03, 0x20, 0x1A};
	private static int sCount;

	private final BluetoothDevice mDevice;
	private final int mRssi;
	private boolean mHasService = true;

	public OctopusDevice(String name, final int rssi, final boolean hasCharacteristic) {
		mDevice = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", ++sCount));
		mRssi = rssi;
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service =
					new BluetoothGattService(mHasService ? SERVICE : GENERIC_ACCESS,
							BluetoothGattService.SERVICE_TYPE_PRIMARY);
			if (hasCharacteristic) {
				service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
						BluetoothGattCharacteristic.PROPERTY_WRITE,
						BluetoothGattCharacteristic.PERMISSION_WRITE));
			}
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).setRssi(rssi);
			// The link comes up later, as on Android: connectGatt returns first.
			new Handler(Looper.getMainLooper()).post(gatt::connect);
		});
	}

	/** Makes the device offer only Generic Access on connect, and no Octopus service. */
	public OctopusDevice withoutService() {
		mHasService = false;
		return this;
	}

	/** Reports itself to each LE scan that is running. */
	public void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			cb.onLeScan(mDevice, mRssi, RECORD);
		}
	}

	/** The GATT connections that the plug-in opened to this device. */
	public ArrayList<BluetoothGatt> gatts() {
		return new ArrayList<>(shadowOf(mDevice).getBluetoothGatts());
	}
}
