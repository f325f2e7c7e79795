/*
 * Pass-through crypter: it is always ready, adds no padding, and hands back the very array it
 * receives, whether encrypting or decrypting.
 */
package com.dralelix.sdk.core;

import java.util.Vector;

class NullCrypter implements Crypter {

	private Vector<Byte> encryptedBuffer;
	private Vector<Byte> clearBuffer;

	@Override
	public boolean isReady()
	{
		return true;
	}

	@Override
	public byte[] encrypt(byte[] buffer)
	{
		return buffer;
	}

	@Override
	public byte[] decrypt(byte[] buffer)
	{
		return buffer;
	}

	@Override
	public int paddingSize()
	{
		return 0;
	}
}
