/*
 * Checked exception extending CORBA's UserException, so throwing methods must declare or catch it;
 * it holds no detail message or fields.
 */
package com.ibm.lwi.security.crypto.exceptions;

import org.omg.CORBA.UserException;

public class InvalidPasswordDecodingException extends UserException {

	// Generated serial version UID
	private static final long serialVersionUID = -5159453445791067208L;

	public InvalidPasswordDecodingException() {
		super();
	}

}
