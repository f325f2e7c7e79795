/*
 * Drives a classic Bluetooth link to a unit over an RFCOMM socket and runs a challenge–response
 * login before any data is passed on. connect starts a ConnectThread that opens the socket. On
 * success, that thread hands the socket to a ConnectedThread, whose read loop feeds every chunk to
 * receivedData. receivedData first collects a 128-byte challenge, answers it through
 * AuthenticationV1 and installs a crypter, then collects a 16-byte acknowledgement. Only after
 * that is the unit reported as connected, and later chunks go to listener.onDataReceived. The
 * caller's thread and both worker threads share the thread fields, the two login flags and both
 * buffers, and connect and disconnect reset them.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * Works with one unit at a time: connectingUnit holds the unit during socket setup and login, and
 * connectedUnit holds it once the ack is accepted.
 */
class Bluetooth21HardwareModule extends HardwareModule {

	private static final String TAG = "Bluetooth21HardwareModule";
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private DQUnit connectedUnit;
	private DQUnit connectingUnit;
	/**
	 * Set only when the acknowledgement passes AuthenticationV1.isAuthAck; while it is false,
	 * received bytes are consumed by the login and never reach the listener.
	 */
	private boolean isAuthenticated = false;
	/**
	 * True once the challenge answer has been written; it switches receivedData from filling
	 * authBuffer to filling authAckBuffer.
	 */
	private boolean responseSent = false;
	private DQConnectivityType connectivityType;

	/**
	 * Collects challenge bytes across reads, since one read may return fewer than the 128 bytes
	 * needed.
	 */
	Vector<Byte> authBuffer = new Vector<Byte>(128);

	/**
	 * Collects acknowledgement bytes across reads until at least 16 are present.
	 */
	Vector<Byte> authAckBuffer = new Vector<Byte>(16);

	public Bluetooth21HardwareModule() {
		connectivityType = DQConnectivityType.Bluetooth_2_1;
	}

	/**
	 * Returns true as soon as the socket attempt has started, not when the link is up; the outcome
	 * arrives later through listener.onConnection, onHardwareError or onDisconnection. Returns
	 * false for a null unit, an already connected one, or one with no classic identifier holding a
	 * BluetoothDevice; the first matching identifier is used.
	 */
	@Override
	public synchronized boolean connect(DQUnit connectingUnit) {
		DQLog.i(TAG, "connect");

		if (connectingUnit == null) {
			DQLog.e(TAG, "Connect  method called on a null DraleLix Unit!");
			return false;
		}

		if (connectingUnit.connected) {
			DQLog.i(TAG, "Called connect to a unit that is already connected (serial: {})", connectingUnit.serial);
			return false;
		}

		for (HardwareIdentifier hardwareIdentifier : connectingUnit.hardwareIdentifiers) {
			if (hardwareIdentifier instanceof BluetoothClassicIdentifier && hardwareIdentifier.getDeviceIdentifier() instanceof BluetoothDevice) {
				this.connectingUnit = connectingUnit;
				// Any earlier attempt or live link is closed first, so only one socket belongs to
				// this module at a time.
				if (connectThread != null) {
					connectThread.cancel();
					connectThread = null;
				}

				if (connectedThread != null) {
					connectedThread.cancel();
					connectedThread = null;
				}
				// Login state is reset so that bytes from a previous link are not counted toward
				// the new challenge.
				isAuthenticated = false;
				responseSent = false;
                connectThread = new ConnectThread((BluetoothDevice) hardwareIdentifier.getDeviceIdentifier());
                connectThread.start();
				authBuffer = new Vector<Byte>(128);
				authAckBuffer = new Vector<Byte>(16);
				return true;
			}
		}
		return false;
	}

