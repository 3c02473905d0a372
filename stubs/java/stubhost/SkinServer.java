// Stand-in for the skin server: serves NAME.png from a folder on loopback with ETag and
// Last-Modified validators, and prints one line a request (path, code).
// Run: java stubhost.SkinServer PORT FOLDER
package stubhost;

import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

public final class SkinServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), System.out);
    }

    public static HttpServer start(int port, Path folder, PrintStream log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/textures/skins/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring("/textures/skins/".length()));
            int code = 404;
            byte[] body = {};
            if (path.endsWith(".png") && file.getParent().equals(folder) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                String etag = '"' + Integer.toHexString(Arrays.hashCode(body)) + '"';
                Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
                String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
                String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                // If-None-Match wins over If-Modified-Since as HTTP requires, but is compared as
                // one exact string, never a list or *.
                code = (ifNoneMatch != null ? etag.equals(ifNoneMatch) : ifModifiedSince != null
                        && !Instant.from(RFC_1123_DATE_TIME.parse(ifModifiedSince)).isBefore(modified)) ? 304 : 200;
                exchange.getResponseHeaders().set("ETag", etag);
                exchange.getResponseHeaders().set("Last-Modified", RFC_1123_DATE_TIME.format(modified.atOffset(ZoneOffset.UTC)));
            }
            log.println(path + " " + code);
            exchange.sendResponseHeaders(code, code == 200 && body.length > 0 ? body.length : -1);
            if (code == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
