package com.drasaren.Media.aghani.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Background downloading of files with progress updates and cancellation capability.
 * The progress and cancellation functions require that a broadcast receiver be registered to the appropriate actions
 * (DOWNLOADING, DOWNLOADED, PROGRESS and CANCELLED).
 * 
 */
public class FileDownloader extends IntentService {
    // Action that cancels a running download
    public static final String ACTION_CANCEL = "com.drasaren.Media.aghani.zaman.FileDownloader.action.CANCEL";

    // FileDownloader broadcasts actions, with extra field(s):
    public static final String BROADCAST_DOWNLOADING = "com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.ERROR";

    // Parameters
    public static final String EXTRA_FROM_URI = "com.drasaren.Media.aghani.zaman.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.drasaren.Media.aghani.zaman.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.drasaren.Media.aghani.zaman.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.drasaren.Media.aghani.zaman.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.drasaren.Media.aghani.zaman.extra.OVERWRITE";  // optional, default true

    // Status information fields
    public static final String EXTRA_PROGRESS_BYTES = "com.drasaren.Media.aghani.zaman.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.drasaren.Media.aghani.zaman.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE";

    // Misc
    public static final String EXTRA_TIMESTAMP = "com.drasaren.Media.aghani.zaman.extra.TIMESTAMP";  // optionally used together with EXTRA_FROM_URI to compare download order. 0 should match any, otherwise higher value will override lower value

    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;  // Flag to indicate download cancellation, so waiting for next packet is aborted
    private volatile String currentUri;  // Used for cancelling based on URI
    private volatile long timestamp;  // Used for overriding lower values
    ProgressListener progressListener;  // stored here so that cancel can notify it.

    /**
     * Progress listener callback class: will report the current download progress via onProgress().
     * 
     */
    private final class ProgressListener implements FileFetcher.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent baseIntent;
        volatile boolean cancelled;
        
        ProgressListener(String fromUri, Intent baseIntent) {
            this.fromUri = fromUri;
            this.baseIntent = baseIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        
        @Override
        public final int getBufferSize() {
            // For progress updates, only use 5% buffer, but minimum 2MB
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }
        
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, baseIntent);
            }
            
            // Returning true tells the fetcher to stop; once cancelled, no further progress
            // broadcasts are sent.
            return cancelled;
        }
    }

    
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set flag to indicate service should stop.
        cancelled = true;
        
        // Notify progress listener, if there is one.
        if ( progressListener != null ) {
            // The listener flag is what the fetcher polls through onProgress, so setting only the
            // service flag would not stop a transfer in progress.
            progressListener.cancelled = true;
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Simple non-blocking check for cancelling
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( action != null && action.equals(ACTION_CANCEL) ) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // A timestamp of zero is a wildcard; otherwise an older request does not cancel a newer download.
                final long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: a request stamped 5 cancels a download stamped 5 or 3, but not one
                // stamped 7; zero on either side always matches.
                final boolean timestampMatches = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;

                // A request without URI cancels anything; otherwise it must match the current URI.
                if ( uri == null || (uri.length() > 0 && uri.equals(currentUri) && timestampMatches) ) {
                    // Set flag to indicate service should stop.
                    cancelled = true;
                    
                    // Notify progress listener.
                    if ( progressListener != null ) {
                        progressListener.cancelled = true;
                    }
                    
                    // This runs on the main thread while onHandleIntent may still be downloading
                    // on the worker thread, so only volatile flags are touched here.
                    sendCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        
        // The cancel intent is still queued to onHandleIntent, which passes over it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( ACTION_CANCEL.equals(intent.getAction()) ) {
            return;
        }
        // Fields are volatile because onStartCommand reads them on the main thread to decide
        // whether a cancel applies.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ( currentUri != null && toPath != null ) {
            final File outFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancelled download reports CANCELLED even if a file was returned, so DOWNLOADED is
            // never sent after a cancel.
            if ( cancelled ) {
                sendCancelled(currentUri, intent);
            } else if ( outFile != null ) {
                sendDownloaded(currentUri, outFile.getAbsolutePath(), intent);
            }
        } else {
            // Sent whenever the URI or target path is missing; currentUri may be null in this
            // broadcast.
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Download a file and save to specified location.
     * @param fromUri         URI to download.
     * @param toPath          Path to write file. Can be either a directory or full file path.
     * @param unacceptableMimeTypes  Any documents that match one of these MIME types will not be downloaded.
     * @param overwrite       If false, an existing file is returned without downloading.
     * @return File that was downloaded (or the existing file), null if no file was downloaded.
     * @throws IllegalArgumentException if no filename can be determined for a directory path.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent baseIntent) {
        File result = null;
        
        if ( fromUri != null && toPath != null ) {
            File outFile = new File(toPath);
            if ( outFile.isDirectory() ) {
                // If outFile is a directory, then find a good default filename based on the URI.
                String outFilename = URLUtil.guessFileName(fromUri, null, null);
                // Throws IllegalArgumentException out of onHandleIntent rather than sending an
                // ERROR broadcast.
                if ( outFilename == null ) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outFile = new File(outFile, outFilename);
            }

            // With overwrite false and an existing file, nothing is fetched and no DOWNLOADING
            // broadcast is sent, but the caller still reports DOWNLOADED.
            if ( overwrite || !outFile.exists() ) {
                // Keep Wi-Fi active while downloading
                final WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        // Not reference counted, so a single release in the finally block frees
                        // the lock however many times it was acquired.
                        lock.setReferenceCounted(false);  // With one release() call in finally block, this can be done at any time.
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    // Send a DOWNLOADING broadcast.
                    sendDownloading(fromUri, outFile.getAbsolutePath(), baseIntent);

                    // Download the file.
                    progressListener = new ProgressListener(fromUri, new Intent(baseIntent));
                    FileFetcher.download(fromUri, outFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Only set after download returns without IOException; an IOException leaves
                    // result null so no DOWNLOADED is sent.
                    result = outFile;

                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(fromUri, e.getMessage(), baseIntent);
                } finally {
                    // Checked with isHeld so a lock whose acquire failed is not released.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            } else {
                // File exists and overwrite is false, so just return the reference to the existing file.
                result = outFile;
            }
        }

        return result;
    }

    private void sendDownloading(final String fromUri, final String toPath, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if ( baseIntent != null ) {
            // All original request extras are copied first, so the fields set below override any
            // caller values with the same keys; the same order holds in each send method.
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send download progress broadcast.
     */
    private void sendProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if ( baseIntent != null ) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send downloaded broadcast.
     */
    private void sendDownloaded(final String fromUri, final String toPath, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if ( baseIntent != null ) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send download cancelled broadcast.
     */
    private void sendCancelled(final String fromUri, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if ( baseIntent != null && baseIntent.getExtras() != null ) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send error broadcast.
     */
    private void sendError(final String fromUri, final String errorMessage, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if ( baseIntent != null ) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }
    
}
