/*
 * Keeps a single RFCOMM link alive through three worker threads: one waits for an incoming
 * connection, one dials out to a chosen device, and one reads the open socket. Every switch
 * between them runs in a synchronized method of the service. That method cancels the old workers,
 * stores the new one in its field and posts the new state to the handler. A worker that fails or
 * loses its link calls connectionEnded, which checks it against the current fields so that a
 * thread already cancelled is ignored; any other worker is reported and listening restarts. The
 * byte counter is static, so it spans connections and instances.
 */
package com.valvotec;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Listens for, makes and keeps one RFCOMM (serial port) connection, and hands every buffer it reads
 * to a FileDumper. States go to the handler as MESSAGE_STATE_CHANGE arg1: 0 idle, 1 listening, 2
 * connecting, 3 connected.
 */
public class BluetoothChatService
{
	private static final String TAG = "BluetoothChatService";
	private static final boolean D = true;

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String SERVICE_NAME = "EksoLogger";
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Guarded by the class lock through the static synchronized accessors and reset only by
	 * clearTotalReceived.
	 */
	private static long mTotalReceived = 0;

	private final BluetoothAdapter mAdapter;
	private Context mContext;
	private Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = 0;
	private String mDeviceName;

	public BluetoothChatService(Context context, Handler handler)
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		AttachContext(context, handler);
	}

	/**
	 * A new activity takes the messages from now on.
	 */
	public synchronized void AttachContext(Context context, Handler handler)
	{
		mContext = context;
		mHandler = handler;
	}

	private synchronized void setState(int state)
	{
		if (DebugTools.Debug(D))
			Log.d(TAG, "setState " + mState + " -> " + state);
		mState = state;
		// A message is posted on every call, even when the state is unchanged, which lets
		// possiblyNotifyThatWeAreConnected repeat state 3 to a newly attached handler.
		mHandler.obtainMessage(EksoLogger.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState()
	{
		return mState;
	}

	public static synchronized long getTotalReceived()
	{
		return mTotalReceived;
	}

	public static synchronized void clearTotalReceived()
	{
		mTotalReceived = 0;
	}

	private static synchronized void addReceived(int bytes)
	{
		mTotalReceived += bytes;
	}

	/**
	 * Drops any connection and listens for an incoming one.
	 */
	public synchronized void start()
	{
		// A running accept thread is kept, so calling start while already listening does not open
		// a second server socket.
		cancelConnectThreads();
		setState(1);
		if (mAcceptThread == null)
		{
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
	}

	public synchronized void connect(BluetoothDevice device, boolean secure, boolean silent)
	{
		// An accept thread is left running here; only connected cancels it, so listening goes on
		// while the outgoing attempt runs.
		cancelConnectThreads();
		mConnectThread = new ConnectThread(device, secure, silent);
		mConnectThread.start();
		// connectionEnded is synchronized on the same object, so a connect thread that fails at
		// once cannot post state 1 before this state 2 is posted.
		setState(2);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, boolean silent)
	{
		cancelConnectThreads();
		if (mAcceptThread != null)
		{
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		// Stored before sendDeviceName reads it; the handler gets the device name before state 3.
		mDeviceName = device.getName();
		mConnectedThread = new ConnectedThread(socket, silent);
		mConnectedThread.start();
		sendDeviceName(silent);
		setState(3);
	}

	public synchronized void stop()
	{
		cancelConnectThreads();
		if (mAcceptThread != null)
		{
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(0);
	}

	/**
	 * When connected, tells the (new) handler the state and the device, with a toast only if asked.
	 */
	public synchronized void possiblyNotifyThatWeAreConnected(boolean toast)
	{
		if (mState == 3)
		{
			// The flag is inverted: toast true sends no NO_TOAST entry, so the handler may show
			// one.
			sendDeviceName(!toast);
			setState(3);
		}
	}

	private void sendDeviceName(boolean silent)
	{
		Message msg = mHandler.obtainMessage(EksoLogger.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(EksoLogger.DEVICE_NAME, mDeviceName);
		if (silent)
		{
			bundle.putBoolean(EksoLogger.NO_TOAST, true);
		}
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Not synchronized itself; every caller is a synchronized method holding the service lock.
	 */
	private void cancelConnectThreads()
	{
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * A failed or lost connection goes back to listening, with a toast unless silent.
	 */
	private synchronized void connectionEnded(Thread thread, String toast, boolean silent)
	{
		// For example, stop() clears mConnectedThread before the cancelled reader's read throws,
		// so that reader matches neither field and returns here without a toast or restart.
		if ((thread != mConnectThread) && (thread != mConnectedThread))
		{
			return; // stopped on purpose
		}
		mConnectThread = null;
		mConnectedThread = null;
		if (!silent)
		{
			EksoLogger.simpleToast(toast, false);
		}
		// The fields were cleared first, so start's cancelConnectThreads finds nothing left to
		// cancel.
		start();
	}

	private class AcceptThread extends Thread
	{
		private BluetoothServerSocket mServerSocket;

		public void run()
		{
			try
			{
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERIAL_PORT_UUID);
				BluetoothSocket socket = mServerSocket.accept();
				mServerSocket.close(); // the listening ends here; start() listens anew after a loss
				// The accepted socket is handed on only if this thread is still the current accept
				// thread.
				synchronized (BluetoothChatService.this)
				{
					if (mAcceptThread == this)
					{
						mAcceptThread = null;
						connected(socket, socket.getRemoteDevice(), false);
					}
				}
			}
			catch (IOException e)
			{
				// cancel() closing the server socket ends a blocked accept here.
				Log.i(TAG, "accept ended: " + e.toString());
			}
		}

		void cancel()
		{
			try
			{
				if (mServerSocket != null)
					mServerSocket.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, e.toString());
			}
			interrupt();
		}
	}

	private class ConnectThread extends Thread
	{
		private final BluetoothDevice mDevice;
		private final boolean mSecure;
		private final boolean mSilent;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure, boolean silent)
		{
			mDevice = device;
			mSecure = secure;
			mSilent = silent;
		}

		public void run()
		{
			try
			{
				// A running scan slows a connection down, so discovery is stopped first.
				mAdapter.cancelDiscovery();
				mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
						: mDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				mSocket.connect();
			}
			catch (IOException e)
			{
				// Closes the socket created before connect() failed, then reports the failure.
				cancel();
				connectionEnded(this, "Unable to connect device", mSilent);
				return;
			}
			synchronized (BluetoothChatService.this)
			{
				// A connect thread replaced or cancelled meanwhile does not install its socket.
				if (mConnectThread == this)
				{
					mConnectThread = null;
					connected(mSocket, mDevice, mSilent);
				}
			}
		}

		void cancel()
		{
			try
			{
				if (mSocket != null)
					mSocket.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Reads the device's bytes into a FileDumper for as long as the connection lasts.
	 */
	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mSocket;
		private final FileDumper mDumper;
		private final boolean mSilent;

		ConnectedThread(BluetoothSocket socket, boolean silent)
		{
			mSocket = socket;
			mSilent = silent;
			// Runs inside connected(), so the dumper uses the context attached at that moment.
			mDumper = FileDumper.CreateAndStart(mContext);
		}

		public void run()
		{
			byte[] buffer = new byte[BUFFER_SIZE];
			try
			{
				InputStream in = mSocket.getInputStream();
				for (;;)
				{
					// This blocks; cancel() closing the input stream ends it with an IOException.
					int bytes = in.read(buffer);
					if (bytes < 0)
						throw new IOException("end of stream");
					addReceived(bytes);
					// The dumper may keep the array it is given; on null a fresh one is allocated
					// so the next read cannot overwrite data the dumper still holds.
					buffer = mDumper.Add(buffer, bytes);
					if (buffer == null)
						buffer = new byte[BUFFER_SIZE];
				}
			}
			catch (IOException e)
			{
				Log.i(TAG, "connection ended: " + e.toString());
				// Runs on every exit, whether the link was lost or cancelled.
				mDumper.StopIt();
				connectionEnded(this, "Device connection was lost", mSilent);
			}
		}

		void cancel()
		{
			try
			{
				mSocket.getInputStream().close(); // ends the blocked read
				mSocket.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, e.toString());
			}
		}
	}
}
