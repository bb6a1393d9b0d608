/*
 * Downloads one URL to a file for each queued intent on the IntentService worker thread and
 * reports each stage as a broadcast: downloading, progress, downloaded, cancelled or error.
 * onHandleIntent reads the request extras and passes them to downloadFile. downloadFile resolves
 * the target file, holds a Wi-Fi lock, connects through HttpDownloader and streams into the file
 * with a DownloadProgressListener. Cancellation arrives on the main thread through onStartCommand
 * or onDestroy and sets volatile cancelled flags on the service and on the current listener. The
 * worker reads those flags in progress callbacks and after the download returns. sourceUri is
 * shared so that a cancel request can be matched against the download in progress.
 */
package com.mivorio.dev459376.app683979;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * These prefixes keep the action, extra and broadcast names unique to this package; callers
     * use the public constants built from them.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev459376.app683979.FileDownloader.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev459376.app683979.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev459376.app683979.FileDownloader.broadcast.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written on the main thread by cancel handling and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The URI of the request being handled, set at the start of onHandleIntent; a cancel request
     * that carries a URI takes effect only if it equals this value.
     */
    private volatile String sourceUri;
    /**
     * The listener of the current download, replaced for each download so that cancellation can
     * flag it directly.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel intent without a FROM_URI
     * extra cancels whatever is downloading; one with a non-empty URI cancels only when it matches
     * sourceUri; any other cancel intent is ignored here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (cancelUri == null ||
                        (cancelUri.length() > 0 && cancelUri.equals(sourceUri))) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                    sendCancelledBroadcast(sourceUri);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still queued as well, and onHandleIntent drops them when they come
        // up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Setting both flags makes onProgress stop broadcasting and return true to HttpDownloader, and
     * makes onHandleIntent report a cancel instead of a finished file.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // OVERWRITE defaults to true when absent; AUTOPLAY below defaults to false and is only
        // echoed back in the downloaded broadcast.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri != null && destPath != null) {
            File file = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation takes precedence over a returned file. A null file without cancellation
            // needs no broadcast here, because downloadFile has already sent the error.
            if (cancelled) {
                sendCancelledBroadcast(sourceUri);
            } else if (file != null) {
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                sendDownloadBroadcast(sourceUri, file.getAbsolutePath(), autoPlay);
            }
        } else {
            // sourceUri may be null here; receivers still get it as the FROM_URI extra.
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters));
        }
    }

    private File downloadFile(String uri, String path, String accept, Collection<String> unacceptableTypes, boolean overwrite) {
        if (uri == null || path == null) return null;
        File file = new File(path);
        if (file.isDirectory()) {
            // A directory target gets a file name derived from the source URL
            String guessedFileName = URLUtil.guessFileName(uri, null, null);
            if (guessedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, guessedFileName);
        }
        // With overwrite off, an existing file is returned as it is, with no lock, no connection
        // and no downloading broadcast, and onHandleIntent still reports it as downloaded.
        if (!overwrite && file.exists()) return file;
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Because the lock is not reference counted, the single release in the finally
                // block frees it. Devices that reject acquire only log the exception, and the
                // download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            // The downloading broadcast carries the resolved absolute path, which differs from the
            // requested path when that path was a directory.
            Intent downloading = new Intent();
            downloading.setAction(BROADCAST_DOWNLOADING);
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra(EXTRA_FROM_URI, uri);
            downloading.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            sendBroadcast(downloading);
            // Stored in the field before connecting, so a cancel that arrives during the
            // connection already reaches this listener.
            listener = new DownloadProgressListener(uri);
            if (uri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection c = HttpDownloader.connect(uri, accept, null, 30000, 60000);
            if (c != null) {
                // FileNotFoundException is an IOException, so a rejected content type goes through
                // the catch below, giving an error broadcast and a null result.
                if (unacceptableTypes != null && HttpDownloader.hasUnacceptableType(c, unacceptableTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloader.download(c, file, listener);
                return file;
            }
            throw new IOException("No connection to " + uri);
        } catch (IOException ex) {
            ex.printStackTrace();
            sendErrorBroadcast(uri, ex.getMessage());
        } finally {
            // Released only if held, since acquire may have failed or never been attempted.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendDownloadBroadcast(String uri, String path, boolean autoPlay) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        i.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(i);
    }

    private void sendCancelledBroadcast(String uri) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    private void sendErrorBroadcast(String uri, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(i);
    }

    /**
     * The progress sink handed to HttpDownloader for one download; it turns each progress callback
     * into a broadcast and reports the cancel flag back.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        private String uri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String uri) {
            this.uri = uri;
        }

        /**
         * Sends done together with the running totalBytes, then returns the cancel flag; once
         * cancelled, it sends nothing and returns true.
         */
        @Override
        public final boolean onProgress(long done) {
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, uri);
                i.putExtra(EXTRA_PROGRESS_BYTES, done);
                i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                sendBroadcast(i);
            }
            return cancelled;
        }

        /**
         * Accumulates rather than replaces: addBytes(1000) followed by addBytes(500) leaves
         * totalBytes at 1500, the value sent with later progress broadcasts.
         */
        @Override
        public final void addBytes(long b) {
            totalBytes += b;
        }
    }

}
