/*
 * Stand-in for the vendor's sign-in and licence server, which cannot be had. It answers the
 * program's licensing clients on this machine (the default of the settings
 * com.renlerex.os.backend_url and com.renlerex.smp.ssc_url is http://localhost:8089) and always
 * refuses: its login page accepts no credentials and issues no token, and every licence, key,
 * certificate, check-out, borrowing and account request is answered 401 Unauthorized. It tells the
 * client that the new sign-in is in use and keeps the login page's viewer button, so a refused
 * user can start the free viewer.
 *
 * Start: java -cp <classes> signinserver.SignInServerStandIn [port]
 */
package signinserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in server.
 */
public final class SignInServerStandIn
{
    public static final int DEFAULT_PORT = 8089;

    private SignInServerStandIn()
    {
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Sign-in server stand-in (refuses everything) on http://localhost:" + port);
    }

    /**
     * Starts the server on the loopback interface; port 0 picks a free port.
     */
    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SignInServerStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/auth/state"))
        {
            send(exchange, 200, "text/plain", "new");
        }
        else if (path.endsWith("/login") && "GET".equals(exchange.getRequestMethod()) && !path.contains("/ssc/"))
        {
            send(exchange, 200, "text/html", loginPage(query(exchange), false));
        }
        else if (path.endsWith("/login") && !path.contains("/ssc/"))
        {
            // The form is answered with the page again, saying the sign-in was refused.
            send(exchange, 200, "text/html", loginPage(query(exchange), true));
        }
        else
        {
            send(exchange, 401, "application/json", "{\"error\":\"refused\"}");
        }
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> result = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    /**
     * The login form; it posts back to itself and is always refused. The button that the client
     * passes (button-url, button-text) is kept on the page.
     */
    private static String loginPage(Map<String, String> query, boolean refused)
    {
        String buttonUrl = escape(query.getOrDefault("button-url", ""));
        String buttonText = escape(query.getOrDefault("button-text", ""));
        String back = "?button-url=" + escape(urlEncode(query.getOrDefault("button-url", ""))) + "&amp;button-text="
            + escape(urlEncode(query.getOrDefault("button-text", "")));
        StringBuilder page = new StringBuilder("<html><body style=\"font-family: sans-serif\"><h2>Sign in</h2>");
        if (refused)
        {
            page.append("<p style=\"color: red\">Sign-in refused: this server issues no login and no licence.</p>");
        }
        page.append("<form method=\"post\" action=\"login").append(back).append("\">")
            .append("<p>Email <input name=\"email\"></p><p>Password <input type=\"password\" name=\"password\"></p>")
            .append("<p><input type=\"submit\" value=\"Sign in\"></p></form>");
        if (!buttonUrl.isEmpty())
        {
            page.append("<p><a href=\"").append(buttonUrl).append("\">").append(buttonText).append("</a></p>");
        }
        return page.append("</body></html>").toString();
    }

    private static String urlEncode(String s)
    {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
