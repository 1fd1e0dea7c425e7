package com.renlerex.machineutils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads hardware data on Linux: the board's serial number where the user may read it, else the
 * machine id that the system keeps.
 */
class LinuxHardwareInfoProvider implements HardwareInfoProvider {

	private static final String[] SOURCES = {
		"/sys/class/dmi/id/product_serial", "/sys/class/dmi/id/product_uuid", "/etc/machine-id",
		"/var/lib/dbus/machine-id"
	};

	@Override
	public String getSerialNumber() {
		for (String source : SOURCES) {
			Path path = Paths.get(source);
			if (Files.isReadable(path)) {
				try {
					String serial = new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim();
					if (!serial.isEmpty()) {
						return serial;
					}
				} catch (IOException e) {
					// not readable after all: try the next source
				}
			}
		}
		return "";
	}
}
