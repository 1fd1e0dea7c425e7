/*
 * Sends URLs of the "renlerex" protocol to a callback. Loading the class installs a factory that
 * hands out one shared handler, and connecting to such a URL passes its full string to the
 * registered callback.
 */
package com.renlerex.webbrowser;

import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;

/**
 * Handler for "renlerex" URLs; opening one passes the URL to the registered callback.
 */
@ExtensionInterface
@SuppressWarnings("restriction")
public class RenlerexURLStreamHandler extends URLStreamHandler {
    static final RenlerexURLStreamHandler handler;
    static {
        // URL accepts a factory only once per JVM, so if a factory was already set elsewhere, this
        // class fails to initialize.
        URL.setURLStreamHandlerFactory(new RenlerexStreamHandlerFactory());
        handler = new RenlerexURLStreamHandler();
    }

    static class RenlerexStreamHandlerFactory implements URLStreamHandlerFactory {
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null for other protocols leaves them to the JDK's default handlers.
            return StringUtils.equals(protocol, "renlerex") ? handler : null;
        }
    }

    static Consumer<String> callback;

    /**
     * Holds one callback, replaced on each call; it must be set before any renlerex URL is
     * connected.
     */
    public static void registerCallback(Consumer<String> callbackFunc) {
        RenlerexURLStreamHandler.callback = callbackFunc;
    }

    @Override
    protected URLConnection openConnection(URL u) {
        return new RenlerexURLConnection(u);
    }

    class RenlerexURLConnection extends URLConnection {

        protected RenlerexURLConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            callback.accept(url.toString());
        }

    }

}
