/*
 * Fetches a Shoutcast server's 7.html status page, parses its body into a StreamMetadata and
 * reports it to a TrackLookup.Callback. doInBackground stores the address and an error code (-1
 * when the fetch fails, -3 when the body can't be parsed) in fields that onPostExecute reads
 * later.
 */
package com.mivorio.dev459376.app683979;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Shoutcast stream's status page (7.html), whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, StreamMetadata> {

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLookup.Callback callback;
    private String address;
    private int errorCode;

    ShoutcastInfoTask(TrackLookup.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        address = params[0];
        StringBuilder page = new StringBuilder();
        try {
            URL url = new URL(address);
            // Keeps only the protocol, host and port of the given address and swaps its path for
            // /7.html; a missing port (-1) makes URL use the protocol's default.
            HttpURLConnection c = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            try {
                // Shoutcast serves the page only to browsers
                c.setRequestProperty("User-Agent", "Mozilla/5.0");
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                Reader in = new InputStreamReader(c.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.append(buffer, 0, n);
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        Matcher m = BODY.matcher(page);
        try {
            // the song title is the rest of the line, commas and all
            String[] f = (m.find() ? m.group(1) : "").trim().split(",", 7);
            return new StreamMetadata(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]);
        } catch (RuntimeException e) {
            // too few fields or not numbers
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            callback.onError(address, errorCode);
            // onResult still follows onError, with the shared empty metadata, so the callback gets
            // a result either way.
            metadata = StreamMetadata.empty();
        }
        callback.onResult(metadata);
    }
}
