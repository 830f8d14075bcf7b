/*
 * Stand-in for the panorama site the app reads (iApp.baseUrl), which can't be
 * had here: a small HTTP server on loopback that serves, under /vr/, what the
 * app asks for, built from a catalogue file (stubs/site/catalogue.txt):
 *   MainList.asp       count, then per category: id, "name,version"
 *   {id}_SubList.asp   count, then per panorama of that category: id, name, path
 *   any other path     the file of that name beside the catalogue
 *                      (MImages/{id}.png, SImages/{id}.png, the panorama JPEGs)
 * Fields are separated by \u0007. The catalogue is read at every request.
 * Each request is printed as "GET /vr/...".
 *
 * Run: java stubs/PanoramaSite.java PORT [CATALOGUE]   (PORT 0 takes a free one)
 * then point the app at http://127.0.0.1:PORT/vr/ through its Base-URL property.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PanoramaSite {
    public static void main(String[] args) throws IOException {
        Path catalogue = Paths.get(args.length > 1 ? args[1] : "stubs/site/catalogue.txt").toAbsolutePath();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/vr/", exchange -> serve(exchange, catalogue));
        server.start();
        System.out.println("panorama site on http://127.0.0.1:" + server.getAddress().getPort() + "/vr/");
    }

    static void serve(HttpExchange exchange, Path catalogue) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/vr/".length());
        System.out.println("GET /vr/" + name);
        List<String[]> entries = read(catalogue);
        byte[] body = null;
        if (name.equals("MainList.asp")) {
            body = list(entries, "category", null);
        } else if (name.endsWith("_SubList.asp")) {
            String category = name.substring(0, name.length() - "_SubList.asp".length());
            if (find(entries, "category", category) != null) {
                body = list(entries, "panorama", category);
            }
        } else {
            Path file = catalogue.resolveSibling(name).normalize();
            if (file.startsWith(catalogue.getParent()) && Files.isRegularFile(file) && !file.equals(catalogue)) {
                body = Files.readAllBytes(file);
            }
        }
        if (body == null) {
            body = "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The category list, or the panoramas of one category, as the app parses them.
    static byte[] list(List<String[]> entries, String kind, String category) {
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (String[] e : entries) {
            if (!e[0].equals(kind) || (category != null && !e[2].equals(category))) {
                continue;
            }
            count++;
            if (category == null) {
                text.append('\u0007').append(e[1]).append('\u0007').append(e[2]).append(',').append(e[3]);
            } else {
                text.append('\u0007').append(e[1]).append('\u0007').append(e[3]).append('\u0007').append(e[4]);
            }
        }
        return (count + text.toString()).getBytes(StandardCharsets.UTF_8);
    }

    static String[] find(List<String[]> entries, String kind, String id) {
        for (String[] e : entries) {
            if (e[0].equals(kind) && e[1].equals(id)) {
                return e;
            }
        }
        return null;
    }

    static List<String[]> read(Path catalogue) throws IOException {
        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                entries.add(line.split("\\s+"));
            }
        }
        return entries;
    }
}
