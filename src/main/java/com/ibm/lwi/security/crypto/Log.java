/*
 * Holds the one package-named JDK logger that the crypto classes use for tracing and errors.
 */
package com.ibm.lwi.security.crypto;

import java.util.logging.Logger;

public class Log {
	static Logger logger = Logger.getLogger("com.ibm.lwi.security.crypto");
}
