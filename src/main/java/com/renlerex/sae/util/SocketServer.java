package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SocketServer is a class that implements a "mailbox" for messages. Messages
 * can be sent to an instance of this class, and at the same time information
 * can be received from it. <br>
 * For sending it uses outport, for receiving it uses inport.
 *
 */
@ExtensionInterface
public class SocketServer implements MessageListener, Serializable, Runnable {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(SocketServer.class);

    private int evalTimeOut = 0; // no timeout when waiting
    private transient PrintStream traceStream = System.out;

    public PrintStream getTraceStream() {
        return traceStream;
    }

    public void setTraceStream(PrintStream traceStream) {
        this.traceStream = traceStream;
    }

    // prints the given line to the trace stream, if one is set
    protected void trace(String s) {
        if (traceStream != null) {
            traceStream.println(s);
        }
    }

    public void setEvalTimeOut(int evalTimeOut) {
        this.evalTimeOut = evalTimeOut;
    }

    // port socket no. used for reading and listening
    private int inSocketNo;

    public int getInPort() {
        return inSocketNo;
    }

    // port socket no. used for writing
    protected int outSocketNo;

    public int getOutPort() {
        return outSocketNo;
    }

    public void setOutPort(int n) {
        outSocketNo = n;
    }

    /**
     * Create and open a new input SocketServer. If the in port is set to zero, the system assigns a value.
     */
    public SocketServer(int newInPort, int newOutPort, String serverName) {
        this.serverName = serverName;
        try {
            setInPort(newInPort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setOutPort(newOutPort);
    }

    private transient volatile ServerSocket serverSocket = null;
    private transient Thread listenerThread;
    private transient AwakenerThread awakenerThread;

    class AwakenerThread extends Thread {
        AwakenerThread(int inSocketNo) {
            super(serverName + " (awakener " + inSocketNo + ")");
        }

        @Override
        public void run() {
            setPriority(Thread.NORM_PRIORITY);
            while (!closed) {
                if (!listenerThread.isAlive() && !closed) {
                    // Started thread has died (silently!) - so must restart
                    listenerThread = new Thread(SocketServer.this, listenerThread.getName());
                    listenerThread.start();
                }
                try {
                    sleep(10000); // (try again in) ten seconds ...
                } catch (InterruptedException ex) {
                    System.err.println("AwakenerThread interrupted!");
                    ex.printStackTrace();
                }
            }
        }
    }

    private final String serverName;

    public void setInPort(int newInPort) throws IOException {
        // Create a new serverSocket using the newInPort, and save that in serverSocket
        ServerSocket oldSocket = serverSocket;
        serverSocket = new ServerSocket(newInPort);
        if (oldSocket != null) {
            oldSocket.close();
        }
        // Create a listenerThread with new port no., if none exists yet, and start it
        if (listenerThread == null) {
            listenerThread = new Thread(this, serverName + " (listener " + newInPort + ")");
            listenerThread.start();
        }
        // Create an awakenerThread with new port no., if none exists yet, and start it
        if (awakenerThread == null) {
            awakenerThread = new AwakenerThread(newInPort);
            awakenerThread.start();
        }
        // save OS assigned value for active listening port
        inSocketNo = serverSocket.getLocalPort();
    }

    private volatile boolean closed = false;

    private transient Vector pendingSockets = new Vector();

    public ServerSocket[] getPendingSockets() {
        return (ServerSocket[]) pendingSockets.toArray(new ServerSocket[0]);
    }

    public String[] reportPendingSockets() {
        ServerSocket[] sockets = getPendingSockets();
        String[] status = new String[sockets.length];
        for (int i = 0; i < sockets.length; i++) {
            status[i] = new String(sockets[i].toString());
        }
        return status;
    }

    public String reportStatus() {
        String status = new String("Running thread is " + (listenerThread.isAlive() ? "alive" : "dead") + "\n"
                                        + "Running thread is " +
                                        (listenerThread.isInterrupted() ? "" : "not ") + "interrupted\n"
                                        + "Pending sockets are \n");
        String[] pendingSocketStatus = reportPendingSockets();
        for (int i = 0; i < pendingSocketStatus.length; i++) {
            status += pendingSocketStatus[i] + "\n";
        }
        return status;
    }

    /**
     * Waits for a connection on the given server socket and reads one message
     * from it. Throws a SocketTimedOutException if no connection is accepted.
     *
     * The string is received as a bytestream. The received string must end with a ";", which
     * indicates that all the bytes in message are sent.
     *
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
    private String awaitReply(ServerSocket aServerSocket) throws SocketTimedOutException {
        Socket client;
        pendingSockets.addElement(aServerSocket);
        logger.info("Listening to local port {}", aServerSocket.getLocalPort());

        byte[] buf = new byte[200]; // read buffer
        String answer; // local copy of the input socket string
        StringBuilder message = new StringBuilder();

        // the input stream of the accepted socket
        InputStream sockReader = null;

        try {
            client = aServerSocket.accept();

        } catch (IOException e) {
            pendingSockets.removeElement(aServerSocket);
            throw new SocketTimedOutException(aServerSocket);
        }
        // get the input stream for it
        try {
            sockReader = client.getInputStream();

            boolean endOfMsgReached = false;
            int nrBytesRead = 0;

            while (!endOfMsgReached) {

                nrBytesRead = sockReader.read(buf); // store output in nrBytesRead so we know how many bytes were read in.

                if (nrBytesRead < 0) { // the sender closed the connection
                    break;
                }

                // now create a new string from the bytearray. The 0 indicates that only the elements 0-nrBytesRead need to be interpreted in order to create the string.
                answer = new String(buf, 0, nrBytesRead);

                if (buf[nrBytesRead - 1] == 59) { // i.e. ";" is the last character in the message
                    endOfMsgReached = true;
                }
                // listen only if not previous message was end
                if (!endOfMsgReached) {
                    message.append(answer); // append the answer string to message
                } else {
                    message.append(answer.substring(0, nrBytesRead - 1)); // strip off the trailing; at the end
                }
            }
            sockReader.close(); // Close the socket at the receiving side
        } catch (IOException e) {
            e.printStackTrace(System.out);
            // the exception reason is given
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace(System.out);
            }
        }

        pendingSockets.removeElement(aServerSocket);

        return message.toString().trim(); // remove leading and trailing white space

    }

    /**
     * Send an outgoing message through the default outgoing port
     * using default values.
     */
    public void send(String mesg) {
        send(mesg, true);
    }

    /**
     * Send an outgoing message through the default outgoing port
     * with given values.
     */
    public void send(String mesg, boolean tryAgain) {
        send(outSocketNo, mesg, tryAgain);
    }

    /**
     * Send an outgoing message through the given outgoing port
     * using default values.
     */
    public static void send(int outPort, String mesg) {
        send(outPort, mesg, true);
    }

    /**
     * Send an outgoing message through the given outgoing port
     * with given values. If tryAgain is set, connecting is retried a limited number of times.
     */
    @SneakyThrows
    public static void send(int outPort, String mesg, boolean tryAgain) {
        Socket socket = null;
        DataOutputStream out = null;
        int nTry = 1;
        while (true) {
            try {
                socket = new Socket("localhost", outPort);
                nTry++;
                break;
            } catch (IOException e) {
                if (tryAgain) {
                    if (nTry++ > 20) {
                        throw e;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                    continue;
                } else {
                    return;
                }
            }
        }

        try {
            // send the message over the output stream of the socket
            out = new DataOutputStream(socket.getOutputStream());
            out.writeBytes(mesg); // write the message over the socket
            out.write(59); // add a ";" at the end of the message
            out.flush();

        } catch (Exception e) {
            String msg;
            if (out != null) {
                msg = out.toString();
            } else {
                msg = "The variable \"out\" is null";
            }
            logger.warn("{}", msg, e);
            logger.warn("{}", mesg);
        } finally {
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Evaluates a string expression in the other side of the
     * socket and returns the value. The SocketServer at the other end always
     * needs to have a message listener to handle the eval messages, or this
     * message will do nothing but requires an answer. In that situation a
     * SocketTimedOutException is thrown.
     *
     *
     * @param msg A message that will be evaluated
     * @return the result of the evaluation
     * @throws SocketTimedOutException if no reply is received in time
     */

    public String eval(String msg)
        throws SocketTimedOutException, java.net.ConnectException {
        ServerSocket callback = null;
        String answer = "";

        try {
            // Create an available port automatically
            callback = new ServerSocket(0);

            // timeout for waiting the reply; zero waits forever
            callback.setSoTimeout(evalTimeOut);

            // now send the message to the other end
            send(wrapEvalMessage(callback.getLocalPort(), msg));

            answer = awaitReply(callback);

            callback.close();
        } catch (ConnectException e) {

            throw e;
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) { // Exception thrown when we couldn't create a serversocket.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SocketTimedOutException) {
                throw (SocketTimedOutException) e;
            }
        } finally {
            if (callback != null && !callback.isClosed()) {
                try {
                    callback.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return answer;
    }

    public void onInput(String inputString) {

        this.fireMessageArrived(new MessageEvent(this, inputString));
    }

    /**
     * Step for inputThread
     */
    @Override
    public void run() {
        while (!closed) {
            String message = null;
            try {
                // start to listen to the serverSocket and wait for a message there.
                message = awaitReply(serverSocket);
                new InputHandler(message);
            } catch (SocketTimedOutException ste) { // if a timeout, fine, continue ..
            } catch (Exception e) {
                System.err.println("Error in message" + message);
                e.printStackTrace();
            }
        }
    }

    public void close() throws IOException {
        closed = true;
        serverSocket.close();
    }

    /** Return client-side eval message wrapper for message */
    protected String wrapEvalMessage(int port, String msg) {
        return "eval" + "%%" + new Integer(port).toString() + "%%" + msg;
    }

    /**
     * Message listener handling
     */

    private transient Vector messageListeners;

    public synchronized void removeMessageListener(MessageListener l) {
        if (messageListeners != null && messageListeners.contains(l)) {
            Vector v = (Vector) messageListeners.clone();
            v.removeElement(l);
            messageListeners = v;
        }
    }

    public synchronized void addMessageListener(MessageListener l) {
        Vector v =
            (messageListeners == null) ? new Vector(2)
                : (Vector) messageListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            messageListeners = v;
        }
    }

    protected void fireMessageArrived(MessageEvent e) {
        if (messageListeners != null) {
            Vector listeners = messageListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((MessageListener) listeners.elementAt(i)).messageArrived(e);
        }
    }

    /**
     * Simply send the incoming message to the Socket Server specified as the default out.
     * This is useful if you are having message that go through multiple socket servers.
     */
    @Override
    public void messageArrived(MessageEvent e) {
        try {
            send(e.getMessage());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /** Facilitates handling of messages */
    class InputHandler implements Runnable {
        private String message;
        private Thread thread;

        InputHandler(String aMessage) {
            message = aMessage;
            thread = new Thread(this, message);
            thread.start();
        }

        @Override
        public void run() {
            onInput(message);
        }
    }

    /**
     * Reinitialize socket when loading from serialized form.
     */
    private void readObject(java.io.ObjectInputStream stream)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        stream.defaultReadObject();
        pendingSockets = new Vector();
        setInPort(inSocketNo);
    }
}
