/*
 * Checked exception on CORBA's UserException with just a no-argument constructor, so any detail
 * must come from the exception type itself.
 */
package com.ibm.lwi.security.crypto.exceptions;

import org.omg.CORBA.UserException;

public class UnsupportedCryptoAlgorithmException extends UserException {

	// Generated serial version UID
	private static final long serialVersionUID = -1038233301900299114L;

	public UnsupportedCryptoAlgorithmException() {
		super();
	}

}
