package com.renlerex.sae.cad;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.util.SocketServer;
import com.renlerex.sae.util.SocketTimedOutException;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a default interface for a Redox cooperating CAD application. The class
 * contains various functions for Redox specific commands and states.
 *
 */
@ExtensionInterface
public class DefaultInterface
        extends ImportInterface
{
    private static final Logger log = LoggerFactory.getLogger(DefaultInterface.class);

    /** Socket server */
    protected SocketServer server;

    /** CAD system registered */
    public boolean cadRegistered = false;

    /** CAD model opened */
    protected boolean modelOpened = false;

    /** Destination port in the CAD server **/
    protected int outPort = 0;

    /** Version of the Redox protocol. */
    private double linkVersion;

    /**
     * Creates a default interface.
     * 
     * @param role
     *            role of this interface
     * @param listenPort
     *            port used to send commands to this application
     * @param outgoingPort
     *            port on which CAD listens commands
     */
    public DefaultInterface(String role, int listenPort, int outgoingPort)
    {
        setRole(role);
        // This runs inside the constructor, so an override of createServer runs before the
        // subclass's own fields are set.
        server = createServer(listenPort, outgoingPort, "DefaultInterface");
    }

    /**
     * @param listenPort
     *            port used to send commands to this application
     * @param outgoingPort
     *            port on which CAD listens commands
     * @param name
     */
    protected SocketServer createServer(int listenPort, int outgoingPort, String name)
    {
        return new SocketServer(listenPort, outgoingPort, name);
    }

    @Override
    public void start(ExternalFile file)
    {
        setExternalFile(file);
        // The status codes set by this class are 1 start, 2 open, 3 save, 4 close, 5 delete and 6
        // exit.
        status = 1;
    }

    @Override
    public void exit()
    {
        status = 6;
    }

    @Override
    public void open(ExternalFile file)
            throws FileNotFoundException
    {
        // The status is set before the check, so it stays 2 even when the exception is thrown.
        status = 2;
        if (!file.getFile().canWrite())
        {
            throw new FileNotFoundException("File " + file.getFile().toString()
                    + " cannot be accessed.");
        }
    }

    @Override
    public void close()
    {
        super.close();
        status = 4;
    }

    @Override
    public void save(ExternalFile file)
    {
        status = 3;
    }

    @Override
    public void saveAs(File f)
    {
        status = 3;
        getExternalFile().setFile(f);
    }

    @Override
    public void delete()
    {
        close();
        // This overwrites the 4 that close() set, so a deleted interface ends with status 5.
        status = 5;
    }

    @Override
    public String createPresentation(Entity entity)
    {
        // default implementation uses the entity toString() method to produce a viable
        // entity key
        String key = entity.toString();
        // Two entities with the same toString text get the same key.
        keyTable.put(key, entity);
        return key;
    }

    @Override
    public void removePresentation(String key)
    {
        keyTable.remove(key);
    }

    /**
     * Sends a message to CAD and waits for completion of the send.
     * 
     * @param json
     *            message to send to CAD
     */
    public void send(String json)
    {
        send(json, true);
    }

    // From link version 8 on, characters above 0xff are sent as '|' followed by their hex code.
    private String encodeText(String message)
    {
        // linkVersion is 0.0 until it is set, so nothing is encoded before then.
        if (this.getLinkVersion() < 8)
        {
            return message;
        }

        StringBuilder sb = new StringBuilder();
        for (char c : message.toCharArray())
        {
            // Each UTF-16 char is encoded separately, in lowercase hex without padding: U+20AC
            // becomes "|20ac". A literal '|' passes through unchanged.
            if (c > 0xff)
            {
                sb.append("|").append(Integer.toHexString(c));
            }
            else
            {
                sb.append(c);
            }
        }

        return sb.toString();

    }

    /**
     * Sends a message to CAD.
     * 
     * @param json
     *            message to send to CAD
     * @param waitForCompletion
     *            flag to wait until completion of send action
     */
    public void send(String json, boolean waitForCompletion)
    {
        // Only the json part is encoded. The "DO%%" prefix is always sent as it is.
        String message = "DO%%" + encodeText(json);
        try
        {
            server.send(message, waitForCompletion);
            log.info("Sent: {}", message);
        }
        catch (Exception e)
        {
            // The failure is only logged and the caller never sees it. The "Sent" line is
            // logged only when the send succeeds.
            log.error("Send to CAD failed!", e);
        }
    }

    public int getOutPort()
    {
        return outPort;
    }

    public void setOutPort(int outPort)
    {
        this.outPort = outPort;
    }

    public String eval(String javaScript)
            throws SocketTimedOutException, ConnectException
    {
        // Unlike send, eval passes its timeout and connection errors on to the caller.
        return server.eval(javaScript);
    }

    /**
     * Returns the version of the protocol used.
     * 
     * @return The version of the protocol in use.
     */
    protected double getLinkVersion()
    {
        return linkVersion;
    }

    /**
     * Set a new version for protocol use.
     * 
     * @param linkVersion
     *            The version of the protocol currently in use.
     */
    protected void setLinkVersion(double linkVersion)
    {
        this.linkVersion = linkVersion;
    }
}
