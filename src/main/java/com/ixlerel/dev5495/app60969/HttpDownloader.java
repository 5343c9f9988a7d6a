package com.ixlerel.dev5495.app60969;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HttpURLConnection helpers for FileDownloader (also the feed and status page GETs): open a GET, check its
 * content type, stream it to a file.
 */
public final class HttpDownloader {

    /**
     * Told about a transfer in progress by saveToFile.
     */
    public interface DownloadCallback {
        /** Bytes to read between two onProgress calls. */
        int getBufferSize();

        /** Content length, 0 when unknown; called once before the transfer. */
        void setTotalBytes(long totalBytes);

        /** Bytes written so far; returning true cancels the transfer. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection that follows redirects; acceptHeader and headers may be null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * True when the response's content type (without parameters) is one of mimeTypes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) return false;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) type = type.substring(0, semicolon);
        return mimeTypes.contains(type.trim().toLowerCase());
    }

    /**
     * Streams the response body to file; an HTTP error status throws IOException. A cancel from the callback stops
     * the transfer quietly (the caller sees its own cancel flag); an unfinished file is deleted.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status >= 400) throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            long total = Math.max(connection.getContentLength(), 0);
            if (callback != null) callback.setTotalBytes(total);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                long nextReport = callback != null ? callback.getBufferSize() : Long.MAX_VALUE;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (written >= nextReport) {
                        if (callback.onProgress(written)) return;
                        nextReport = written + callback.getBufferSize();
                    }
                }
                complete = callback == null || !callback.onProgress(written);
            } finally {
                if (!complete) file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
