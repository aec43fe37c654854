/*
 * Fills the paired list from the adapter's bonded devices when it is created. It registers a
 * receiver for found devices and for the end of discovery. The scan button starts discovery, and
 * the receiver adds each device that is not bonded to the second list, adding a placeholder row
 * when the scan ends with none. Either list answers a tap by cancelling discovery and taking the
 * address from the end of the row text; a row whose tail is not a valid address is ignored.
 */
package com.valvotec;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and, after a scan, the discovered ones. A tap returns RESULT_OK with the
 * device's address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity
{
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	// An address is the last 17 characters of a row: "name\nAA:BB:CC:DD:EE:FF".
	private static final int ADDRESS_LENGTH = 17;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		// Backing out returns no device.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				doDiscovery();
				// The button hides after one tap; a later scan can only come from reopening the
				// activity.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered here and unregistered in onDestroy, so the two calls stay paired for the
		// activity's lifetime.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
		{
			pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		if (pairedDevicesArrayAdapter.getCount() == 0)
		{
			// This placeholder row holds no valid address, so the tap handler rejects it.
			pairedDevicesArrayAdapter.add(getText(R.string.none_paired).toString());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mBtAdapter != null)
		{
			// Discovery is adapter-wide and would keep running after the activity is gone.
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery()
	{
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan already running is restarted rather than left alone.
		if (mBtAdapter.isDiscovering())
		{
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> av, View v, int position, long id)
		{
			mBtAdapter.cancelDiscovery();

			String info = ((TextView) v).getText().toString();
			// Math.max keeps short rows from throwing; for "Sensor\n00:11:22:33:44:55" (24
			// characters) this takes substring(7), the 17-character address.
			String address = info.substring(Math.max(0, info.length() - ADDRESS_LENGTH));
			if (!BluetoothAdapter.checkBluetoothAddress(address))
			{
				return; // the "none" row
			}
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are already listed.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
				{
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				setTitle(R.string.select_device);
				// The placeholder is added only when the scan found no new device.
				if (mNewDevicesArrayAdapter.getCount() == 0)
				{
					mNewDevicesArrayAdapter.add(getText(R.string.none_found).toString());
				}
			}
		}
	};
}
