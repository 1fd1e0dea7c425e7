package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * This is a utility class for opening an URL in the system's browser.
 */
@ExtensionInterface
public class BrowserLauncher {

    /**
     * The help viewer started last. The next .chm request destroys it first, so only one viewer
     * started here is left running.
     */
    private static Process lastProcess;

    /**
     * Private constructor disables instantiation.
     */
    private BrowserLauncher() {
    }

    /**
     * Converts a file into a file URL, encoding white-spaces as %20
     * and replacing backslashes with forward slashes.
     */
    public static URL converToURL(File file) throws MalformedURLException {

        String filePathStr = file.getAbsolutePath();
        // Replace white-spaces with %20
        for (int indexOfWS = filePathStr.indexOf(' ');
             indexOfWS > 0;
             indexOfWS = filePathStr.indexOf(' ')) {

            // Each pass replaces the first remaining space, so "C:\My Docs\a b.txt" becomes
            // "C:\My%20Docs\a%20b.txt". No other characters are encoded.
            filePathStr = filePathStr.substring(0, indexOfWS) + "%20" + filePathStr.substring(indexOfWS + 1);
        }
        filePathStr = filePathStr.replace('\\', '/');
        return new URL("file", "/", filePathStr);
    }

    /**
     * Opens a file using the default program of the operation system. Uses java.awt.Desktop.
     * 
     * @param file The file
     */
    public static void openURL(File file) throws IOException {
        try {
            Desktop.getDesktop().open(file);
        } catch (Throwable throwable) {
            // Checked exceptions such as IOException reach the caller unchanged and unwrapped.
            throw sneakyThrow(throwable);
        }
    }
    
    /**
     * Opens the specified URL in browser. Uses java.awt.Desktop.
     */
    public static void openURL(String url) throws IOException {
        try {
            if (url != null) {
                url = url.trim();
            }

            // On Windows, compiled help URLs containing "::" are opened with hh.exe instead of the
            // browser.
            if (Utils.isWindows && url.contains(".chm") && url.contains("::")) {
                // We need to make sure that no file access protocol exists
                if (url.contains("::") && url.startsWith("file:///"))  {
                    url = url.substring(8, url.length());
                }
                
                if (lastProcess != null) {
                    lastProcess.destroy();
                    lastProcess = null;
                }
                lastProcess = Runtime.getRuntime().exec("hh.exe " + url);
            } else {
                try {
                    URI uri = new URI(url);
                    String scheme = uri.getScheme();
                    if (scheme == null || scheme.isEmpty()) {
                        uri = new URI("http://" + url);
                    }
                    Desktop.getDesktop().browse(uri);
                } catch (URISyntaxException e) {
                    // Malformed URLs are reported to the caller as an IOException.
                    throw new IOException("Malformed URL: " + url, e);
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Because of erasure the cast is never checked, so any Throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)"; the
        // method never returns.
        throw (T) throwable;
    }
}
