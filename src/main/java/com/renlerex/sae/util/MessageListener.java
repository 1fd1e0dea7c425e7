package com.renlerex.sae.util;

import java.util.EventListener;

/**
 * Listener for the messages of a {@link SocketServer}.
 */
public interface MessageListener extends EventListener
{
    void messageArrived(MessageEvent e);
}
