/*
 * Checked exception that BCFAgent throws for an unknown archive version or export version.
 */
package com.renlerex.bcf.interfaces;

public class UnsupportedVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedVersionException(String message) {
		super(message);
	}
}
