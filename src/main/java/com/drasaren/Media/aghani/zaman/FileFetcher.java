package com.drasaren.Media.aghani.zaman;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP download of one URI into one file, reporting progress to a callback that can stop it.
 */
public final class FileFetcher {
    /**
     * Told the total size first, then the bytes written after each filled buffer. Returning true
     * from onProgress stops the download.
     */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * Writes the body of fromUri to outFile. A refused response (not 2xx, or a MIME type in
     * unacceptableMimeTypes) throws IOException and writes nothing. A download that fails or is
     * stopped part way leaves no file behind.
     */
    public static void download(String fromUri, File outFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" are not part of the MIME type.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long written = 0;
                while (true) {
                    // The buffer is filled before each write, so progress is reported once a buffer.
                    int filled = 0;
                    int read = 0;
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    written += filled;
                    if (callback.onProgress(written)) {
                        return;
                    }
                    if (read < 0) {
                        complete = true;
                        return;
                    }
                }
            } finally {
                if (!complete) {
                    outFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