	/**
	 * Closes whatever threads exist, always notifies the listener even if nothing was open, and
	 * returns true. The worker threads also call it on failure, and it holds the module lock while
	 * doing so.
	 */
	@Override
	public synchronized boolean disconnect(DQUnit unit) {
		DQLog.i(TAG, "disconnect");
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			// reading is cleared before the streams close, so the reader treats the resulting
			// IOException as a requested stop and neither reports an error nor calls disconnect
			// again.
			connectedThread.stopReading();
			connectedThread.cancel();
			connectedThread = null;
		}
		isAuthenticated = false;
		responseSent = false;
		connectedUnit = null;
		listener.onDisconnection(this, unit);
		return true;
	}

	@Override
	public boolean sendData(DQUnit unit, byte[] byteData) {
		// The local copy keeps the null check and the write on the same thread object even if
		// disconnect clears the field in between; returns false when no link is open.
		ConnectedThread thread = connectedThread;
		if (thread == null) return false;
		else return thread.write(byteData);
	}

	@Override
	public Integer getIdentifier() {
		return 2;
	}

	/**
	 * Runs on the ConnectThread once the socket is up and starts the reader that drives login and
	 * data delivery.
	 */
	private void connected(BluetoothSocket mmSocket, BluetoothDevice mmDevice) {
		DQLog.i(TAG, "connected");
		// Cancel the thread that completed the connection
		if (connectThread != null) {
			// When called from ConnectThread.run, the field is already null here, so this branch
			// does not close the socket that has just connected.
			connectThread.cancel();
			connectThread = null;
		}
		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		connectedThread = new ConnectedThread(mmSocket);
		connectedThread.start();
	}

	/**
	 * Opens the socket off the caller's thread because BluetoothSocket.connect blocks.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			mmDevice = device;
			try {
				// Requests a socket without Bluetooth-level authentication. If creation fails,
				// mmSocket stays null, and run then reports the error and disconnects.
				tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-" + "00805F9B34FB"));
				DQLog.i(TAG, "Bt 2.1 Socket created");
			} catch (Exception e) {
				DQLog.i(TAG, "Bt 2.1 Socket creation error");
				manageError(e.getMessage());
			}
			mmSocket = tmp;
		}

		public void run() {
			if (mmSocket == null) {
				manageError("ConnectThread socket not created");
				disconnect(connectingUnit);
				return;
			}
			try {
				// This is a blocking call and will only return on a successful connection or an exception
				mmSocket.connect();
				DQLog.i(TAG, "Bt 2.1 Socket connected");
			} catch (Exception e) {
				try {
					DQLog.i(TAG, "Bt 2.1 Socket connection error: {}", e.getLocalizedMessage());
					// The socket is closed before the error is reported; disconnect then notifies
					// the listener for the pending unit.
					mmSocket.close();
				} catch (Exception e1) {
					manageError(e1.getMessage());
				}
				manageError(e.getMessage());
				disconnect(connectingUnit);
				return;
			}
			// Reset the ConnectThread because we're done
			connectThread = null;
			//We are connected
			connected(mmSocket, mmDevice);
		}

		/**
		 * Closing the socket makes a blocked connect() in run throw, which ends the attempt.
		 */
		public void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
				else manageError("ConnectThread socket not created");
			} catch (IOException e) {
				manageError(e.getMessage());
			}
		}
	}

	/**
	 * Owns the live socket: its loop reads chunks and passes them to receivedData, while other
	 * threads reach write through sendData.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		/**
		 * Volatile because stopReading sets it from another thread and the loop must see the
		 * change.
		 */
		volatile boolean reading = true;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			// Get the BluetoothSocket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				manageError(e.getMessage());
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			if (mmInStream == null || mmOutStream == null) {
				manageError("Unable to open Streams");
				disconnect(connectingUnit);
				return;
			}

			// The 1024-byte buffer is reused for every read, so each chunk is copied into an array
			// of exactly the bytes read before it is handed on; a 20-byte read, for example,
			// yields a 20-byte array.
			byte[] buffer = new byte[1024];
			int bytes;
			// Keep listening to the InputStream while connected
			while (reading) {
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					// A result of -1 means the peer closed the stream, and it takes the same
					// failure path as a read error.
					if (bytes < 0) throw new IOException("End of stream");
					byte[] readBuffer = new byte[bytes];
					System.arraycopy(buffer, 0, readBuffer, 0, bytes);
					// Send the obtained bytes to the received data managing method
					receivedData(readBuffer);

				} catch (IOException e) {
					// A stop requested through stopReading ends the thread without reporting
					// anything.
					if (!reading) return;
					DQLog.e(TAG, "Error while reading data from unit: {}", e.getLocalizedMessage());
					manageError(e.getMessage());
					// The check runs under the module lock so that a reader from a replaced link
					// cannot disconnect the newer one. The unit passed is the connected one after
					// login, otherwise the pending one.
					synchronized (Bluetooth21HardwareModule.this) {
						if (connectedThread == this) disconnect(isAuthenticated ? connectedUnit : connectingUnit);
					}
					return;
				}
			}
		}

		/**
		 * Write to the connected OutStream.
		 *
		 * @param buffer The bytes to write
		 * @return true if the bytes were written
		 */
		public boolean write(byte[] buffer) {
			// Any exception, including one from a stream that failed to open, is reported and
			// gives false.
			try {
				mmOutStream.write(buffer);
				return true;
			} catch (Exception e) {
				manageError(e.getMessage());
			}
			return false;
		}

		public void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
				else manageError("ConnectedThread socket not created");
			} catch (IOException e) {
				manageError(e.getMessage());
			}
		}

		public void stopReading() {
			reading = false;
			try {
				if (mmInStream != null) mmInStream.close();
				if (mmOutStream != null) mmOutStream.close();
			} catch (IOException e) {
				manageError(e.getMessage());
			}
		}
	}

	/**
	 * Runs on the reader thread for every chunk. Phase one appends to authBuffer until it holds at
	 * least 128 bytes. Phase two appends to authAckBuffer until it holds at least 16. After login,
	 * chunks are forwarded unchanged.
	 */
	private void receivedData(byte[] dataBuffer) {
		DQLog.d(TAG, "receivedData " + StringUtils.bytesToHex(dataBuffer));

		// Authentication - start
		if (!isAuthenticated) {

			if (!responseSent) {//waiting for 128 bytes

				for (byte b : dataBuffer)
					authBuffer.add(b);

				// All collected bytes are passed on, not just 128: a 100-byte read followed by a
				// 40-byte read gives a 140-byte array.
				if (authBuffer.size() >= 128) {

					Object[] byteArray = authBuffer.toArray();
					byte[] bytesToRead = new byte[authBuffer.size()];
					for (int i = 0; i < authBuffer.size(); i++) {
						bytesToRead[i] = (Byte) byteArray[i];
					}
					// Element 0 is the answer to send, and elements 1 and 2 build the crypter that
					// checks the ack. If no answer comes back, authBuffer is kept, and the
					// computation is retried with the larger buffer on the next chunk.
					Vector<byte[]> response = AuthenticationV1.computePassword(bytesToRead);
					// if we've computed the response
					byte[] toSend = null;
					if (response != null) {
						toSend = response.elementAt(0);
					}
					if (toSend != null) {
						authBuffer = new Vector<Byte>(128);
						connectedThread.write(toSend);
						// Set after the write whatever its result, so later bytes are treated as
						// the ack.
						responseSent = true;
						// set connection crypter
						connectingUnit.crypter = new DraleLixBLECrypter(response.elementAt(1), response.elementAt(2));
					}
				}
			} else { //waiting for authack
				for (byte b : dataBuffer)
					authAckBuffer.add(b);

				// On a mismatch, the collected bytes are dropped and the next 16 are checked
				// afresh.
				if (authAckBuffer.size() >= 16) {
					if (dataBuffer != null && connectingUnit != null && connectingUnit.crypter != null) {
						if (AuthenticationV1.isAuthAck(ByteUtils.getPrimitiveArray(authAckBuffer), connectingUnit.crypter)) {
							DQLog.d(TAG, "Auth ack received, Connected!");
							isAuthenticated = true;
							connectedUnit = connectingUnit;
							connectingUnit = null;
							// onConnection is raised only here, after login, and not when the
							// socket connects.
							listener.onConnection(this, connectedUnit);
						} else {
							DQLog.w(TAG, "Expecting auth ack, received \"{}\" instead", StringUtils.bytesToHex(dataBuffer));
						}
					}
					authAckBuffer = new Vector<Byte>(16);
				}
			}

		} else {
			// Normal communication - start
			listener.onDataReceived(this, connectedUnit, dataBuffer);
		}
	}


	/**
	 * Every failure reaches the listener as the same fixed DQError, and the message passed in is
	 * not forwarded. The unit blamed is the connected one after login, otherwise the pending one,
	 * which may be null.
	 */
	private void manageError(String errorMessage) {
		DQLog.i(TAG, "manageError");
		DQUnit unit = isAuthenticated ? connectedUnit : connectingUnit;
		listener.onHardwareError(this, unit, new DQError("Driver Manage Error"));
	}

	/**
	 * False when no app context is set or the device lacks classic Bluetooth.
	 */
	@Override
	public boolean isAvailable() {
		Context appCtx = null;
		try {
			appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
		} catch (DQNullContextException e) {
			e.printStackTrace();
			return false;
		}
		if (!appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			return false;
		}

		return true;
	}

	@Override
	public DQConnectivityType getDQConnectivityType() {
		return connectivityType;
	}
}
