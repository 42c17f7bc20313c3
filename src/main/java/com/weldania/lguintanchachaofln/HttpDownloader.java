package com.weldania.lguintanchachaofln;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HttpURLConnection, following redirects.
 */
final class HttpDownloader {
    private static final int MAX_REDIRECTS = 5;

    interface ProgressListener {
        // How many bytes between two onProgress calls.
        int getUpdateThreshold();

        // Told the bytes read so far; true stops the download.
        boolean onProgress(long progressBytes);

        // Told the length of the answer, or -1 when the server does not say.
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Writes the answer to toFile. An answer that is not 2xx, or whose MIME type is unacceptable,
     * is an IOException; a stop asked for by the listener removes the partial file.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = connect(new URL(fromUri), acceptHeader);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + fromUri);
            }
            String type = connection.getContentType();
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLength());
            File dir = toFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                long nextReport = listener.getUpdateThreshold();
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        stopped = listener.onProgress(total);
                        nextReport = total + listener.getUpdateThreshold();
                    }
                }
                stopped = stopped || listener.onProgress(total);
            }
            if (stopped) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    // Opens the URL, following redirects, also between http and https, which
    // HttpURLConnection does not follow by itself.
    private static HttpURLConnection connect(URL url, String acceptHeader) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status < 300 || status > 399 || location == null || redirects == MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }
}
