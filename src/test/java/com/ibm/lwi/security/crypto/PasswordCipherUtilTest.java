/*
 * Exercises the cipher utility with no configuration properties set. It checks the byte-level
 * results of xor, aes and aes_sha2, round trips with and without keys, and the exceptions for
 * unsupported algorithms and unusable ciphers. It also checks the list, default, validity and
 * index of the algorithm names. A log handler is attached to Log.logger around each test so that
 * assertSevere can confirm a SEVERE line with a given message id was written.
 */
package com.ibm.lwi.security.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.lwi.security.crypto.exceptions.InvalidPasswordCipherException;
import com.ibm.lwi.security.crypto.exceptions.UnsupportedCryptoAlgorithmException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs with none of the system properties set.
 */
public class PasswordCipherUtilTest {

	private static final byte[] CLEAR = "s3cret".getBytes();
	private static final byte[] KEY = "mykey".getBytes();

	private final List<LogRecord> records = new ArrayList<LogRecord>();
	/**
	 * Keeps every record in memory; flush and close have nothing to release.
	 */
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			records.add(record);
		}
		public void flush() {
		}
		public void close() {
		}
	};

	/**
	 * The handler is attached per test and removed afterwards, so a handler from an earlier test
	 * instance never keeps collecting records.
	 */
	@Before
	public void listen() {
		Log.logger.addHandler(handler);
	}

	@After
	public void stopListening() {
		Log.logger.removeHandler(handler);
	}

	@Test
	public void xorMasksEachByteAndDeciphersBack() throws Exception {
		byte[] cipher = PasswordCipherUtil.encipher(new EncryptedInfo(CLEAR), "xor").getBytes();
		for (int i = 0; i < CLEAR.length; i++) {
			// XOR with 0x5f on ASCII bytes stays below 0x80, so the int on the left equals the
			// sign-extended byte, e.g. 's' 0x73 gives 0x2c.
			assertEquals(CLEAR[i] ^ 0x5f, cipher[i]);
		}
		assertArrayEquals(CLEAR, PasswordCipherUtil.decipher(new EncryptedInfo(cipher), "xor"));
	}

	@Test
	public void aesDeciphersWithClearKeyStoredKeyOrDefaultAlias() throws Exception {
		// The returned EncryptedInfo carries the cipher bytes together with a key that is itself
		// enciphered.
		EncryptedInfo cipher = PasswordCipherUtil.encipher(new EncryptedInfo(CLEAR, KEY), "aes");
		// the key comes back enciphered under the default alias
		assertArrayEquals(KEY, PasswordCipherUtil.decipher(new EncryptedInfo(cipher.getKey()), "aes"));
		// Deciphering with the clear key works under "aes", while "aes_stored" takes the
		// enciphered key returned by encipher.
		assertArrayEquals(CLEAR, PasswordCipherUtil.decipher(new EncryptedInfo(cipher.getBytes(), KEY), "aes"));
		assertArrayEquals(CLEAR, PasswordCipherUtil.decipher(new EncryptedInfo(cipher.getBytes(), cipher.getKey()), "aes_stored"));

		// With no key given, enciphering and deciphering both fall back to the default alias.
		byte[] noKey = PasswordCipherUtil.encipher(new EncryptedInfo(CLEAR), "aes").getBytes();
		assertArrayEquals(CLEAR, PasswordCipherUtil.decipher(new EncryptedInfo(noKey), "aes"));
	}

	@Test
	public void aesSha2TakesIvAndKeyFromTheSha256OfTheKey() throws Exception {
		byte[] cipher = PasswordCipherUtil.encipher(new EncryptedInfo(CLEAR, KEY), "aes_sha2").getBytes();
		// The 32-byte SHA-256 digest is split, with bytes 0–15 as the IV and bytes 16–31 as the
		// AES key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 16, 16, "AES"), new IvParameterSpec(digest, 0, 16));
		assertArrayEquals(aes.doFinal(CLEAR), cipher);
		assertArrayEquals(CLEAR, PasswordCipherUtil.decipher(new EncryptedInfo(cipher, KEY), "aes_sha2"));
	}

	@Test
	public void unknownOrDisabledAlgorithmIsUnsupported() throws Exception {
		// "custom" is unsupported here because no plug-in is enabled, and a null name is rejected
		// just like an unknown one.
		for (String algorithm : new String[] { "des", null, "custom" }) {
			try {
				PasswordCipherUtil.decipher(new EncryptedInfo(CLEAR), algorithm);
				fail(algorithm);
			} catch (UnsupportedCryptoAlgorithmException expected) {
			}
		}
		try {
			PasswordCipherUtil.encipher(new EncryptedInfo(CLEAR), "des");
			fail();
		} catch (UnsupportedCryptoAlgorithmException expected) {
		}
		// At least one of the failures above must have logged ALR1250E at SEVERE.
		assertSevere("ALR1250E");
	}

	@Test
	public void cipherThatYieldsNothingIsInvalid() throws Exception {
		byte[] cipher = PasswordCipherUtil.encipher(new EncryptedInfo(CLEAR, KEY), "aes").getBytes();
		try {
			// The cipher was made with KEY, so deciphering it under a different key must be
			// reported as invalid.
			PasswordCipherUtil.decipher(new EncryptedInfo(cipher, "otherkey".getBytes()), "aes");
			fail();
		} catch (InvalidPasswordCipherException expected) {
		}
		assertSevere("ALR1251E");
		try {
			// Null cipher bytes are invalid on deciphering, and on enciphering for both xor and
			// aes.
			PasswordCipherUtil.decipher(new EncryptedInfo(null), "xor");
			fail();
		} catch (InvalidPasswordCipherException expected) {
		}
		for (String algorithm : new String[] { "xor", "aes" }) {
			try {
				PasswordCipherUtil.encipher(new EncryptedInfo(null), algorithm);
				fail(algorithm);
			} catch (InvalidPasswordCipherException expected) {
			}
		}
	}

	@Test
	public void algorithmSettings() {
		// The order here fixes the indexes checked below, and aes_stored is not in the list.
		assertArrayEquals(new String[] { "xor", "aes_sha2", "aes", "custom" }, PasswordCipherUtil.getSupportedCryptoAlgorithms());
		assertEquals("aes", PasswordCipherUtil.getDefaultCryptoAlgorithm());

		// With true aes_stored is refused, while with false it is accepted as a valid name.
		assertTrue(PasswordCipherUtil.isValidCryptoAlgorithm("aes_sha2", true));
		assertFalse(PasswordCipherUtil.isValidCryptoAlgorithm("aes_stored", true));
		assertTrue(PasswordCipherUtil.isValidCryptoAlgorithm("aes_stored", false));
		assertFalse(PasswordCipherUtil.isValidCryptoAlgorithm("des", false));
		assertFalse(PasswordCipherUtil.isValidCryptoAlgorithm(null, false));

		assertEquals(1, PasswordCipherUtil.getCryptoAlgorithmIndex("aes_sha2"));
		// aes_stored reports index 2, the same slot as aes.
		assertEquals(2, PasswordCipherUtil.getCryptoAlgorithmIndex("aes_stored"));
		assertEquals(-1, PasswordCipherUtil.getCryptoAlgorithmIndex("des"));
		assertEquals(-1, PasswordCipherUtil.getCryptoAlgorithmIndex(null));
	}

	/**
	 * Scans only the current test's records and matches on the raw message prefix, so the id must
	 * start the message.
	 */
	private void assertSevere(String messageId) {
		for (LogRecord record : records) {
			if (record.getLevel() == Level.SEVERE && record.getMessage().startsWith(messageId)) {
				return;
			}
		}
		fail("no SEVERE " + messageId + " line logged");
	}

}
