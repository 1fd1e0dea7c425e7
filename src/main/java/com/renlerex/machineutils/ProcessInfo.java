/*
 * Reports process IDs as decimal strings through OSHI. Each call builds its own SystemInfo, so the
 * methods share no state and need no set-up order.
 */
package com.renlerex.machineutils;

import java.util.ArrayList;
import java.util.List;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public final class ProcessInfo {
    private ProcessInfo() {
    }

    public static List<String> getRunningProcessIds() {
        OperatingSystem os = new SystemInfo().getOperatingSystem();
        List<String> ids = new ArrayList<>();
        // At most 1024 processes, ordered by PID, are requested, so on a host running more the
        // rest are left out.
        for (OSProcess process : os.getProcesses(1024, OperatingSystem.ProcessSort.PID)) {
            ids.add(String.valueOf(process.getProcessID()));
        }
        return ids;
    }

    public static String getCurrentProcessId() {
        OperatingSystem os = new SystemInfo().getOperatingSystem();
        return String.valueOf(os.getProcessId());
    }
}
