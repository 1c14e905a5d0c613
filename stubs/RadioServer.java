/*
 * Stand-in for the radio server that the app's sample stream and M3U playlist addresses point at
 * (the real station is not ours to use). Run from the project root:
 *
 *     java stubs/RadioServer.java [port] [dir]      (defaults: 8000, stubs/www)
 *
 * It listens on the loopback address only and
 *  - serves the files of [dir] (playlist.m3u, song1.wav, song2.wav),
 *  - streams live audio (8 kHz 8-bit mono WAV silence, 64 kbps) at /stream to at most
 *    MAX_LISTENERS listeners at once, each for at most STREAM_SECONDS, counting them (listeners
 *    now, unique addresses, peak),
 *  - answers /7.html with those live figures the way a Shoutcast server does:
 *    currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class RadioServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64; // kbps: 8000 samples a second, one byte each
    static final int STREAM_SECONDS = 600;
    static final String TITLE = "Stand-in Radio - One Second of Silence";

    static int current, peak;
    static final Set<String> unique = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/www").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(MAX_LISTENERS + 4));
        server.createContext("/stream", RadioServer::stream);
        server.createContext("/7.html", ex -> {
            String body;
            synchronized (RadioServer.class) {
                // The server status field is always 1 here, and no song title comes from a source;
                // a Shoutcast server reports 0 while no source is connected.
                body = "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + ","
                        + unique.size() + "," + BITRATE + "," + TITLE + "</body></html>";
            }
            send(ex, HttpURLConnection.HTTP_OK, "text/html", body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getFileName().toString();
            send(ex, HttpURLConnection.HTTP_OK, name.endsWith(".m3u") ? "audio/x-mpegurl"
                    : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream",
                    Files.readAllBytes(file));
        });
        server.start();
        System.out.println("Stand-in radio server on http://localhost:" + port + "/ serving " + root);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head)
                out.write(body);
        }
    }

    static void stream(HttpExchange ex) throws IOException {
        synchronized (RadioServer.class) {
            if (current >= MAX_LISTENERS) {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
                ex.close();
                return;
            }
            current++;
            peak = Math.max(peak, current);
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", "Stand-in Radio");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(wavHeader(Integer.MAX_VALUE - 36));
                byte[] chunk = new byte[BITRATE * 1000 / 8 / 10]; // a tenth of a second
                Arrays.fill(chunk, (byte) 0x80);
                for (int i = 0; i < STREAM_SECONDS * 10; i++) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (RadioServer.class) {
                current--;
            }
            ex.close();
        }
    }

    static byte[] wavHeader(int dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return b.array();
    }
}
