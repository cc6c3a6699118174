/*
 * Wraps a resource bundle so that callers fetch message text by key, with getString passing each
 * key straight to the bundle.
 */
package com.ibm.lwi.security.utils;

import java.util.ResourceBundle;

/**
 * Looks up the messages of a resource bundle by their keys.
 */
public class Formatter {

	private ResourceBundle resourceBundle;

	public Formatter(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public String getString(String key) {
		return resourceBundle.getString(key);
	}

}
