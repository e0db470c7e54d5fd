/*
 * Fetches a stream server's /7.html status page in the background and hands the parsed status to a
 * MetadataCallback on the main thread. doInBackground leaves the URL and an error code in fields
 * that onPostExecute reads afterwards. A null result is reported through onError and then replaced
 * by an empty StreamMetadata.
 */
package com.drasaren.Media.aghani.zaman;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status: executed with the stream's URL, it fetches the status page that
 * Shoutcast-style servers give at /7.html and hands the parsed status to its callback.
 */
final class MetadataFetchTask extends MetadataTask<String, StreamMetadata> {
    private final MetadataCallback callback;
    private String url;
    private int error;

    MetadataFetchTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        error = -1;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                in.close();
                // This is set only after the whole page is read, so onError gets -3 when parseHtml
                // returns null, and -1 for a non-200 reply or an IOException.
                error = -3;
                return StreamMetadata.parseHtml(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Even after an error, onResult is still called, with an empty status.
        if (metadata == null) {
            callback.onError(url, error);
            metadata = StreamMetadata.empty();
        }
        callback.onResult(metadata);
    }
}
