/*
 * An event that carries one message string along with its source. The message is fixed when the
 * event is built and is only read afterwards.
 */
package com.renlerex.sae.util;

import java.util.EventObject;

/**
 * A message that arrived on a {@link SocketServer}.
 */
public class MessageEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final String message;

    public MessageEvent(Object source, String message)
    {
        super(source);
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
