/*
 * Checks that the "custom" algorithm sends both enciphering and deciphering through the plug-in
 * class named in a system property, and that a supported default algorithm set by property is
 * kept.
 */
package com.ibm.lwi.security.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own, with the custom plug-in enabled and a supported default algorithm.
 */
public class CustomAlgorithmTest {

	/**
	 * Runs once before any test, and these JVM-wide properties are why the class needs a JVM of
	 * its own.
	 */
	@BeforeClass
	public static void setProperties() {
		System.setProperty("com.ibm.lwi.security.crypto.DefaultAlgorithm", "xor");
		System.setProperty("com.ibm.lwi.security.crypto.customPasswordEncryptionEnabled", "true");
		System.setProperty("com.ibm.lwi.security.crypto.customPasswordEncryptionClass", "com.ibm.lwi.security.crypto.example.PasswordExample");
	}

	@Test
	public void customGoesThroughTheCallersClass() throws Exception {
		byte[] cipher = PasswordCipherUtil.encipher(new EncryptedInfo("abc".getBytes()), "custom").getBytes();
		// PasswordExample reverses the bytes, so "abc" enciphers to "cba".
		assertArrayEquals("cba".getBytes(), cipher);
		assertArrayEquals("abc".getBytes(), PasswordCipherUtil.decipher(new EncryptedInfo(cipher), "custom"));
	}

	@Test
	public void supportedDefaultAlgorithmIsTaken() {
		assertEquals("xor", PasswordCipherUtil.getDefaultCryptoAlgorithm());
	}

}
