/*
 * Gets the macOS serial number by running ioreg on the platform expert device and taking the
 * quoted IOPlatformSerialNumber value from its output, or an empty string when no such entry is
 * found.
 */
package com.renlerex.machineutils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads hardware data on macOS through the I/O registry.
 */
class MacHardwareInfoProvider implements HardwareInfoProvider {

	private static final Pattern SERIAL = Pattern.compile("\"IOPlatformSerialNumber\"\\s*=\\s*\"([^\"]*)\"");

	@Override
	public String getSerialNumber() {
		Matcher m = SERIAL.matcher(
				HardwareInfoProvider.runCommand("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"));
		return m.find() ? m.group(1).trim() : "";
	}
}
