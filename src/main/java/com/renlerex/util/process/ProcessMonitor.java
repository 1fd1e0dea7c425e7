package com.renlerex.util.process;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Keeps track of the running instances of a program. Each instance registers itself with a file
 * named by its process id in a folder per program name (under the temporary folder, per user),
 * so that an instance can tell whether others are running.
 */
@ExtensionInterface
public final class ProcessMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessMonitor.class);
    private static final Map<String, ProcessMonitor> MONITORS = new HashMap<>();

    private final File folder;
    private final File registration;

    private ProcessMonitor(String name) throws IOException {
        folder = new File(System.getProperty("java.io.tmpdir"),
                "renlerex-processes-" + System.getProperty("user.name") + File.separator + name);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        registration = new File(folder, Long.toString(ProcessHandle.current().pid()));
        if (!registration.exists() && !registration.createNewFile()) {
            throw new IOException("Cannot create " + registration);
        }
    }

    /**
     * Returns the monitor of the program with the given name; the first call registers this
     * process as a running instance.
     */
    public static synchronized ProcessMonitor getProcessMonitor(String name) throws IOException {
        ProcessMonitor monitor = MONITORS.get(name);
        if (monitor == null) {
            monitor = new ProcessMonitor(name);
            MONITORS.put(name, monitor);
        }
        return monitor;
    }

    /**
     * Returns true when no other live process is registered. Registrations of processes that
     * have ended are removed on the way.
     */
    public boolean isSingleInstance() {
        File[] files = folder.listFiles();
        if (files == null) {
            return true;
        }
        for (File file : files) {
            if (file.equals(registration)) {
                continue;
            }
            long pid;
            try {
                pid = Long.parseLong(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            if (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
                return false;
            }
            if (!file.delete()) {
                LOGGER.debug("Could not remove stale registration {}", file);
            }
        }
        return true;
    }

    /**
     * Removes this process's registration.
     */
    public void unregister() {
        if (registration.exists() && !registration.delete()) {
            LOGGER.warn("Could not remove registration {}", registration);
        }
    }
}
