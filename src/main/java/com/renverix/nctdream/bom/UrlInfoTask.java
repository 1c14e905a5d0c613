package com.renverix.nctdream.bom;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast report (7.html) of the server a live stream comes from:
 * currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 * On failure the callback hears onError(url, code) and then onResult(TrackMetadata.empty()), so a
 * dialog always follows.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackMetadata> {

    public interface Callback {
        void onResult(TrackMetadata trackMetadata);

        void onError(String url, int code);
    }

    /** The server answered, but not with a report. */
    static final int ERROR_NO_REPORT = -1;
    /** The server could not be reached. */
    static final int ERROR_NO_ANSWER = -2;
    /** The server answered the report address with an HTTP error. */
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final Callback callback;
    private String url;
    private int errorCode;

    public UrlInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // Keeps the stream's scheme, host and port and replaces the path. getPort() is -1 when
            // the URL names no port, which keeps the default port.
            URL reportUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) reportUrl.openConnection();
            // Shoutcast servers give the report only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are set, so a silent server ends as ERROR_NO_ANSWER instead of hanging
            // the task.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 counts as an HTTP error, and the body is never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            TrackMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null)
                errorCode = ERROR_NO_REPORT;
            return metadata;
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            // Disconnects on every path, success or failure.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // url and errorCode were set by doInBackground, which has finished by now; onError always
        // comes before onResult.
        if (metadata == null) {
            callback.onError(url, errorCode);
            metadata = TrackMetadata.empty();
        }
        callback.onResult(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Returns the report's figures, or null when the page holds no report. */
    static TrackMetadata parse(String html) {
        // Html.fromHtml strips the page's tags. The limit of 7 keeps commas inside the title, so
        // "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        // Fewer than seven parts means the page is not a report.
        if (fields.length < 7)
            return null;
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
