// Stand-in for the quotes server that the app's URLs name, which can't be had here: a small HTTP
// server on 127.0.0.1 that serves a folder of SuccessQuotes-NN.jpg images under
// /android/successQuotes/images/ and answers /android/successQuotes/count.jsp with how many such
// images the folder holds. The app's URLs stay as written: point the JVM's http.proxyHost and
// http.proxyPort at this server, which answers those proxy-form requests itself.
package quotesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class QuotesServer {
    private static final String IMAGE = "SuccessQuotes-\\d+\\.jpg";

    /** Every request answered, as the URI it asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    /** The system properties before useAsProxy, put back by stop. */
    private Properties before;

    public QuotesServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/android/successQuotes/count.jsp", exchange -> {
            String[] images = folder.list((dir, name) -> name.matches(IMAGE));
            answer(exchange, 200, String.valueOf(images == null ? 0 : images.length).getBytes("UTF-8"));
        });
        server.createContext("/android/successQuotes/images/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (file.getName().matches(IMAGE) && file.isFile()) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy at this server, so the app's URLs reach it, until stop(). */
    public void useAsProxy() {
        before = (Properties) System.getProperties().clone();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        server.stop(0);
        if (before != null) {
            System.setProperties(before);
        }
    }

    private void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Serves a folder of images: QuotesServer [folder] [port]. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/images");
        QuotesServer quotesServer = new QuotesServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + folder + " on 127.0.0.1:" + quotesServer.getPort()
                + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + quotesServer.getPort());
    }
}
