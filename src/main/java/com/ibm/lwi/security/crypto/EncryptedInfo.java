/*
 * Holds a byte payload plus optional key bytes passed to and from the cipher routines; the
 * one-argument constructor leaves the key null.
 */
package com.ibm.lwi.security.crypto;

/**
 * This structure is used by password encryption/decryption public API
 *
 */
public class EncryptedInfo {

	private byte[] bytes;
	private byte[] key;

	public EncryptedInfo (byte[] bytes) {
		this(bytes, null);
	}

	public EncryptedInfo(byte[] bytes, byte[] key) {
		this.bytes = bytes;
		this.key = key;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public byte[] getKey() {
		return key;
	}

}
