/*
 * Loads the ExternalMessages resource bundle once, at class initialisation, and exposes a shared
 * Formatter that turns message keys into text.
 */
package com.ibm.lwi.security.crypto;

import com.ibm.lwi.security.utils.Formatter;

import java.util.ResourceBundle;

public class Msg {
	public static Formatter formatter = null;
	static{
		ResourceBundle resourceBundle = ResourceBundle.getBundle("com.ibm.lwi.security.crypto.nls.ExternalMessages");
		formatter = new Formatter(resourceBundle);
	}

}
