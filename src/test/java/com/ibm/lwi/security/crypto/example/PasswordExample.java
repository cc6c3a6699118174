/*
 * Serves as a command-line round trip and as a plug-in at once. main enciphers the password under
 * the named algorithm, prints the cipher as Base64, deciphers it with the same clear key and
 * prints the text, exiting with status 1 on either checked exception. As a
 * CustomPasswordEncryption, encrypt and decrypt reverse the byte order, so the two calls undo each
 * other.
 */
package com.ibm.lwi.security.crypto.example;

import com.ibm.lwi.security.crypto.CustomPasswordEncryption;
import com.ibm.lwi.security.crypto.EncryptedInfo;
import com.ibm.lwi.security.crypto.PasswordCipherUtil;
import com.ibm.lwi.security.crypto.exceptions.InvalidPasswordCipherException;
import com.ibm.lwi.security.crypto.exceptions.UnsupportedCryptoAlgorithmException;

import java.util.Base64;

/**
 * Example caller: enciphers a password, prints the cipher bytes and deciphers them again.
 * Usage: <algorithm> <password> [key]
 *
 * It is also a caller's own custom plug-in, reversing the bytes: name this class in
 * com.ibm.lwi.security.crypto.customPasswordEncryptionClass to select it with "custom".
 */
public class PasswordExample implements CustomPasswordEncryption {

	/**
	 * Needs at least two arguments, and a missing third argument means no key is passed.
	 */
	public static void main(String[] args) {
		String algorithm = args[0];
		byte[] key = args.length > 2 ? args[2].getBytes() : null;
		try {
			EncryptedInfo cipher = PasswordCipherUtil.encipher(new EncryptedInfo(args[1].getBytes(), key), algorithm);
			System.out.println("enciphered: " + Base64.getEncoder().encodeToString(cipher.getBytes()));
			// Passes the clear key again rather than the key returned by encipher, which is the
			// form "aes" deciphers with.
			byte[] clear = PasswordCipherUtil.decipher(new EncryptedInfo(cipher.getBytes(), key), algorithm);
			System.out.println("deciphered: " + new String(clear));
		} catch (UnsupportedCryptoAlgorithmException e) {
			System.out.println("unsupported crypto algorithm: " + algorithm);
			System.exit(1);
		} catch (InvalidPasswordCipherException e) {
			System.out.println("invalid password cipher");
			System.exit(1);
		}
	}

	public EncryptedInfo encrypt(EncryptedInfo clearEncryptedInfo) {
		// Keeps the caller's key unchanged, so only the bytes are transformed.
		return new EncryptedInfo(reverse(clearEncryptedInfo.getBytes()), clearEncryptedInfo.getKey());
	}

	public byte[] decrypt(EncryptedInfo encryptedEncryptedInfo) {
		return reverse(encryptedEncryptedInfo.getBytes());
	}

	/**
	 * Fills a new array from the end, e.g. {1,2,3} becomes {3,2,1}, and an empty array returns
	 * empty.
	 */
	private static byte[] reverse(byte[] bytes) {
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			reversed[i] = bytes[bytes.length - 1 - i];
		}
		return reversed;
	}

}
