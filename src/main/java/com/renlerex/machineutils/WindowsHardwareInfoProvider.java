package com.renlerex.machineutils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads hardware data on Windows through WMIC.
 */
class WindowsHardwareInfoProvider implements HardwareInfoProvider {

	@Override
	public String getSerialNumber() {
		List<String> values = values(HardwareInfoProvider.runCommand("wmic", "bios", "get", "serialnumber"));
		return values.isEmpty() ? "" : values.get(0);
	}

	/**
	 * @return the names of the graphics adapters, separated by ", "
	 */
	static String getGpuInfo() {
		return String.join(", ",
				values(HardwareInfoProvider.runCommand("wmic", "path", "win32_VideoController", "get", "name")));
	}

	/**
	 * @return the Windows edition, version and architecture, separated by single spaces
	 */
	static String getWindowsVersion() {
		List<String> values = values(HardwareInfoProvider.runCommand("wmic", "os", "get", "Caption,Version,OSArchitecture",
				"/format:list"));
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			int eq = value.indexOf('=');
			if (eq >= 0) {
				sb.append(sb.length() > 0 ? " " : "").append(value.substring(eq + 1).trim());
			}
		}
		return sb.toString();
	}

	/**
	 * The non-empty lines of a WMIC table after its header line, or of a WMIC list.
	 */
	private static List<String> values(String output) {
		List<String> values = new ArrayList<>();
		boolean header = true;
		for (String line : output.split("\\r?\\n")) {
			String value = line.trim();
			if (value.isEmpty()) {
				continue;
			}
			if (header && value.indexOf('=') < 0) {
				header = false;
				continue;
			}
			header = false;
			values.add(value);
		}
		return values;
	}
}
