package com.ixlerel.dev5495.app60969;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Fetches a live stream's Shoutcast v1 status page (scheme://host:port/7.html of the stream given to execute) and
 * reports its song title, listeners and bitrate to the listener on the main thread. When the page cannot be had, the
 * listener hears onError(streamUri, code) and then onDownloaded(DownloadResult.empty()). A cancelled task reports nothing.
 */
public class MetadataTask extends AsyncTask<String, Void, DownloadResult> implements LoadTask {

    /** The status page is not a status line ("bad html"). */
    private static final int ERROR_BAD_PAGE = -1;
    /** The page could not be read (no connection, timeout). */
    private static final int ERROR_UNREACHABLE = -2;
    /** The server answered with an HTTP error status (no status page there). */
    private static final int ERROR_HTTP_STATUS = -3;

    /**
     * Hears the outcome of a status page load.
     */
    public interface DownloadListener {
        void onDownloaded(DownloadResult result);

        /**
         * Comes before onDownloaded(DownloadResult.empty()). url is the stream's address, which the screens keep
         * (lastBadHtml) for -1 and -3 and then do not query again; code: -1 bad page, -2 unreachable, -3 HTTP error.
         */
        void onError(String url, int code);
    }

    private DownloadListener listener;
    private String uri;
    private int error;

    public MetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // Shoutcast v1 serves the page, not the stream, to a browser's user agent.
            connection = HttpDownloader.openConnection(page.toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), 10000, 10000);
            if (connection.getResponseCode() >= 400) {
                error = ERROR_HTTP_STATUS;
                return DownloadResult.empty();
            }
            DownloadResult result = parse(read(connection.getInputStream()));
            if (result == null) error = ERROR_BAD_PAGE;
            return result != null ? result : DownloadResult.empty();
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return DownloadResult.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The body "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE" as a result,
     * or null when the page holds no such line.
     */
    private static DownloadResult parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        String body = start >= 0 && end > start ? html.substring(start + 6, end) : html;
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new DownloadResult(fields[6], numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5]);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (isCancelled() || listener == null) return;
        if (error != 0) listener.onError(uri, error);
        listener.onDownloaded(result);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
