/*
 * Encrypts and decrypts byte blocks with AES in CBC mode without padding, using a 32-byte key and
 * a 16-byte IV given at construction. Both operations reinitialise the shared Cipher with the same
 * key and IV on every call, so each call is independent of the previous one. They are synchronized
 * because that Cipher is shared. encrypt zero-fills input up to a multiple of 16 bytes, while
 * decrypt expects input already of that size.
 */
package com.dralelix.sdk.core;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DraleLixBLECrypter implements Crypter {
	private boolean ready = false;
	private byte[] mKey;
	private byte[] mIv;

	private static final int BLOCK_SIZE = 16;
	IvParameterSpec localIvParameterSpec = null;
	SecretKeySpec localSecretKeySpec = null;
	Cipher localCipher = null;

	public DraleLixBLECrypter(final byte[] key, final byte[] iv) {

		// Any other key or IV size leaves ready false and the cipher null, so later encrypt or
		// decrypt calls fail inside their try and return null.
		if (key != null && iv != null && key.length == 32 && iv.length == 16) {
			mKey = ByteBuffer.wrap(key).array();
			mIv = ByteBuffer.wrap(iv).array();

			ready = true;

			localIvParameterSpec = new IvParameterSpec(mIv);
			localSecretKeySpec = new SecretKeySpec(mKey, "AES");
			try {
				localCipher = Cipher.getInstance("AES/CBC/NoPadding");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	synchronized public byte[] encrypt(byte[] input) {
		try {
			localCipher.init(Cipher.ENCRYPT_MODE, localSecretKeySpec,localIvParameterSpec);
			return localCipher.doFinal(fillArray(input, (byte) 0,BLOCK_SIZE));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	synchronized public byte[] decrypt(byte[] input) {
		try {
			localCipher.init(Cipher.DECRYPT_MODE, localSecretKeySpec, localIvParameterSpec);
			return localCipher.doFinal(input);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    @Override
    public boolean isReady() {
        return ready;
    }


    /**
     * Rounds the length up to a multiple of sizeBytes with zero bytes, e.g. 20 bytes become 32
     * with the last 12 zero; an exact multiple, including length 0, is returned as a same-size
     * copy.
     */
    private static byte[] fillArray(byte[] input, byte fill, int sizeBytes) {
		int fillLength = sizeBytes;

		if (input.length % fillLength != 0) {
			final int divisionFactor = input.length / fillLength;

			byte[] tempArray = new byte[(divisionFactor) * fillLength + fillLength];

			for (int i = 0; i < tempArray.length; i++) {
				if (i < input.length)
					tempArray[i] = input[i];
				else
					tempArray[i] = 0;
			}

			return tempArray;
		} else {
			byte[] tempArray = new byte[input.length];

			System.arraycopy(input, 0, tempArray, 0, input.length);

			return tempArray;
		}
	}

	// returns the size of the padding in bytes
	@Override
	public int paddingSize() {
		return BLOCK_SIZE;
	}
}
