/*
 * Encrypts and decrypts password bytes under a named algorithm: xor flips every byte with a fixed
 * mask, aes and aes_sha2 run AES/CBC with a key hashed by MD5 or SHA-256, and custom hands the
 * work to a CustomPasswordEncryption loaded by class name. encipher and decipher map the name to
 * an index through getCryptoAlgorithmIndex and run the matching branch. An unknown name becomes
 * UnsupportedCryptoAlgorithmException, and a null result becomes InvalidPasswordCipherException.
 * The static block reads system properties once, at class load, to choose the default algorithm
 * and the custom implementation that every later call shares.
 */
package com.ibm.lwi.security.crypto;

import com.ibm.lwi.security.crypto.exceptions.InvalidPasswordCipherException;
import com.ibm.lwi.security.crypto.exceptions.UnsupportedCryptoAlgorithmException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipherUtil {

	private final static String CLASSNAME = PasswordCipherUtil.class.getName();
	/**
	 * Message keys resolved through Msg.formatter for the SEVERE log lines written just before
	 * each exception is thrown.
	 */
	private static final String E_UNSUPPORTED_CRYPTO_ALGORITHM = "ALR1250E_UNSUPPORTED_CRYPTO_ALGORITHM";
	private static final String E_INVALID_PASSWORD_CIPHER = "ALR1251E_INVALID_PASSWORD_CIPHER";

	/**
	 * Order matters because lookups use prefix matching and stop at the first hit: aes_sha2 must
	 * come before aes, or the name aes_sha2 would resolve to the aes index.
	 */
	private static final String[] DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS = { "xor", "aes_sha2", "aes", "custom" };
	/**
	 * These indices must equal the positions of the names in DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS,
	 * since getCryptoAlgorithmIndex returns array positions.
	 */
	private static final int  XOR_INDEX = 0;
	private static final int  AES_SHA2_INDEX = 1;
	private static final int  AES_INDEX = 2;
	private static final int  CUSTOM_INDEX = 3;

	private static final String DEFAULT_ALGORITHM_PROPERTY = "com.ibm.lwi.security.crypto.DefaultAlgorithm";
	/**
	 * Starts as aes and is replaced only by initializeDefaultAlgorithm, during class load, when
	 * the property holds a name that passes exact, case-insensitive validation.
	 */
	private static String DEFAULT_ALGORITHM = DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS[AES_INDEX];
	
	private static final String CUSTOM_CRYPTO_ENABLE_PROPERTY = "com.ibm.lwi.security.crypto.customPasswordEncryptionEnabled";
	private static final String CUSTOM_CRYPTO_CLASS_PROPERTY = "com.ibm.lwi.security.crypto.customPasswordEncryptionClass";
	private static final String DEFAULT_CUSTOM_CRYPTO_CLASS =  "com.ibm.lwi.security.crypto.CustomPasswordEncryptionImpl";
	/**
	 * Set once during class initialisation; it stays null when the feature is disabled or the
	 * class fails to load, and then the name custom is rejected as unsupported.
	 */
	private static CustomPasswordEncryption customPasswordEncryption = null;
	private static boolean custom_crypto_enabled = false;

	// Mask used by the xor algorithm
	private static final byte XOR_MASK = 0x5f;

	// AES Initial Vector

	private static final byte[] initVector;
	// Default encryption alias
	private static final byte[] DEFAULT_ALIAS;

	static {
		// The default algorithm is resolved before the custom class is loaded; both read system
		// properties only here, so setting those properties after the class has loaded changes
		// nothing.
		initializeDefaultAlgorithm();

		initializeCustomPasswordEncryption();

		// Used as the IV only when aesHandle gets a 16-byte (MD5-derived) key; 32-byte keys supply
		// their own IV.
		initVector = new byte[]{
			(byte)0x83, (byte)0xb6,  0x59,  0x03,
	        (byte)0xdc,  0x79, (byte)0x9d, (byte)0xe0,
	         0x03,  0x53, (byte)0xcb,  0x0f,
	        (byte)0x83, (byte)0xa9, (byte)0xf1, (byte)0x80
		};

		// This alias is hashed to form the key whenever no caller key is given, and it also keys
		// the wrapping of the stored key in encipher.
		DEFAULT_ALIAS = new byte[] { 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0 };
	}

	public static String[] getSupportedCryptoAlgorithms() {
		return DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS;
	}

	/**
	 *  Get default crypto algorithm
	 *
	 * @return -
	 */
	public static String getDefaultCryptoAlgorithm() {
		return DEFAULT_ALGORITHM;
	}

	/**
	 *  Decipher the input, return the clear bytes
	 *
	 * @param encryptedObject -
	 * @param cryptoAlgorithm -
	 * @return -
	 * @throws InvalidPasswordCipherException
	 * @throws UnsupportedCryptoAlgorithmException
	 */
	static public byte[] decipher(EncryptedInfo encryptedObject, String cryptoAlgorithm )
	                                                                                    throws InvalidPasswordCipherException, UnsupportedCryptoAlgorithmException
	{
		// The logged method name must match the one passed to entering and exiting so the trace
		// records pair up.
		String methodName = "decipher";

		Log.logger.entering(CLASSNAME, methodName);


		// Stays null if a branch fails, which the check after the branches turns into
		// InvalidPasswordCipherException.
		byte[] decryptedBytes = null;
		
		/* determine if required provider is present for algorithm */
		int algorithmIndex = getCryptoAlgorithmIndex(cryptoAlgorithm);
		
		/* Decrypt using XOR */
		if (algorithmIndex == XOR_INDEX) {

			// XOR with one mask undoes itself, so decryption reuses the same routine; a null
			// payload yields null and hence the exception.
			decryptedBytes = xor(encryptedObject.getBytes());
		} else  if (algorithmIndex == AES_INDEX || algorithmIndex == AES_SHA2_INDEX) {

			/* Decrypt using AES */
			boolean useSha2 = algorithmIndex == AES_SHA2_INDEX;
			// For data produced by encipher, this is the caller's key (or the alias) AES-encrypted
			// under the hashed DEFAULT_ALIAS, not the raw key.
			byte[] key = encryptedObject.getKey();

			byte[] keyInBytes = null;

			// if we don't have a key, then use the default alias
			try {

				// With no key, the AES key is the hash of DEFAULT_ALIAS, the same key encipher
				// derives when its input has no key.
				if (key == null || key.length == 0) {
					keyInBytes = aesConvertKey(DEFAULT_ALIAS, useSha2);
				}
				else {

					// Only a name equal, ignoring case, to aes or aes_sha2 hashes the stored key
					// as given. A longer name that merely starts with one of them, such as
					// aes_sha2:x, first AES-decrypts the key under the hashed alias, reversing the
					// wrapping encipher applies.
					if (cryptoAlgorithm.equalsIgnoreCase(DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS[AES_INDEX]) ||
							cryptoAlgorithm.equalsIgnoreCase(DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS[AES_SHA2_INDEX]) )
						keyInBytes = aesConvertKey(key, useSha2);
					else
						keyInBytes = aesConvertKey(aesDecrypt(key, aesConvertKey(DEFAULT_ALIAS, useSha2)), useSha2);
				}
				// A wrong key or a corrupted payload usually fails the PKCS5 padding check and
				// throws, landing in the catch below.
				decryptedBytes = aesDecrypt(encryptedObject.getBytes(), keyInBytes);
			} catch (Exception x) {
					// Every AES failure is only traced at FINER, so callers see the generic
					// InvalidPasswordCipherException, not the cause.
					Log.logger.throwing(CLASSNAME, methodName, x);

			}
		} else if (algorithmIndex == CUSTOM_INDEX && customPasswordEncryption != null) {
				// Exceptions from the plug-in propagate unchanged; a null return is converted to
				// InvalidPasswordCipherException below.
				decryptedBytes = customPasswordEncryption.decrypt(encryptedObject);
		} else {
			// We have not yet encountered this algorithm
            Log.logger.logp(Level.SEVERE, CLASSNAME, methodName, Msg.formatter.getString(E_UNSUPPORTED_CRYPTO_ALGORITHM));
			// Reached for a name with no known prefix (index -1), or for custom when no
			// implementation was loaded.
			UnsupportedCryptoAlgorithmException exception = new UnsupportedCryptoAlgorithmException();
			Log.logger.throwing(CLASSNAME, methodName, exception);
			throw exception;
		}

		// The single point where a null result from any branch becomes a failure.
		if (decryptedBytes == null) {
            Log.logger.logp(Level.SEVERE, CLASSNAME, methodName, Msg.formatter.getString(E_INVALID_PASSWORD_CIPHER));
			InvalidPasswordCipherException exception = new InvalidPasswordCipherException();
			Log.logger.throwing(CLASSNAME, methodName, exception);
			throw exception;
		}
		Log.logger.exiting(CLASSNAME, methodName);

		return decryptedBytes;
	}


	/**
	 *  Encipher the clear password using specified algorithm
	 *
	 * @param clearPasswordInfo plain text to be encrypted
	 * @param cryptoAlgorithm name of the crypto algorithm
	 * @return encrypted object
	 * @throws InvalidPasswordCipherException
	 * @throws UnsupportedCryptoAlgorithmException
	 */
	public static EncryptedInfo encipher( EncryptedInfo clearPasswordInfo,
	                                               String cryptoAlgorithm )
	                                                                       throws InvalidPasswordCipherException, UnsupportedCryptoAlgorithmException
	{
		String methodName = "encipherInternal";
		Log.logger.entering(CLASSNAME, methodName);

		EncryptedInfo res = null;


		/* determine if required provider is present for algorithm */
		int algorithmIndex = getCryptoAlgorithmIndex(cryptoAlgorithm);
		
		/* Encrypt using XOR */
		if (algorithmIndex == XOR_INDEX) {
			// The xor result carries no key, so the returned EncryptedInfo has a null key.
			byte[] result = xor(clearPasswordInfo.getBytes());

			if (result != null) {
			   res = new EncryptedInfo(result);
			}
		} else if (algorithmIndex == AES_INDEX || algorithmIndex == AES_SHA2_INDEX) {

			/* Encrypt using AES */

			boolean useSha2 = algorithmIndex == AES_SHA2_INDEX;
			byte[] key = clearPasswordInfo.getKey();

			// A missing or empty key falls back to DEFAULT_ALIAS, and that alias is then wrapped
			// and stored as the key below.
			if (key == null || key.length == 0) {
				key = DEFAULT_ALIAS;
			}

			try {
				// The digest is 16 bytes for aes (MD5) or 32 bytes for aes_sha2 (SHA-256), which
				// decides how aesHandle splits it.
				byte[] keyInBytes = aesConvertKey(key, useSha2);

				// PKCS5 padding always pads to the next 16-byte block, so a 5-byte password
				// encrypts to 16 bytes and a 16-byte one to 32.
				byte[] result = aesEncrypt(clearPasswordInfo.getBytes(),keyInBytes);

				if (result != null) {
					// Reuses keyInBytes to hold the key-or-alias encrypted under the hashed
					// DEFAULT_ALIAS. decipher needs this stored key to rebuild the data key, so
					// the two calls must stay paired.
					keyInBytes = aesEncrypt(key,aesConvertKey(DEFAULT_ALIAS, useSha2));
					res = new EncryptedInfo(result, keyInBytes);
				}
			} catch (Exception x) {
					// A failed AES step leaves res null, which the check below turns into
					// InvalidPasswordCipherException.
					Log.logger.throwing(CLASSNAME, methodName, x);
			}
		} else if (algorithmIndex == CUSTOM_INDEX && customPasswordEncryption != null) {

				// The plug-in's EncryptedInfo is returned as is; a null return is rejected below.
				res =  customPasswordEncryption.encrypt(clearPasswordInfo);
		} else {
			// We have not yet encountered this algorithm
            Log.logger.logp(Level.SEVERE, CLASSNAME, methodName, Msg.formatter.getString(E_UNSUPPORTED_CRYPTO_ALGORITHM));
			UnsupportedCryptoAlgorithmException exception = new UnsupportedCryptoAlgorithmException();
			Log.logger.throwing(CLASSNAME, methodName, exception);
			throw exception;
		}

		if (res == null) {
            Log.logger.logp(Level.SEVERE, CLASSNAME, methodName, Msg.formatter.getString(E_INVALID_PASSWORD_CIPHER));
			InvalidPasswordCipherException exception = new InvalidPasswordCipherException();
			Log.logger.throwing(CLASSNAME, methodName, exception);
			throw exception;
		}
		Log.logger.exiting(CLASSNAME, methodName);

		return res;
	}
	
	/**
	 * Returns the position of the first supported name that the argument starts with, or -1. The
	 * match is case-sensitive, so aes_sha2 gives 1, aes:x gives 2, and AES gives -1.
	 */
	public static int getCryptoAlgorithmIndex(final String cryptoAlgorithm) {

		if (cryptoAlgorithm == null) return -1;

		int i = 0;
		int index = -1;
		while (i < DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS.length)
		{
			// Prefix matching lets a name carry a suffix after the algorithm while still selecting
			// its branch.
			if (cryptoAlgorithm.startsWith(DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS[i]))
			{
				index = i;
				break;
			}
			i++;
		}
		return index;
	}

	/**
	 * Returns a new array, so the caller's input is left untouched; null input returns null.
	 */
	private static byte[] xor(byte[] bytes) {
		String methodName = "xor";
		Log.logger.entering(CLASSNAME, methodName);

		byte[] xor_bytes = null;
		if (bytes != null) {
			xor_bytes = new byte[bytes.length];

			for (int i = 0; i < bytes.length; i++) {
				// For example 0x41 ^ 0x5f = 0x1e, and 0x1e ^ 0x5f = 0x41 again.
				xor_bytes[i] = (byte) (XOR_MASK ^ bytes[i]);
			}
		}
		Log.logger.exiting(CLASSNAME, methodName);

		return xor_bytes;
	}

	/**
	 * Convert the (encrypted) key to AES Secret Key
	 *
	 * @param bytes
	 * @param useSha2
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	private static byte[] aesConvertKey(byte[] bytes, boolean useSha2) throws NoSuchAlgorithmException {

		// MD5 yields 16 bytes and SHA-256 yields 32, the only two lengths aesHandle accepts; every
		// AES key in this class passes through here.
		String algorithm = "MD5";

		if (useSha2) algorithm = "SHA-256";
		MessageDigest md = MessageDigest.getInstance(algorithm);

		md.update(bytes);
		return md.digest();
	}

	/**
	 * Decrypting using AES
	 *
	 * @param encryptedBytes
	 * @param key
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalStateException
	 * @throws IllegalBlockSizeException
	 */
	private static byte[] aesDecrypt(byte[] encryptedBytes, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeyException,
	InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException {
		return aesHandle(Cipher.DECRYPT_MODE, encryptedBytes, key);
	}


	/**
	 * Encrypting using AES
	 *
	 * @param plainBytes
	 * @param key
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalStateException
	 * @throws IllegalBlockSizeException
	 */
	private static byte[] aesEncrypt(byte[] plainBytes, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeyException,
	InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException {
		return aesHandle(Cipher.ENCRYPT_MODE, plainBytes, key);
	}


	private static byte[] aesHandle(int mode, byte[] inputBytes, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeyException,
	InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException {
		IvParameterSpec ivSpec = null;
		SecretKey secretKey = null;

	    // With a 16-byte key, the whole digest is the AES-128 key and the fixed initVector is the
	    // IV.
	    if (key.length == 16) {

	    	ivSpec = new IvParameterSpec(initVector);
			secretKey = new SecretKeySpec(key, "AES");

	    } else if (key.length == 32) {
	        // With a 32-byte key, the first 16 bytes become the IV and the last 16 the key, so
	        // AES-128 is used in both cases.
	        ivSpec = new IvParameterSpec(key , 0, 16);
	        secretKey = new SecretKeySpec(key, 16, 16,"AES");

	    } else {
	        // Not reached through encipher or decipher, whose keys always come from aesConvertKey.
	        throw new InvalidKeyException("Unsupported keysize");
	    }

		// A new Cipher is made on each call, so no cipher state is shared between calls or
		// threads.
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(mode, secretKey, ivSpec);
		return aes.doFinal(inputBytes);
	}


	private static void initializeCustomPasswordEncryption() {
		String custom_crypto_enabled_string = System.getProperty(CUSTOM_CRYPTO_ENABLE_PROPERTY);

		// Boolean.valueOf is true only for the text true, in any case; any other value, or an
		// absent property, leaves the feature off.
		custom_crypto_enabled = (custom_crypto_enabled_string != null) ? Boolean.valueOf(custom_crypto_enabled_string).booleanValue() : false;
		if (!custom_crypto_enabled) {
			customPasswordEncryption = null;
			return;
		}

		// Falls back to DEFAULT_CUSTOM_CRYPTO_CLASS when the class property is absent.
		String custom_crypto_class = System.getProperty(CUSTOM_CRYPTO_CLASS_PROPERTY, DEFAULT_CUSTOM_CRYPTO_CLASS);

		Log.logger.logp(Level.INFO, CLASSNAME, "initializeCustomPasswordEncryption", CUSTOM_CRYPTO_CLASS_PROPERTY	+ " = " + custom_crypto_class);

		if (custom_crypto_class != null) {
			try {
				// The class needs an accessible no-argument constructor and must implement
				// CustomPasswordEncryption. Otherwise the load or cast throws, the catch logs a
				// warning, and the field stays null.
				customPasswordEncryption = (CustomPasswordEncryption) Class.forName(custom_crypto_class).newInstance();

				Log.logger.logp(Level.INFO, CLASSNAME, "initializeCustomPasswordEncryption", "Successfully loaded the custom encryption class: " + custom_crypto_class);
			} catch (Exception e) {
				Log.logger.logp(Level.WARNING, CLASSNAME, "initializeCustomPasswordEncryption", "Could not load the custom encryption class: " + custom_crypto_class, e);
			}
		}
	}

	private static void initializeDefaultAlgorithm() {

		String defaultAlgorithm = System.getProperty(DEFAULT_ALGORITHM_PROPERTY);

		// Only an exact, case-insensitive match is accepted here, unlike the prefix matching used
		// when ciphering.
		if (defaultAlgorithm != null && isValidCryptoAlgorithm(defaultAlgorithm, true)) {
			DEFAULT_ALGORITHM = defaultAlgorithm;
		} else if (defaultAlgorithm != null) {
			// An unrecognised value is logged and ignored, leaving aes as the default.
			Log.logger.logp(Level.INFO, CLASSNAME, "initializeDefaultAlgorithm", "Unsupported default crypto algorithm specified: " + defaultAlgorithm + ". The system default algorithm will be used: " + DEFAULT_ALGORITHM);
		}
	}

    public static boolean isValidCryptoAlgorithm(String cryptoAlgorithm, boolean exactMatch)
    {
        String methodName = "isValidCryptoAlgorithm";
        // The argument is masked in the trace instead of being logged.
        Log.logger.entering(
            CLASSNAME,
            methodName
            , "cryptoAlgorithm: ***********");

        boolean isValid = false;
        if (cryptoAlgorithm != null)
        {
            // Trimming applies in both modes, so the text " aes " counts as valid.
            cryptoAlgorithm = cryptoAlgorithm.trim();
            int i = 0;
            while (i < DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS.length)
            {
                if (exactMatch)
                {
                    // Exact mode ignores case, so AES and aes_sha2 are both valid, but aes:x is
                    // not.
                    if (cryptoAlgorithm.equalsIgnoreCase(DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS[i]))
                    {
                        isValid = true;
                        break;
                    }
                }
                else
                {
                    // Prefix mode is case-sensitive, so aes:x is valid but AES is not, matching
                    // getCryptoAlgorithmIndex.
                    if (cryptoAlgorithm.startsWith(DEFAULT_SUPPORTED_CRYPTO_ALGORITHMS[i]))
                    {
                        isValid = true;
                        break;
                    }
                }
                i++;
            }

        }
        Log.logger.exiting(
            CLASSNAME,
            methodName
            , "isValid: " + isValid);

        return isValid;
    }
}
