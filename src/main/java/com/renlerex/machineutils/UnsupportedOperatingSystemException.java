/*
 * Checked exception that HardwareInfo throws when the operating system is neither Windows, Mac nor
 * Linux.
 */
package com.renlerex.machineutils;

public class UnsupportedOperatingSystemException extends Exception {
	
	private static final long serialVersionUID = -8596827933877906681L;

	public UnsupportedOperatingSystemException(String message) {
		super(message);
	}

}
