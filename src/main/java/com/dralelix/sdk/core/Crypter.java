/*
 * Defines an encrypt and decrypt pair, a readiness check and a padding size.
 */
package com.dralelix.sdk.core;

interface Crypter {
	
	boolean isReady();
	byte[] encrypt(byte[] data);
	byte[] decrypt(byte[] data);
	public int paddingSize();
	
	
}
