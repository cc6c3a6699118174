package com.ibm.lwi.security.crypto;

import com.ibm.lwi.security.crypto.exceptions.InvalidPasswordCipherException;

/**
 *  Implement this interface to plug in a custom password encryption,
 *  selected with the "custom" crypto algorithm.
 *
 */
public interface CustomPasswordEncryption {
	/**
	 *  Use this method to provide your own implementation to encrypt the clear text
	 *
	 * @param clearEncryptedInfo incoming clear text
	 * @return encrypted data
	 * @throws InvalidPasswordCipherException
	 */
	public EncryptedInfo encrypt(EncryptedInfo clearEncryptedInfo)
			throws InvalidPasswordCipherException;

	/**
	 *  Use this method to provide your own implementation to decrypt the encrypted data
	 *
	 * @param encryptedEncryptedInfo incoming encrypted data
	 * @return decrypted data
	 * @throws InvalidPasswordCipherException
	 */
	public byte[] decrypt(EncryptedInfo encryptedEncryptedInfo)
			throws InvalidPasswordCipherException;

}
