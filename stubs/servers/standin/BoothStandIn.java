/*
 * The constructor starts the server at once and serves both contexts from it. announce() runs a
 * daemon thread that repeats a fixed datagram until stop() clears the volatile flag. Photo names
 * are listed in sorted order. A name is served only if it is in the folder's listing; any other
 * path under /photos gets 404 with no body.
 */
package standin;

import com.dallevel.secondscreen.util.RemotePhotoClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the SLR Booth Pro app, which can't be had here. Over HTTP on RemotePhotoClient.port
 * it answers GET /settings with the settings file (a JSON object), GET /photos with a JSON array
 * of the photo folder's file names and GET /photos/NAME with that file; announce() sends a UDP
 * datagram to RemotePhotoClient.searchPort every second, as the booth does to be found.
 *
 * java -cp target/test-classes standin.BoothStandIn PHOTO_FOLDER SETTINGS_JSON [ANNOUNCE_TO|none] [LISTEN_ON]
 * ANNOUNCE_TO and LISTEN_ON are 127.0.0.1 unless given.
 */
public class BoothStandIn {
    private final HttpServer server;
    private volatile boolean announcing;

    public BoothStandIn(final File photos, final File settings, String listenOn) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(listenOn), RemotePhotoClient.port), 0);
        server.createContext("/settings", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, Files.readAllBytes(settings.toPath()));
            }
        });
        server.createContext("/photos", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String[] names = photos.list();
                Arrays.sort(names);
                if (path.equals("/photos")) {
                    StringBuilder json = new StringBuilder("[");
                    for (String name : names) {
                        json.append(json.length() > 1 ? "," : "").append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                    }
                    send(exchange, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
                } else if (Arrays.asList(names).contains(path.substring("/photos/".length()))) {
                    send(exchange, Files.readAllBytes(new File(photos, path.substring("/photos/".length())).toPath()));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Sends the announcement to the address every second until stop().
     */
    public void announce(final String address) {
        announcing = true;
        Thread announcer = new Thread() {
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    byte[] message = "SLR Booth Pro".getBytes(StandardCharsets.UTF_8);
                    socket.setBroadcast(true);
                    while (announcing) {
                        socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(address), RemotePhotoClient.searchPort));
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        announcer.setDaemon(true);
        announcer.start();
    }

    public void stop() {
        announcing = false;
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String announceTo = args.length > 2 ? args[2] : "127.0.0.1";
        BoothStandIn booth = new BoothStandIn(new File(args[0]), new File(args[1]), args.length > 3 ? args[3] : "127.0.0.1");
        if (!announceTo.equals("none")) {
            booth.announce(announceTo);
        }
        System.out.println("Booth stand-in serving " + args[0] + " on port " + RemotePhotoClient.port + ", announcing to " + announceTo);
    }
}
