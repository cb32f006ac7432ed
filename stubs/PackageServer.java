/*
 * Stand-in for the package server: the JSON index at MainActivity's json_url and the
 * zips it lists, computed from a folder of *.zip files (JDK only).
 * Start: java stubs/PackageServer.java <folder of zips> <port>
 * The app reaches it through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Each request for a path ending in /gms/ptt.txt rebuilds the JSON index from the folder's current
 * listing, keying each zip by its name without .zip and deriving its version from modification
 * time and length, so replacing a file changes its version; any other path serves the named zip,
 * honouring only open-ended "bytes=N-" ranges with a 206.
 */
public class PackageServer {
    public static void main(String[] args) throws IOException {
        final File folder = new File(args[0]);
        final int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("/gms/ptt.txt")) {
                    sendIndex(exchange, folder, port);
                } else {
                    sendZip(exchange, new File(folder, path.substring(path.lastIndexOf('/') + 1)));
                }
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
    }

    private static void sendIndex(HttpExchange exchange, File folder, int port) throws IOException {
        StringBuilder json = new StringBuilder("{");
        File[] files = folder.listFiles();
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".zip")) {
                continue;
            }
            if (json.length() > 1) {
                json.append(",");
            }
            json.append("\"").append(name.substring(0, name.length() - 4)).append("\":{")
                    .append("\"url\":\"http://127.0.0.1:").append(port).append("/").append(name).append("\",")
                    .append("\"version\":\"").append(file.lastModified()).append("-").append(file.length()).append("\",")
                    .append("\"size\":").append(file.length()).append("}");
        }
        byte[] body = json.append("}").toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void sendZip(HttpExchange exchange, File file) throws IOException {
        if (!file.getName().endsWith(".zip") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            exchange.sendResponseHeaders(206, length - start);
        } else {
            exchange.sendResponseHeaders(200, length);
        }
        FileInputStream in = new FileInputStream(file);
        try {
            in.skip(start);
            in.transferTo(exchange.getResponseBody());
        } finally {
            in.close();
        }
    }
}
