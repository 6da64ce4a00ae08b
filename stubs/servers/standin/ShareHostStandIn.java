/*
 * Uploaded photos are held in a concurrent map under random UUID keys. The upload handler cuts the
 * "file" part out of the raw body, using the boundary given in Content-Type; an upload with no
 * such part gets 400, and a GET with an unknown key gets 404. The print handler reads the url and
 * printerUrl string fields from the job with a regex and looks the photo up by whatever follows
 * the last ?key= or &key= in url. It always answers 200, with a message naming the outcome.
 */
package standin;

import com.dallevel.secondscreen.rest.PhotoShareClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the photo share host (PhotoShareClient.baseUrl), which can't be had here. HTTPS on
 * 127.0.0.1 with the certificate in the key store that the build makes (target/share-host.jks);
 * the app reaches it through a hosts file that points photos.share-host.example at this machine
 * and a trust store that holds the certificate (the JVM settings in pom.xml).
 *   POST /rest/multipart, part "file": keeps the photo, answers its link as a JSON string.
 *   GET /rest/multipart?key=KEY: answers the photo kept under KEY.
 *   POST /rest/print, a PrintJob as JSON: answers a PrintOutput that tells what was sent where.
 * Photos are kept in memory while it runs.
 *
 * java -cp target/test-classes standin.ShareHostStandIn target/share-host.jks [PORT]   (443 unless given)
 */
public class ShareHostStandIn {
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public ShareHostStandIn(String keyStore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream(keyStore), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rest/multipart", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (exchange.getRequestMethod().equals("GET")) {
                    String query = exchange.getRequestURI().getQuery();
                    byte[] photo = query == null ? null : photos.get(query.replaceFirst("^key=", ""));
                    send(exchange, photo == null ? 404 : 200, photo == null ? new byte[0] : photo);
                    return;
                }
                byte[] photo = filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                if (photo == null) {
                    send(exchange, 400, new byte[0]);
                    return;
                }
                String key = UUID.randomUUID().toString();
                photos.put(key, photo);
                send(exchange, 200, ("\"" + PhotoShareClient.baseUrl + "/multipart?key=" + key + "\"").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/rest/print", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String job = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String url = field(job, "url");
                byte[] photo = photos.get(url.replaceFirst(".*[?&]key=", ""));
                String message = photo == null ? "No photo at " + url : "Sent " + photo.length + " bytes to " + field(job, "printerUrl");
                send(exchange, 200, ("{\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /**
     * The body of the multipart part named "file", or null.
     */
    private static byte[] filePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int part = text.indexOf("name=\"file\"");
        int start = text.indexOf("\r\n\r\n", Math.max(part, 0)) + 4;
        int end = text.indexOf(delimiter, start);
        return part < 0 || start < 4 || end < 0 ? null : text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The string value of a field of a flat JSON object, with its escapes undone; "" when absent.
     */
    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!value.find()) {
            return "";
        }
        Matcher escape = Pattern.compile("\\\\(u([0-9a-fA-F]{4})|.)").matcher(value.group(1));
        StringBuffer text = new StringBuffer();
        while (escape.find()) {
            String c = escape.group(2) != null ? String.valueOf((char) Integer.parseInt(escape.group(2), 16)) : escape.group(1);
            escape.appendReplacement(text, Matcher.quoteReplacement(c));
        }
        return escape.appendTail(text).toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new ShareHostStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Photo share host stand-in on 127.0.0.1:" + (args.length > 1 ? args[1] : "443"));
    }
}
