package com.renlerex.machineutils;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.util.FormatUtil;

public class HardwareInfo {
    private static final Logger LOG = LoggerFactory.getLogger( MethodHandles.lookup().lookupClass());

	/**
	 * Get the ID of the system by reading the hardware serial number.
	 * @return	String containing the machine ID.
	 * @throws UnsupportedOperatingSystemException 
	 * 			Is thrown when running on an OS which is neither Windows, Mac
	 * 			nor Linux.
	 */
	private String getId() throws UnsupportedOperatingSystemException {
		String serial = "";
		if (SystemUtils.IS_OS_WINDOWS) {
			HardwareInfoProvider provider = new WindowsHardwareInfoProvider();
			serial = provider.getSerialNumber();
		} else if (SystemUtils.IS_OS_MAC) {
			HardwareInfoProvider provider = new MacHardwareInfoProvider();
			serial = provider.getSerialNumber();
		} else if (SystemUtils.IS_OS_LINUX) {
			HardwareInfoProvider provider = new LinuxHardwareInfoProvider();
			serial = provider.getSerialNumber();
		} else {
			// Checked exception: getId(File) catches only RuntimeException, so this one reaches
			// its caller.
			throw new UnsupportedOperatingSystemException("");
		}
		return serial;
	}
	
    /**
     * First attempts to generate a system ID based on hardware info and uses
     * the creation date of the given folder as second option (only if the former
     * is not possible)
     * 
     * @param folder
     *            folder whose creation date is used as fallback ID
     * @return the system ID
     */
    public String getId(File folder) throws UnsupportedOperatingSystemException {
        String id = null;
        try {
            // Only runtime failures of the provider fall back to the folder; an unsupported OS
            // propagates instead.
            id = getId();
        } catch (RuntimeException e) {            
            LOG.warn(e.getMessage());
        }

        // If not yet an id, read the creation time of the folder:
        if (id == null || id.isEmpty()) {

            // An IOException leaves id as it was, so null or an empty string can be returned.
            try {
                BasicFileAttributes attr = Files.readAttributes(folder.toPath(),
                    BasicFileAttributes.class);
                // Milliseconds since the epoch, written as a decimal string.
                id = Long.toString(attr.creationTime().toMillis());
                return id;
            } catch (IOException e) {
                LOG.error("Could not read creation time of folder " + folder, e);
            }
        }
        return id;
	}

	/**
	 * Get a String of hardware and platform related data.
	 * 
	 * @return String containing additional hardware data as well as the
	 *         operating system.
	 */
	public String getAdditionalData() {
		// Fields are separated by '|' and each starts with its own label.
		StringBuilder sb = new StringBuilder();
		sb.append("OS: " + getOperatingSystem());
		sb.append("|Java: " + getJavaVersion());
		sb.append("|Mem: " + FormatUtil.formatBytes(getMemory()));

		// The GPU field is added only on Windows, where getGPU can return something other than an
		// empty string.
		if (SystemUtils.IS_OS_WINDOWS) {
			sb.append("|GPU: " + getGPU());
		}

		sb.append("|CPU: " + getCPU());

		return sb.toString();
	}

	private HardwareAbstractionLayer getHardware() {
		// A new SystemInfo is built on every call; getAdditionalData goes through here twice.
		SystemInfo si = new SystemInfo();
		return si.getHardware();
	}

	/**
	 * Get the name of the CPU.
	 * 
	 * @return The name of the processor.
	 */
	public String getCPU() {
		return getHardware().getProcessor().getName();
	}

	/**
	 * 
	 * @return GPU info of system if Windows. Empty String otherwise.
	 */
	public String getGPU() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return WindowsHardwareInfoProvider.getGpuInfo();
		} else {
			return "";
		}
	}

	/**
	 * @return total amount of memory in bytes
	 */
	public long getMemory() {
		return getHardware().getMemory().getTotal();
	}

	/**
	 * @param memoryUnit
	 *            memoryUnit one of the predefined memory units
	 * @return total amount of memory in the given unit
	 */
	public long getMemory(MemoryUnit memoryUnit) {
		// Dividing as double and then rounding gives the nearest whole unit: 1536 bytes over a
		// 1024-byte unit is 1.5, returned as 2.
		double bytes = getMemory();
		return Math.round(bytes / memoryUnit.getBytes());
	}

	/**
	 * @return Java version of the system.
	 */
	public String getJavaVersion() {
		return System.getProperty("java.version");
	}

	/**
	 * @return Operatingsystem + version + architecture of the system.
	 */
	public String getOperatingSystem() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return WindowsHardwareInfoProvider.getWindowsVersion();
		} else {
			// On systems other than Windows, the name, version and architecture are separated by
			// single spaces.
			return System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
					+ System.getProperty("os.arch");
		}
	}

}
