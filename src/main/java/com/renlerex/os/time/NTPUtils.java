package com.renlerex.os.time;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The current time from a time server (SNTP), so that licence periods do not follow a changed
 * local clock. The server is set by the property com.renlerex.ntp.server; without it, or when the
 * server does not answer, the local clock is used.
 */
public final class NTPUtils
{
    private static final Logger log = LoggerFactory.getLogger(NTPUtils.class);

    public static final String SERVER_PROPERTY = "com.renlerex.ntp.server";

    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    private NTPUtils()
    {
    }

    /**
     * @return the current time in epoch milliseconds
     */
    public static long getTime()
    {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty())
        {
            try
            {
                return query(server);
            }
            catch (IOException e)
            {
                log.warn("Time server {} did not answer, using the local clock", server, e);
            }
        }
        return System.currentTimeMillis();
    }

    public static OffsetDateTime getOffsetDateTime()
    {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(getTime()), ZoneId.systemDefault());
    }

    private static long query(String server) throws IOException
    {
        byte[] buffer = new byte[48];
        // leap indicator 0, version 3, mode 3 (client)
        buffer[0] = 0x1B;
        try (DatagramSocket socket = new DatagramSocket())
        {
            socket.setSoTimeout(3000);
            long sent = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(server), 123));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long received = System.currentTimeMillis();
            ByteBuffer data = ByteBuffer.wrap(buffer);
            long seconds = data.getInt(40) & 0xFFFFFFFFL;
            long fraction = data.getInt(44) & 0xFFFFFFFFL;
            long transmit = (seconds - NTP_EPOCH_OFFSET) * 1000L + (fraction * 1000L >>> 32);
            // the server's transmit time plus half the round trip
            return transmit + (received - sent) / 2;
        }
    }
}
