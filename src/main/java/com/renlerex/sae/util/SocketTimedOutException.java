package com.renlerex.sae.util;

import java.net.ServerSocket;

/**
 * Thrown when no connection arrives on a server socket in time.
 */
public class SocketTimedOutException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SocketTimedOutException(ServerSocket socket)
    {
        super("No connection on port " + socket.getLocalPort() + " in time");
    }
}
