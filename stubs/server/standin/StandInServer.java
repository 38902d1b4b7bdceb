/*
 * Stand-in for the SDK's tracking and config server, which is not reachable here. It holds one app
 * id, its secret key and a banner, read from a small properties file, and does the checks itself:
 * "?do=app.getInfo" answers returnCode 1 with the banner only when the appId is known and the
 * authCode is the md5 hex of "app_getInfo_<secret>_<appId>" (with no result when the file has no
 * banner); "tracking.php?do=log.submit" checks the appId, records and prints each event with all
 * its parameters, and answers "app_start" with a new sessionId. Anything else is answered 404.
 * Start: java stubs/server/standin/StandInServer.java <port> [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StandInServer {
    private final Properties data;
    private final HttpServer server;
    /** Every request the server got, as its decoded query parameters in order. */
    private final List<Map<String, String>> requests = new ArrayList<>();

    public StandInServer(int port, Properties data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public static Properties load(String file) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            data.load(in);
        }
        return data;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", image());
            return;
        } else if (path.endsWith(".html")) {
            send(exchange, 200, "text/html", ("<html><body><h1>" + data.getProperty("banner.name")
                    + "</h1><a href=\"banner.png\" download>Download</a></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/") && "app.getInfo".equals(query.get("do"))) {
            body = appInfo(query);
        } else if (path.equals("/tracking.php") && "log.submit".equals(query.get("do"))) {
            body = logSubmit(query);
        } else {
            body = "{\"returnCode\":0,\"returnMessage\":\"unknown request\"}";
            status = 404;
        }
        synchronized (this) {
            requests.add(query);
        }
        System.out.println("[stand-in server] " + path + " " + query + " -> " + body);
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private String appInfo(Map<String, String> query) {
        String appId = data.getProperty("appId");
        if (!appId.equals(query.get("appId"))) {
            return "{\"returnCode\":2,\"returnMessage\":\"unknown appId\"}";
        }
        String expected = md5Hex("app_getInfo_" + data.getProperty("secretKey") + "_" + appId);
        if (!expected.equals(query.get("authCode"))) {
            return "{\"returnCode\":3,\"returnMessage\":\"wrong authCode\"}";
        }
        if (data.getProperty("banner.image") == null) {
            return "{\"returnCode\":1}";
        }
        return "{\"returnCode\":1,\"result\":{\"banner\":{\"action\":" + quote(data.getProperty("banner.action"))
                + ",\"link\":" + quote(served(data.getProperty("banner.link"))) + ",\"image\":" + quote(served(data.getProperty("banner.image")))
                + ",\"name\":" + quote(data.getProperty("banner.name")) + "}}}";
    }

    /** A relative link or image of the data file is one that this server serves. */
    private String served(String address) {
        return address.contains("://") ? address : url() + address;
    }

    private String logSubmit(Map<String, String> query) {
        if (!data.getProperty("appId").equals(query.get("appId"))) {
            return "{\"returnCode\":2,\"returnMessage\":\"unknown appId\"}";
        }
        if ("app_start".equals(query.get("type"))) {
            return "{\"returnCode\":1,\"result\":{\"sessionId\":" + quote(UUID.randomUUID().toString()) + "}}";
        }
        return "{\"returnCode\":1}";
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A plain solid 800x400 rectangle, so the banner has a 2:1 image to load. */
    private static byte[] image() throws IOException {
        BufferedImage image = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 800; x++) {
                image.setRGB(x, y, new Color(30, 90, 200).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]),
                load(args.length > 1 ? args[1] : "stubs/server/server.properties"));
        System.out.println("[stand-in server] listening on " + server.url());
    }
}
