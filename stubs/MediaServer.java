/*
 * MediaServer: a stand-in, for local runs, for the remote web server and the Shoutcast server that the app's playlists
 * name (http://127.0.0.1:8765/...). It is not part of the app and not in its build.
 *
 * - GET /<name> serves stubs/media/<name> (404 for a missing file; no path leaves that folder).
 * - GET /live is a Shoutcast-like live stream: it loops stubs/media/live.wav (its header once, then its audio data
 *   endlessly) to each listener, paced at the file's byte rate, until the listener disconnects.
 * - GET /7.html is the Shoutcast v1 status page, computed from the stream's own counts:
 *   <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *
 * Run it from the repository root with the JDK's single-file launcher: java stubs/MediaServer.java [port]
 * It listens on 127.0.0.1, port 8765 unless a port is given.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {
    static final Path MEDIA = Path.of("stubs", "media").toAbsolutePath().normalize();
    static final String LIVE_FILE = "live.wav";
    static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;

    private final byte[] streamHeader; // the looped file's header, its sizes set to "endless"
    private final byte[] audio; // the looped file's audio data
    private final int byteRate;
    private final int blockAlign;
    private final int bitrate; // kbit/s
    private final String songTitle;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        MediaServer media = new MediaServer(MEDIA.resolve(LIVE_FILE));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", media::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // each listener of /live holds a thread
        server.start();
        System.out.println("MediaServer: http://127.0.0.1:" + port + "/ serves " + MEDIA + "; /live loops "
                + LIVE_FILE + " (" + media.bitrate + " kbit/s, \"" + media.songTitle + "\"); /7.html is its status");
    }

    /** Reads the looped WAV file: its fmt chunk (byte rate), its LIST/INFO title (INAM) and its data chunk. */
    MediaServer(Path live) throws IOException {
        byte[] bytes = Files.readAllBytes(live);
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (!chunkId(wav, 0).equals("RIFF") || !chunkId(wav, 8).equals("WAVE")) {
            throw new IOException(live + " is not a WAV file");
        }
        int rate = 0, align = 1, dataStart = -1, dataLength = 0;
        String title = null;
        for (int at = 12; at + 8 <= bytes.length && dataStart < 0; ) {
            String id = chunkId(wav, at);
            int size = wav.getInt(at + 4);
            if (id.equals("fmt ")) {
                rate = wav.getInt(at + 16);
                align = wav.getShort(at + 20);
            } else if (id.equals("LIST") && chunkId(wav, at + 8).equals("INFO")) {
                title = infoName(wav, at + 12, at + 8 + size);
            } else if (id.equals("data")) {
                dataStart = at + 8;
                dataLength = Math.min(size, bytes.length - dataStart);
            }
            at += 8 + size + (size & 1);
        }
        if (rate <= 0 || dataStart < 0 || dataLength <= 0) {
            throw new IOException(live + " has no fmt or data chunk");
        }
        byteRate = rate;
        blockAlign = Math.max(1, align);
        bitrate = rate * 8 / 1000;
        audio = Arrays.copyOfRange(bytes, dataStart, dataStart + dataLength);
        ByteBuffer header = ByteBuffer.wrap(Arrays.copyOf(bytes, dataStart)).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(4, -1).putInt(dataStart - 4, -1); // RIFF and data sizes 0xFFFFFFFF: a stream without end
        streamHeader = header.array();
        songTitle = title != null ? title : live.getFileName().toString().replaceFirst("\\.[^.]*$", "");
    }

    private static String chunkId(ByteBuffer wav, int at) {
        return at + 4 <= wav.limit() ? new String(wav.array(), at, 4, StandardCharsets.US_ASCII) : "";
    }

    /** The INAM (title) entry of a LIST/INFO chunk between from and to, or null. */
    private static String infoName(ByteBuffer wav, int from, int to) {
        for (int at = from; at + 8 <= Math.min(to, wav.limit()); ) {
            int size = wav.getInt(at + 4);
            if (chunkId(wav, at).equals("INAM")) {
                String name = new String(wav.array(), at + 8, Math.min(size, wav.limit() - at - 8), StandardCharsets.UTF_8);
                return name.replace("\0", "").trim();
            }
            at += 8 + size + (size & 1);
        }
        return null;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/live")) {
            serveLive(exchange);
        } else if (path.equals("/7.html")) {
            String status;
            synchronized (this) {
                status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                        + "," + bitrate + "," + songTitle;
            }
            send(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
        } else {
            Path file = MEDIA.resolve(path.substring(1)).normalize();
            if (!file.startsWith(MEDIA) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found: " + path + "\n");
            } else {
                send(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
            }
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        boolean full;
        synchronized (this) {
            full = currentListeners >= MAX_LISTENERS;
            if (!full) {
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                uniqueListeners.add(client);
            }
        }
        if (full) {
            send(exchange, 503, "text/plain", "Server full: " + MAX_LISTENERS + " listeners\n");
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0); // chunked, without end
            out.write(streamHeader);
            int chunk = Math.max(blockAlign, byteRate / 10 / blockAlign * blockAlign); // a tenth of a second
            long start = System.nanoTime(), sent = 0;
            for (int at = 0; ; ) {
                int length = Math.min(chunk, audio.length - at);
                out.write(audio, at, length);
                out.flush();
                sent += length;
                at = (at + length) % audio.length;
                long wait = start + sent * 1_000_000_000L / byteRate - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            }
        } catch (IOException | InterruptedException disconnected) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        String extension = lower.substring(lower.lastIndexOf('.') + 1);
        switch (extension) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "m3u": return "audio/x-mpegurl";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
