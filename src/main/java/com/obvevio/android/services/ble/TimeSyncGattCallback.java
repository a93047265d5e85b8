/*
 * Runs a two-step encrypted challenge over a BLE GATT characteristic to read a device's clock and
 * store its offset from the phone clock. Connecting starts service discovery, and finding the
 * characteristic starts the inner Handshake. Handshake writes an encrypted random nonce, then
 * reads the reply back. A reply that decrypts and echoes the nonce yields a date and time, which
 * becomes the key's offset. Each GATT callback re-enters Handshake.process, and any failure
 * reports the current step and an error code to the listener and closes the connection.
 */
package com.obvevio.android.services.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.services.progress.ProgressListener;
import com.crypto.aes.util.CryptoUtil;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;

public class TimeSyncGattCallback extends BluetoothGattCallback {
	private static final String TAG = "TimeSyncGattCallback";

	public static final UUID SERVICE_UUID = new UUID(-3664741782726884032L, -7408263162356760576L);
	public static final UUID CHARACTERISTIC_UUID = new UUID(-3664741782726884032L, -7408263162356760566L);
	public static final UUID ALT_CHARACTERISTIC_UUID = new UUID(-3664741782726884032L, -7408263162356760565L);
	public static final UUID DESCRIPTOR_UUID = new UUID(-3664741782726884032L, -7408263162356760564L);

	/**
	 * Set during service discovery and then shared by the write and the read steps.
	 */
	private BluetoothGattCharacteristic timeCharacteristic;
	private Handshake handshake;
	private ProgressListener listener;

	public TimeSyncGattCallback(KeyStore keyStore, Key keyMaterial, ProgressListener listener) {
		handshake = new Handshake(keyStore, keyMaterial);
		this.listener = listener;
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			handshake.process(gatt, characteristic.getValue());
		} else {
			// Error codes used: 3 = service or characteristic missing, 4 = write failed, 5 = read
			// failed, 6 = disconnected, 7 = nonce mismatch.
			listener.onError(handshake.getStep(), 5);
			gatt.close();
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			handshake.process(gatt, characteristic.getValue());
		} else {
			listener.onError(handshake.getStep(), 4);
			gatt.close();
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Any newState other than connected is reported as a disconnect and closes the connection.
		if (newState == BluetoothGatt.STATE_CONNECTED)
			gatt.discoverServices();
		else {
			listener.onError(handshake.getStep(), 6);
			gatt.close();
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// A missing service leaves the field unset, so the single null check covers both a missing
		// service and a missing characteristic; -1 marks that no handshake step has started.
		final BluetoothGattService service = gatt.getService(SERVICE_UUID);
		if (service != null)
			timeCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
		if (timeCharacteristic == null) {
			listener.onError(-1, 3);
			gatt.close();
			return;
		}

		handshake.process(gatt, null);
	}

	private class Handshake {

		/**
		 * Each of the two steps runs twice: the first call sends its request and sets its flag,
		 * and the next GATT callback re-enters with the flag set to handle the result.
		 */
		private int step;
		private boolean readSent;
		private boolean writeSent;
		private KeyStore keyStore;
		private Key keyMaterial;
		private byte[] nonce;

		Handshake(KeyStore keyStore, Key keyMaterial) {
			this.keyStore = keyStore;
			this.keyMaterial = keyMaterial;

			// 8 random bytes placed at offset 6 of a 16-byte block
			SecureRandom secureRandom = new SecureRandom();
			nonce = new byte[8];
			secureRandom.nextBytes(nonce);
			// Bytes 0 to 5 and 14 to 15 stay zero.
			byte[] bytesNonce = new byte[16];
			System.arraycopy(nonce, 0, bytesNonce, 6, 8);
			nonce = bytesNonce;

			step = 0;
			readSent = false;
			writeSent = false;
		}

		/**
		 * Only bytes 6 to 13, the random part, are compared, because the reply fills bytes 0 to 5
		 * with the device time.
		 */
		private boolean sameNonce(byte[] a, byte[] b) {
			byte[] as = Arrays.copyOfRange(a, 6, 14);
			byte[] bs = Arrays.copyOfRange(b, 6, 14);
			return Arrays.equals(as, bs);
		}

		void advance() {
			step++;
		}

		void process(BluetoothGatt gatt, byte[] data) {
			byte[] nonceCipher;
			byte[] returnedNonce;
			switch (step) {
				case 0:	// Write nonce request
					if (!writeSent) {
						writeSent = true;
						nonceCipher = CryptoUtil.crypt(keyMaterial.getAesKey(), Cipher.ENCRYPT_MODE, nonce);
						timeCharacteristic.setValue(nonceCipher);
						gatt.writeCharacteristic(timeCharacteristic);
					} else {
						// The write has completed, so this moves to step 1 and re-enters at once
						// to send the read.
						advance();
						process(gatt, null);
					}
					return;
				case 1:	// Read and check nonce reply
					if (!readSent) {
						readSent = true;
						gatt.readCharacteristic(timeCharacteristic);
					} else {
						returnedNonce = CryptoUtil.crypt(keyMaterial.getAesKey(), Cipher.DECRYPT_MODE, data);
						if (returnedNonce == null || !sameNonce(nonce, returnedNonce))
							listener.onError(step, 7);
						else {
							// Example: reply bytes 15, 3, 24, 10, 30, 0 give 15 March 2024 at
							// 10:30:00 in the phone's default time zone. Calendar months start at
							// 0, so month index 2 is set.
							int dayOfMonth = returnedNonce[0];
							int month = returnedNonce[1] - 1;	// 0 indexed
							int year = 2000 + returnedNonce[2];
							int hour = returnedNonce[3];
							int minute = returnedNonce[4];
							int second = returnedNonce[5];
							Calendar calendar = Calendar.getInstance();
							calendar.set(year, month, dayOfMonth, hour, minute, second);
							long keyTime = calendar.getTimeInMillis();
							long phoneTime = System.currentTimeMillis();
							// The offset is positive when the phone clock is ahead of the device
							// clock.
							long timeDifference = phoneTime - keyTime;
							keyMaterial.setDateTimeOffset(timeDifference);
							listener.onVerified();
						}
						// The connection closes after both a match and a mismatch, so each
						// callback instance performs a single sync.
						gatt.close();
					}
					return;
			}
		}

		int getStep() {
			return step;
		}
	}
}
