package com.mivorio.dev459376.app683979;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, telling a listener how far it got.
 */
final class HttpDownloader {

    interface ProgressListener {
        /**
         * @param done Bytes written so far
         * @return True to cancel the download
         */
        boolean onProgress(long done);

        /** Adds to the bytes expected in all */
        void addBytes(long b);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection.
     * @param accept The Accept header, or null
     * @param userAgent The User-Agent header, or null for the default
     * @throws FileNotFoundException When the server answers with an error
     */
    static HttpURLConnection connect(String uri, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        if (accept != null) {
            c.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            c.setRequestProperty("User-Agent", userAgent);
        }
        int code = c.getResponseCode();
        // Any 4xx or 5xx answer is raised as FileNotFoundException after the connection is closed.
        if (code >= 400) {
            c.disconnect();
            throw new FileNotFoundException("HTTP " + code + " " + c.getResponseMessage());
        }
        return c;
    }

    /** True when the answer's content type starts with one of the types */
    static boolean hasUnacceptableType(HttpURLConnection c, Collection<String> types) {
        String contentType = c.getContentType();
        if (contentType != null) {
            for (String type : types) {
                // Matching is by prefix on the lowercased type, so types must be given in lower
                // case. For example, "text/html" matches "text/html; charset=utf-8".
                if (contentType.toLowerCase().startsWith(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the answer's body to the file; a cancelled or failed download leaves no file
     * @throws IOException When the transfer fails or ends before the answer's length
     */
    static void download(HttpURLConnection c, File file, ProgressListener listener) throws IOException {
        // This is -1 when the server sends no length. Then nothing is added to the expected bytes
        // and no completeness check is made.
        long total = c.getContentLength();
        if (total > 0) {
            listener.addBytes(total);
        }
        boolean cancelled = false;
        boolean kept = false;
        InputStream in = c.getInputStream();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            // Cancellation is checked before each read, so no more is read once the listener
            // returns true.
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                cancelled = listener.onProgress(done);
            }
            // A short body is detected only when the length is known. For example, 900 of 1000
            // bytes throws.
            if (!cancelled && total > 0 && done < total) {
                throw new IOException("Incomplete download: " + done + " of " + total + " bytes");
            }
            // Reached only without an exception, so any failure leaves kept false.
            kept = !cancelled;
        } finally {
            if (out != null) {
                out.close();
            }
            in.close();
            c.disconnect();
            // A cancelled or failed transfer deletes the partly written file.
            if (!kept) {
                file.delete();
            }
        }
    }
}
