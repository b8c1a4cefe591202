package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Asks a stream address for its ICY metadata over HTTP in the background: the station from the
 * icy- headers and the current title from the first metadata block. The listener is told on the
 * main thread.
 */
public class MetadataFetcher {
    /** An HTML page came back instead of a stream */
    static final int ERROR_HTML = -1;
    /** No answer, or an answer with no metadata and no page */
    static final int ERROR_NO_METADATA = -2;
    /** A page came back, under a content type other than HTML, instead of a stream */
    static final int ERROR_PAGE = -3;

    // How much of a page is kept
    private static final int MAX_PAGE = 65536;
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    interface Listener {
        void onMetadata(StreamMetadata metadata);

        /** @param html the page that came back, or null
         * @param responseCode the HTTP status, or ERROR_HTML, ERROR_NO_METADATA or ERROR_PAGE */
        void onError(String html, int responseCode);
    }

    private MetadataFetcher() {
    }

    static void fetch(final String address, final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");

                final int code = connection.getResponseCode();
                final String metaInt = connection.getHeaderField("icy-metaint");
                if (code != HttpURLConnection.HTTP_OK) {
                    main.post(() -> listener.onError(null, code));
                } else if (String.valueOf(connection.getContentType()).startsWith("text/html")) {
                    final String page = readPage(connection.getInputStream());
                    main.post(() -> listener.onError(page, ERROR_HTML));
                } else if (metaInt == null) {
                    final String page = readPage(connection.getInputStream());
                    final boolean isPage = page.trim().startsWith("<");
                    main.post(() -> listener.onError(isPage ? page : null, isPage ? ERROR_PAGE : ERROR_NO_METADATA));
                } else {
                    final DataInputStream in = new DataInputStream(connection.getInputStream());
                    in.skipBytes(Integer.parseInt(metaInt.trim()));
                    final byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);

                    final Matcher title = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
                    final String station = connection.getHeaderField("icy-name");
                    final StreamMetadata metadata = new StreamMetadata(station != null ? station : "", title.find() ? title.group(1) : "");
                    main.post(() -> listener.onMetadata(metadata));
                }
            } catch (final IOException | NumberFormatException e) {
                main.post(() -> listener.onError(null, ERROR_NO_METADATA));
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }).start();
    }

    private static String readPage(final InputStream in) throws IOException {
        final ByteArrayOutputStream page = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int count; page.size() < MAX_PAGE && (count = in.read(buffer)) > 0; )
            page.write(buffer, 0, count);
        return page.toString("UTF-8");
    }
}
