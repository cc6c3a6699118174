/*
 * Checks that the "custom" algorithm stays unsupported when its enabled plug-in class cannot be
 * loaded, and that a default algorithm outside the supported list falls back to "aes".
 */
package com.ibm.lwi.security.crypto;

import static org.junit.Assert.assertEquals;

import com.ibm.lwi.security.crypto.exceptions.UnsupportedCryptoAlgorithmException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own, with a custom class that can't be loaded and an unsupported default algorithm.
 */
public class UnloadableCustomAlgorithmTest {

	@BeforeClass
	public static void setProperties() {
		// aes_stored is accepted for deciphering but is not in the supported list, so it is not
		// taken as the default.
		System.setProperty("com.ibm.lwi.security.crypto.DefaultAlgorithm", "aes_stored");
		System.setProperty("com.ibm.lwi.security.crypto.customPasswordEncryptionEnabled", "true");
		System.setProperty("com.ibm.lwi.security.crypto.customPasswordEncryptionClass", "com.ibm.lwi.security.crypto.NoSuchClass");
	}

	/**
	 * Enabling the plug-in is not enough, because the named class must also load.
	 */
	@Test(expected = UnsupportedCryptoAlgorithmException.class)
	public void customIsUnsupported() throws Exception {
		PasswordCipherUtil.encipher(new EncryptedInfo("abc".getBytes()), "custom");
	}

	@Test
	public void unsupportedDefaultAlgorithmIsIgnored() {
		assertEquals("aes", PasswordCipherUtil.getDefaultCryptoAlgorithm());
	}

}
