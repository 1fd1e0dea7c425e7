/*
 * Runs a server-socket loop on its own thread. It accepts one ArchiCAD connection at a time, wraps
 * that connection's input stream (with logging if enabled) and drives ArchiCadMessageCompiler over
 * it through static calls. After a parse or token error, the input is skipped to the next ';' and
 * the parser is reset on the same stream. When the stream ends, the client socket is closed and
 * the loop waits for a new connection. stop() clears the volatile running flag and closes both
 * sockets, so a blocked accept or read fails and run exits. reconfigureCharset can switch the
 * parser's charset while it is reading, using the shared input and charset fields.
 */
package com.renlerex.sae.cad;

import com.renlerex.sae.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Separate thread for reading the ArchiCad messages
 */
class ArchiCadSocketReader implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ArchiCadSocketReader.class);

    /**
     * Set by run and closed by stop; closing it breaks the blocking accept call.
     */
    ServerSocket serverSocket = null;
    private volatile boolean running = true;
    /**
     * Volatile because the reader thread writes it while stop may close it from another thread.
     */
    private volatile Socket clientSocket = null;
    private final boolean logTraffic;
    private final int port;
    /**
     * Built once on the first connection; every later charset or stream change goes through the
     * static ReInit.
     */
    private ArchiCadMessageCompiler messageCompiler = null;
    /**
     * Used until reconfigureCharset detects a different one.
     */
    private String charset = "UTF-8";
    private InputStream input = null;

    ArchiCadSocketReader(int port, boolean logTraffic) {
        this.port = port;
        this.logTraffic = logTraffic;
    }

    void reconfigureCharset(String archiCadVersion) {
        // Only versions below 7.0 are re-detected: "6.5" triggers detection, while "7.0" keeps the
        // current charset. A non-numeric string throws NumberFormatException.
        if (Double.parseDouble(archiCadVersion) < 7.0) {
            String chs = detectCharset();
            // The parser is reset only when the detected name differs from the charset in use.
            if (!chs.equals(charset)) {
                charset = chs;
                try {
                    initCompiler();
                } catch (UnsupportedEncodingException | InstantiationException e) {
                    logger.error("Compiler could not be reinitialized", e);
                }
            }
        }
    }

    public void stop() {
        if (running) {
            if (serverSocket != null) {
                try {
                    // Cleared before closing so the SocketException raised in run's accept is
                    // treated as expected and not logged.
                    running = false;
                    serverSocket.close();
                } catch (SocketException ex) {
                    // Ignore
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Also reached when run has not yet created the server socket; the client connection
            // is closed either way.
            running = false;
            closeClientSocket();
        }
    }

    private String detectCharset() {
        // The ArchiCADCharset system property overrides the locale-based guess.
        String cs = System.getProperty("ArchiCADCharset", null);
        if (cs == null) {
            // Guess the charset
            String lang = Locale.getDefault().getLanguage();
            boolean isJa = "ja".equals(lang);
            boolean isFiOrFr = "fi".equals(lang) || "fr".equals(lang);

            // Guess it
            if (Utils.isMac) {
                if (isFiOrFr) {
                    cs = "x-MacRoman";
                } else if (isJa) {
                    cs = "Shift_JIS";
                }
            } else {
                if (isJa && Utils.isWindows) {
                    cs = "windows-31j";
                }
            }
        }
        if (cs == null) {
            cs = Charset.defaultCharset().name();
        }
        return cs;
    }
    private void initCompiler() throws UnsupportedEncodingException, InstantiationException {
        // The first call constructs the parser on the current input; later calls rebind it to the
        // stream and charset with ReInit.
        if (messageCompiler == null) {
            logger.info("Set ArchiCAD Link Charset: {}", charset);
            messageCompiler = new ArchiCadMessageCompiler(input, charset);
        } else {
            logger.info("Changed ArchiCAD Link Charset: {}", charset);
            ArchiCadMessageCompiler.ReInit(input, charset);
        }
    }

    /**
     * Main loop for reading the commands from the ArchiCad and executing them.
     * The communication is based on a server socket that ArchiCad connects to.
     * On a parse error the input is skipped up to the next ';' and the
     * compiler is reinitialized.
     */
    @Override
    public void run() {
        try {
            // If the port cannot be bound, the IOException ends run through the outer handlers.
            serverSocket = new ServerSocket(port);
            Socket socket = null;
            while (running) {
                try {
                    //
                    // Restart connection on disconnection.
                    if (socket == null || socket.isClosed()) {
                        // Wait for ArchiCAD to connect
                        socket = serverSocket.accept();
                        // Stored so stop and skipToSemicolon can close this connection from
                        // outside the loop.
                        clientSocket = socket;
                        if (NewArchiCadInterface.logInput) {
                            input = new LoggingInputStream(socket.getInputStream(),
                                    NewArchiCadInterface.logFile, 80);
                        } else {
                            input = socket.getInputStream();
                        }
                        // Must come after input is assigned so the parser reads from the newly
                        // accepted stream.
                        initCompiler();
                    }
                    // Blocks on socket reads. When stop or skipToSemicolon closes the socket, the
                    // next iteration sees isClosed and accepts again, or leaves the loop if
                    // stopped.
                    ArchiCadMessageCompiler.message();
                } catch (ParseException e) {
                    // Parse errors after stop come from the closed stream and are dropped
                    // silently.
                    if (running) {
                        e.printStackTrace();
                        // Resynchronizes on the next ';' message boundary. If the stream ends
                        // first, the socket is closed and a new connection is awaited.
                        skipToSemicolon(input);
                        ArchiCadMessageCompiler.ReInit(input, charset);
                    }
                } catch (TokenMgrError e) {
                    e.printStackTrace();
                    skipToSemicolon(input);
                    ArchiCadMessageCompiler.ReInit(input, charset);
                } catch (InstantiationException e) {
                    logger.error("Compiler can not be reinitialized", e);
                }
            }
        } catch (SocketException ex) {
            // Both exits end the loop. The SocketException is reported only while still running;
            // after stop it is expected.
            if (running) {
                logger.error("ArchiCAD link socket failed", ex);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The client connection is closed on every exit path of run.
            closeClientSocket();
        }
    }

    private void closeClientSocket() {
        // A local copy of the volatile field, so the null check and the close act on the same
        // socket.
        Socket s = clientSocket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Reads byte by byte. End of stream (-1) casts to char 0xFFFF, never ';', so the explicit -1
     * test ends the loop.
     */
    private void skipToSemicolon(InputStream in) {
        try {
            int c;
            do {
                c = in.read();
            } while ((char) c != ';' && c != -1);
            if (c == -1) {
                closeClientSocket();
            }
        } catch (IOException e) {
            // An IOException is only printed; the socket is left open.
            e.printStackTrace();
        }
    }
}
