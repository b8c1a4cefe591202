/*
 * Stand-in for the app's outside content server (the playlist's audio files and its radio
 * stream), for this machine. A small HTTP server on localhost that serves:
 *   /audio/NAME.mp3  an audio file, audio/mpeg: an ID3v2.3 tag (title NAME, ARTIST, ALBUM, YEAR)
 *                    and silent MPEG-1 Layer III frames
 *   /radio           a radio stream, audio/mpeg, named STATION (icy-name); to a client that sends
 *                    "Icy-MetaData: 1" it carries a metadata block (StreamTitle) every META_INT
 *                    bytes of audio; it ends after STREAM_BLOCKS blocks
 *   /                an HTML page that links them
 * Start it: java stubs/ContentServer.java [port]   (port 8089 by default, as the app's
 * content_server setting says). The tests start it in-process on a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String ARTIST = "Content Server";
    public static final String ALBUM = "Stubs";
    public static final String YEAR = "2026";
    public static final String STATION = "Stub Radio";
    public static final String[] STREAM_TITLES = { "Morning news", "Afternoon jazz", "Evening talk" };
    public static final int META_INT = 8192;
    public static final int STREAM_BLOCKS = 64;
    // Silent frames in each file
    private static final int FILE_FRAMES = 100;
    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding: 417 bytes a frame
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    public ContentServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::page);
        server.createContext("/audio/", this::audio);
        server.createContext("/radio", this::radio);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void page(final HttpExchange exchange) throws IOException {
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        final String html = "<html><body><h1>" + STATION + "</h1><ul>"
                + "<li><a href=\"/audio/morning.mp3\">morning.mp3</a></li>"
                + "<li><a href=\"/audio/evening.mp3\">evening.mp3</a></li>"
                + "<li><a href=\"/radio\">radio</a></li></ul></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void audio(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (!path.endsWith(".mp3")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        final String title = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(id3(title));
        for (int i = 0; i < FILE_FRAMES; i++)
            file.write(FRAME);
        send(exchange, 200, "audio/mpeg", file.toByteArray());
    }

    private void radio(final HttpExchange exchange) throws IOException {
        final boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", STATION);
        if (metadata)
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        exchange.sendResponseHeaders(200, 0);

        try (OutputStream out = exchange.getResponseBody()) {
            final byte[] audio = new byte[META_INT];
            for (int i = 0; i < audio.length; i++)
                audio[i] = FRAME[i % FRAME.length];
            for (int block = 0; block < STREAM_BLOCKS; block++) {
                out.write(audio);
                if (metadata)
                    out.write(metadataBlock(STREAM_TITLES[block / 8 % STREAM_TITLES.length]));
                out.flush();
            }
        } catch (final IOException e) {
            // The client has stopped listening
        }
    }

    /** A metadata block: its length in 16-byte units, then StreamTitle='...'; padded with zeros. */
    static byte[] metadataBlock(final String title) {
        final byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        final int units = (text.length + 15) / 16;
        final byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** An ID3v2.3 tag with the title, artist, album and year. */
    static byte[] id3(final String title) throws IOException {
        final ByteArrayOutputStream frames = new ByteArrayOutputStream();
        final String[][] tags = { { "TIT2", title }, { "TPE1", ARTIST }, { "TALB", ALBUM }, { "TYER", YEAR } };
        for (final String[] tag : tags) {
            final byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
            final int size = text.length + 1;
            frames.write(new byte[] { (byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0 });
            frames.write(text);
        }
        final int size = frames.size();
        final ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] { 'I', 'D', '3', 3, 0, 0,
                (byte) ((size >>> 21) & 0x7F), (byte) ((size >>> 14) & 0x7F), (byte) ((size >>> 7) & 0x7F), (byte) (size & 0x7F) });
        frames.writeTo(tag);
        return tag.toByteArray();
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(final String[] args) throws IOException {
        final ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Content server on http://localhost:" + server.port() + "/");
    }
}
