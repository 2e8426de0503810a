// Stand-in for the maker's app-init and analytics servers (see README), which are not here. It
// serves POST /appinit and /analytics through the project's own servercom protocol classes. Its
// settings (a properties file, or the Properties given to start):
//   current_version  the version clients should run ("" offers and forces no update)
//   ticker_text      HTML shown on the main screen
//   log_server       where clients send their session records
//   force_update     true: a client that is not on current_version must update first
//   analytics_out    file the received session records are appended to (default: stdout)
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServer
//      -Dexec.args="PORT [SETTINGS_FILE]"
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import net.ralbevio.netlog.NetLog;
import net.ralbevio.servercom.AnalyticsPayload;
import net.ralbevio.servercom.AppInit;
import net.ralbevio.servercom.ServerClientInteraction;
import net.ralbevio.servercom.ServerClientInteraction.TransactionType;

public class StubServer {

    public static HttpServer start(int port, Properties settings) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/appinit", exchange -> serve(exchange, new AppInit(), settings));
        server.createContext("/analytics", exchange -> serve(exchange, new AnalyticsPayload(""), settings));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, ServerClientInteraction interaction,
                              Properties settings) throws IOException {
        try {
            TransactionType type = interaction.serverDecodeRequest(exchange.getRequestBody());
            if (interaction instanceof AppInit) {
                AppInit appInit = (AppInit) interaction;
                String current = settings.getProperty("current_version", "");
                appInit.setIpAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
                appInit.setServerTime(System.currentTimeMillis());
                appInit.setCurVersion(current);
                appInit.setTickerText(settings.getProperty("ticker_text", ""));
                appInit.setLogServer(settings.getProperty("log_server", NetLog.DEFAULT_SERVER));
                appInit.setForceUpdate(Boolean.parseBoolean(settings.getProperty("force_update"))
                        && !current.isEmpty() && !current.equals(appInit.getAppVersion()));
            } else {
                writeRecord(((AnalyticsPayload) interaction).getSessionRecord().formatText(), settings);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            interaction.serverEncodeResponse(response, type);
            exchange.sendResponseHeaders(200, response.size());
            exchange.getResponseBody().write(response.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static synchronized void writeRecord(String text, Properties settings) throws IOException {
        String file = settings.getProperty("analytics_out");
        if (file == null) {
            System.out.println(text);
            return;
        }
        try (PrintStream out = new PrintStream(new FileOutputStream(file, true), true)) {
            out.println(text);
        }
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        if (args.length > 1) {
            try (FileInputStream in = new FileInputStream(args[1])) {
                settings.load(in);
            }
        }
        start(Integer.parseInt(args[0]), settings);
        System.out.println("Stub server on 127.0.0.1:" + args[0]);
    }
}
