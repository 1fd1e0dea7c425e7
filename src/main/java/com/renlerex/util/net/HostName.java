package com.renlerex.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Gives the name of this computer.
 */
@ExtensionInterface
public final class HostName {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostName.class);

    private HostName() {
    }

    /**
     * Returns the host name of this computer: the local host's name, else the COMPUTERNAME or
     * HOSTNAME environment variable, else "localhost".
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.debug("Local host name could not be resolved", e);
        }
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isEmpty()) {
            name = System.getenv("HOSTNAME");
        }
        return name == null || name.isEmpty() ? "localhost" : name;
    }
}
