/*
 * Keeps the audio cache entries of the selected cache file in memory, runs helper services that
 * load, save, merge, download and update that data, and passes their results on as AudioCache
 * broadcasts over a LocalBroadcastManager. onCreate registers four inner receivers, one each for
 * the saver, loader, updater and downloader. Each matches a result to this service's state by
 * cache name (savingFile, loadingFile, currentFile) or by URI (queuedFiles). While activeDownloads
 * is above zero the service stays in the foreground. When the count drops to zero, the current
 * cache is saved if lastModifiedTime is later than lastSavedTime. A static table of maps by cache
 * name lets a map be found again by its name, for saving or when that cache is selected again.
 */
package com.drasaren.Media.aghani.zaman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager. Item queries and updates go to cacheMap, the map of the cache file
 * now selected, and are no-ops or return empty values once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Handles the result of an AudioCacheSaver run started by startSaving. Each outcome (saved,
     * cancelled or error) clears savingFile and then starts a load of pendingFile if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drasaren.Media.aghani.zaman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME");
                // Results for any name other than savingFile are dropped. If a save of another
                // file started later, savingFile names that file, and the older result changes
                // nothing.
                if (cacheName == null || !cacheName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }
                // Saved time is the time the save started. Changes made while the save ran have
                // a later lastModifiedTime, so hasUnsavedChanges still reports them.
                AudioCacheService.this.lastSavedTime = AudioCacheService.this.saveStartedTime;
                // Passes the success on to this service's listeners as an AudioCache SAVED
                // broadcast with the same file name.
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME", cacheName);
                AudioCacheService.this.broadcaster.sendBroadcast(savedIntent);
                // Clearing savingFile lets startSaving accept this name again; its guard refuses a
                // name equal to savingFile.
                AudioCacheService.this.savingFile = "";
                // A deferred load runs only after the save has finished, and only if pendingFile
                // is non-empty; a null or empty pendingFile ends the handling here.
                if (AudioCacheService.this.pendingFile == null || AudioCacheService.this.pendingFile.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                AudioCacheService.this.pendingFile = "";
            } else if ("com.drasaren.Media.aghani.zaman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME");
                if (cacheName == null || !cacheName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }
                // A cancelled save leaves lastSavedTime as it was, so hasUnsavedChanges still
                // reports the changes and the next saveCurrentCache tries again.
                AudioCacheService.this.broadcastCancelled(cacheName);
                AudioCacheService.this.savingFile = "";
                if (AudioCacheService.this.pendingFile == null || AudioCacheService.this.pendingFile.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                AudioCacheService.this.pendingFile = "";
            } else if (!"com.drasaren.Media.aghani.zaman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            } else {
                String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME");
                if (cacheName == null || !cacheName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }
                // The error broadcast carries an empty FILE extra, not the cache name.
                // lastSavedTime is unchanged, so the data still counts as unsaved.
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFile = "";
                if (AudioCacheService.this.pendingFile == null || AudioCacheService.this.pendingFile.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                AudioCacheService.this.pendingFile = "";
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. These are either plain loads started by loadFile, or
     * merge runs started by mergeAndDelete, which are marked by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        // Remembers that this cache file is gone so it is not merged again.
        private void markNotFound(Context context, String cacheName) {
            // A null or empty name writes nothing. A FILE_NOT_FOUND broadcast with no name reaches
            // this method, so the check is needed.
            if (cacheName == null || cacheName.length() <= 0) {
                return;
            }
            // The flag is stored under "notfound_" followed by the cache name, for example
            // "notfound_old.cache" set to true. mergeAndDelete reads the same preferences file and
            // key. apply writes in the background.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheName, true);
                    editor.apply();
                }
            }
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            AudioCacheMap cacheMap;
            String action = intent.getAction();
            if ("com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    // The merge flag is true only for loads that mergeAndDelete started. Plain
                    // loads from loadFile go to the else branch.
                    if (intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge happens only for a name other than the current file whose map
                        // was published through putCacheMap. Otherwise merged stays false and no LOADED
                        // broadcast goes out, though the merge loader has finished.
                        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(AudioCacheService.this.currentFile) && (cacheMap = AudioCacheService.getCacheMap(cacheName)) != null) {
                            // The map loaded from the old file gets this service's listeners and
                            // takes in the entries of the current map, then replaces it as the
                            // current map.
                            if (cacheMap != null) {
                                cacheMap.deleteListener = AudioCacheService.this.mapListener;
                                cacheMap.statusListener = AudioCacheService.this.cacheListener;
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map is registered under currentFile, and the entry
                                // under the old name is removed below. After that the map can be
                                // reached only by the current file's name.
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The old file is deleted in the background, and the delete
                            // result is ignored.
                            File cacheFile = AudioCacheService.this.getFileStreamPath(cacheName);
                            final String absolutePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override // com.drasaren.Media.aghani.zaman.FileDeleter.DeleteCallback
                                    public final void onDeleted(boolean deleted) {
                                    }
                                }).execute(absolutePath);
                            }
                            // Once the file is marked not found, later mergeAndDelete calls for
                            // this name do not start a loader again.
                            markNotFound(AudioCacheService.this, cacheName);
                            if (cacheName != null && cacheName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(cacheName);
                            }
                            merged = true;
                        }
                        if (merged) {
                            // Moving lastModifiedTime forward makes hasUnsavedChanges true, so the
                            // next saveCurrentCache writes the merged entries to the current file.
                            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(cacheName);
                        }
                    } else {
                        // A plain load is applied only if the user has not switched to another
                        // cache while it ran. A result for a stale name is ignored, but loadingFile
                        // is cleared if it names that file.
                        if (cacheName.equals(AudioCacheService.this.currentFile)) {
                            // With cacheName equal to currentFile, setCurrentCache looks up the
                            // map stored under this name. If it is the map already in use, nothing
                            // is merged. If it is a different map, that map gets the listeners,
                            // takes in the current entries, and becomes current.
                            AudioCacheService.this.setCurrentCache(cacheName, true);
                            if (cacheName.equals(AudioCacheService.this.pendingFile)) {
                                AudioCacheService.this.pendingFile = "";
                            }
                            // Stamping the change time marks the loaded and merged data as
                            // unsaved.
                            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(cacheName);
                            // Clearing loadingFile lets loadFile start another load of this name
                            // later.
                            AudioCacheService.this.loadingFile = "";
                        } else if (cacheName.equals(AudioCacheService.this.loadingFile)) {
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            } else if ("com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME");
                // Only a cancel for the load in progress is reported; cancels for stale names are
                // ignored.
                if (cacheName == null || !cacheName.equals(AudioCacheService.this.loadingFile)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(cacheName);
                AudioCacheService.this.loadingFile = "";
            } else if ("com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME");
                // If a merge source file is missing, it is only flagged, so mergeAndDelete stops
                // asking for it; nothing is broadcast. A missing file on a plain load is reported
                // as a generic error.
                if (intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheName);
                } else if (cacheName == null || !cacheName.equals(AudioCacheService.this.loadingFile)) {
                } else {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if (!"com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            } else {
                String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME");
                // A failed merge load is ignored and the not-found flag is not set, so a later
                // mergeAndDelete for this name starts the loader again.
                if (intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (cacheName == null || !cacheName.equals(AudioCacheService.this.loadingFile)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.loadingFile = "";
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater. FileDownloaderReceiver starts the updater for
     * downloads that finished for a cache file other than the current one. KEY holds the source
     * URI and PATH holds the local file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drasaren.Media.aghani.zaman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.PATH");
                // The autoplay PendingIntent is sent before any bookkeeping. If it has been
                // cancelled, send throws CanceledException, which is ignored.
                if (intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException unused) {
                        }
                    }
                }
                // Only URIs that this service counts in queuedFiles lower activeDownloads. An
                // unqueued key is just broadcast as downloaded. For example, with one queued
                // download, the count goes from 1 to 0, the cache is saved if changed, and the
                // foreground notification is removed.
                if (AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedFiles != null) {
                        AudioCacheService.this.queuedFiles.remove(key);
                        // An empty set is replaced by null. queueFile and isQueued both accept
                        // null and create or test the set as needed.
                        if (AudioCacheService.this.queuedFiles.isEmpty()) {
                            AudioCacheService.this.queuedFiles = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.activeDownloads--;
                    // The count is clamped at zero, so a surplus result cannot leave it negative
                    // for the next download.
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        // The true argument removes the download notification together with the
                        // foreground state.
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
            } else if ("com.drasaren.Media.aghani.zaman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.KEY");
                // A cancelled update is not rebroadcast. The only effect is the bookkeeping for a
                // URI that was queued here.
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isQueued(key)) {
                    return;
                }
                if (AudioCacheService.this.queuedFiles != null) {
                    AudioCacheService.this.queuedFiles.remove(key);
                    if (AudioCacheService.this.queuedFiles.isEmpty()) {
                        AudioCacheService.this.queuedFiles = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveCurrentCache();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if (!"com.drasaren.Media.aghani.zaman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            } else {
                // An update error is not rebroadcast either; a queued URI is released from the
                // count as on cancel.
                String key = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.KEY");
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isQueued(key)) {
                    return;
                }
                if (AudioCacheService.this.queuedFiles != null) {
                    AudioCacheService.this.queuedFiles.remove(key);
                    if (AudioCacheService.this.queuedFiles.isEmpty()) {
                        AudioCacheService.this.queuedFiles = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveCurrentCache();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles progress and results from FileDownloader. A URI counts as this service's business if
     * the download was requested for the current cache file, or if the current map lists the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // download() sets this extra to currentFile as it was when the download was requested.
            // cancelDownload sets it on its cancel request too.
            String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.AUDIO_CACHE_FILENAME");
            // isCurrentFile is true when the download was started for the cache file now selected.
            // Downloads for other cache files are handled only if the current map also lists the
            // URI.
            boolean isCurrentFile = cacheName != null && cacheName.equals(AudioCacheService.this.currentFile);
            if ("com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI");
                // The URI is added to queuedFiles here as well. Being an ArraySet, the set ignores
                // a URI that download() already added. activeDownloads is not raised here, only in
                // download().
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.queueFile(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            // This chain is separate from the if above, so a DOWNLOADING action falls through all
            // its branches with no further effect.
            if ("com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so STATUS_CHANGE
                        // listeners that read the item see it as downloaded.
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // counted must be computed before the URI is removed below, because
                        // isQueued is false after removal. Example: another file's download that
                        // is still queued gives counted true, and the count drops by one.
                        boolean counted = isCurrentFile || AudioCacheService.this.isQueued(fromUri);
                        if (AudioCacheService.this.queuedFiles != null) {
                            AudioCacheService.this.queuedFiles.remove(fromUri);
                            if (AudioCacheService.this.queuedFiles.isEmpty()) {
                                AudioCacheService.this.queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (counted) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // For the current file the map has already been updated above, so handling
                    // ends here.
                    if (isCurrentFile) {
                        return;
                    }
                    // The download belongs to another cache file, which is updated separately.
                    String toPath = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.TO_PATH");
                    // All three values must be non-empty to start the updater; otherwise the other
                    // file's cache is not updated.
                    if (cacheName != null && !cacheName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        // The updater is started explicitly with the SET_DOWNLOADED action. It
                        // receives all extras of the downloader broadcast, including any autoplay
                        // extras, with name, key and path set last. ContextCompat uses
                        // startForegroundService where the platform requires it.
                        Intent updaterIntent = new Intent("com.drasaren.Media.aghani.zaman.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUDIO_CACHE_FILENAME", cacheName);
                        updaterIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    return;
                }
                // Both byte counts default to 0 when the extra is missing.
                long progressBytes = intent.getLongExtra("com.drasaren.Media.aghani.zaman.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.drasaren.Media.aghani.zaman.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.TO_PATH");
                String fileName = "";
                if (toPath != null) {
                    // 47 and 92 are the character codes of '/' and '\'. For example,
                    // "/files/audio/track.mp3" yields "track.mp3". A path with no separator is
                    // shown whole.
                    int separatorIndex = toPath.lastIndexOf(47);
                    if (separatorIndex < 0) {
                        separatorIndex = toPath.lastIndexOf(92);
                    }
                    fileName = separatorIndex >= 0 ? toPath.substring(separatorIndex + 1) : toPath;
                }
                // Both counts are cast to int for setProgress. When both are 0, no progress bar is
                // shown. The builder is shared, so this content text stays until something sets it
                // again.
                Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Using the same id as the foreground notification from download() updates that
                // notification in place.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    return;
                }
                // The map shows CANCELLED even for URIs that this service does not count.
                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                // Only downloads for the current file, or URIs queued here, lower activeDownloads,
                // which matches what download() raised.
                if (!isCurrentFile && !AudioCacheService.this.isQueued(fromUri)) {
                    return;
                }
                if (AudioCacheService.this.queuedFiles != null) {
                    AudioCacheService.this.queuedFiles.remove(fromUri);
                    if (AudioCacheService.this.queuedFiles.isEmpty()) {
                        AudioCacheService.this.queuedFiles = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveCurrentCache();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if (!"com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.ERROR".equals(action)) {
            } else {
                String fromUri = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // A message from the downloader travels in the FILE extra of the ERROR
                    // broadcast. broadcastErrorMessage puts its message in ERROR_MESSAGE instead.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                    }
                    // As with cancel, only counted downloads lower activeDownloads.
                    if (!isCurrentFile && !AudioCacheService.this.isQueued(fromUri)) {
                        return;
                    }
                    if (AudioCacheService.this.queuedFiles != null) {
                        AudioCacheService.this.queuedFiles.remove(fromUri);
                        if (AudioCacheService.this.queuedFiles.isEmpty()) {
                            AudioCacheService.this.queuedFiles = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Registers a map under a cache name, or removes the entry when the map is null.
     * ConcurrentHashMap rejects null values, so removal is the only way to clear an entry. A null
     * or empty name is ignored. The table is created on first use.
     */
    public static void putCacheMap(String cacheName, AudioCacheMap cacheMap) {
        if (cacheName == null || cacheName.length() <= 0) {
            return;
        }
        if (AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        }
        if (AudioCacheService.cacheMaps != null) {
            if (cacheMap != null) {
                AudioCacheService.cacheMaps.put(cacheName, cacheMap);
            } else {
                AudioCacheService.cacheMaps.remove(cacheName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(final String cacheName) {
        if (cacheName != null && cacheName.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(cacheName);
        }
        return null;
    }

    /**
     * Static, so stored maps outlive a single instance of this service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Delivers broadcasts only inside this process. It is set in onCreate, and every broadcast
     * helper and receiver registration needs it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of the selected cache file. It is empty until selectCache picks one, and download()
     * tags requests with it.
     */
    private String currentFile = "";
    /**
     * Name of a cache whose load waits for a save to finish. Each receiver loads it and then
     * resets it to empty.
     */
    private String pendingFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty when none is running. It stays null until onCreate
     * registers the saver receiver.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in progress. loadFile refuses to start a second load of the same name
     * while it is set.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads that keep the service in the foreground. download() raises it before its
     * checks. endDownload and the receivers lower it and clamp it at zero.
     */
    private int activeDownloads;

    /**
     * Turns delete results reported by a map into DELETED broadcasts, or into ERROR broadcasts
     * with a formatted message naming the path.
     */
    private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener() {
        @Override // com.drasaren.Media.aghani.zaman.AudioCacheMap.AudioCacheMapListener
        public final void onDeleteResult(String file, String path, boolean ok) {
            if (ok) {
                AudioCacheService.this.broadcastDeleted(file, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(file, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map, created with the delete listener only. onCreate attaches cacheListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private StatusListener statusListener;
    /**
     * Called for status changes of the current map. Each change stamps lastModifiedTime, so the
     * cache counts as unsaved, broadcasts STATUS_CHANGE with the enum name, and is passed on to
     * statusListener when one is set.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager.StatusListener
        public final void onStatusChanged(String file, CacheItem.CacheState state) {
            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.STATUS", state.name());
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILE", file);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(file, state);
            }
        }
    };
    /**
     * Source URIs of downloads counted in activeDownloads. The set is null whenever it would be
     * empty.
     */
    private Set<String> queuedFiles;
    /**
     * Millisecond timestamps. For example, with a change at 1000, a save started at 1200 and
     * another change at 1300, SAVED sets lastSavedTime to 1200, and 1300 > 1200 still counts as
     * unsaved.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    private long saveStartedTime;

    /**
     * Starts a save of the current map under currentFile only when there are unsaved changes.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(this.currentFile, this.cacheMap);
        }
    }

    private void startSaving(String cacheName, AudioCacheMap cacheMap) {
        // A request for the name already being saved is dropped, not queued. An empty or null
        // name, or a null map, does nothing.
        if (cacheName != null && cacheName.length() > 0 && cacheMap != null && !cacheName.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name; the map itself is placed in the static table
            // under that name.
            putCacheMap(cacheName, cacheMap);
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME", cacheName);
            this.savingFile = cacheName;
            // The start time is recorded here; the saver receiver turns it into lastSavedTime when
            // SAVED arrives.
            this.saveStartedTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * For an unknown name a fresh map, holding the old entries if saveCurrent is true, becomes
     * active at once and a load is started. The
     * loaded entries are merged in when LOADED arrives. A known map is reused and given this
     * service's listeners. The old map is merged into it only if saveCurrent is true.
     */
    private void setCurrentCache(String cacheName, boolean saveCurrent) {
        // The lookup in the static table decides between reusing a known map and creating a new
        // one.
        AudioCacheMap cacheMap = getCacheMap(cacheName);
        if (cacheMap == null) {
            AudioCacheMap previous = this.cacheMap;
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.cacheListener;
            if (saveCurrent && previous != null) {
                this.cacheMap.merge(previous);
            }
            putCacheMap(cacheName, this.cacheMap);
            // The load fills the fresh map when LOADED arrives. Until then the map holds only the
            // merged previous entries, or nothing.
            loadFile(cacheName);
        } else {
            cacheMap.deleteListener = this.mapListener;
            cacheMap.statusListener = this.cacheListener;
            if (saveCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // currentFile changes only after the switch, so loadFile and merge run with the old name
        // still set. The loader result is matched against the new name.
        this.currentFile = cacheName;
    }

    private boolean hasUnsavedChanges() {
        // A strict comparison, so equal timestamps count as saved.
        return this.lastModifiedTime > this.lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, on the "audio_cache" channel that onCreate creates. Because it is
        // ongoing, alerts only once and shows no time, progress updates do not make sound or
        // reorder the notification.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void saveCache(String cacheName) {
        startSaving(cacheName, this.cacheMap);
    }

    /**
     * Lowers the count for a download that ended inside download() itself. At zero it saves
     * unsaved changes and leaves the foreground.
     */
    private void endDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    private void queueFile(String fromUri) {
        // The set is created on first use, since receivers set it to null when it empties.
        if (this.queuedFiles == null) {
            this.queuedFiles = new ArraySet<>();
        }
        this.queuedFiles.add(fromUri);
    }

    final void broadcastError() {
        // Generic error with an empty FILE extra and no ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    final void loadFile(String cacheName) {
        // Null, empty, or the name already loading are ignored. The loader is started without the
        // merge flag, so its LOADED result takes the plain-load branch of the loader receiver.
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME", cacheName);
            this.loadingFile = cacheName;
            startService(intent);
            // A direct load also satisfies a deferred one, so the saver receiver will not load the
            // same name again.
            if (cacheName.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final void setProgress2(String key, int progress) {
        // After onDestroy has cleared the map, this call does nothing.
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", fromUri);
        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final void setDownloaded(String key, boolean downloaded) {
        // Does nothing once the map has been cleared.
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, downloaded);
        }
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // A URI already queued returns true at once and is not counted a second time.
        if (isQueued(fromUri)) {
            return true;
        }
        // The active count goes up and the service enters the foreground before anything is
        // checked. On the early return and on false, the count is lowered again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, an item already cached, whose file still exists, is
            // reported as ALREADY_IN_CACHE and set READY. Its count is released through
            // endDownload.
            if (!overwrite && this.cacheMap.isCached(fromUri)) {
                final String filePath = this.cacheMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", fromUri);
                    intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TO_PATH", filePath);
                    this.broadcaster.sendBroadcast(intent);
                    endDownload();
                    return true;
                }
            }
            // When NetworkPolicy.canDownload is false, or the map or URI is missing, control falls
            // to endDownload and false is returned.
            if (NetworkPolicy.canDownload()) {
                this.cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the map's directory first, so the downloader can write into it. mkdirs
                // returns false if the directory already exists, and the result is not checked.
                new File(this.cacheMap.getDirectory()).mkdirs();
                final String fileName = this.cacheMap.createFileName(fromUri);
                this.cacheMap.setFileName(fromUri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", autoplay);
                // The current file name is sent along so FileDownloaderReceiver can tell whether
                // the result belongs to the cache selected at that time.
                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached shortcut above is skipped.
                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.OVERWRITE", false);
                // text/html is listed as unacceptable; the list is passed to FileDownloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.drasaren.Media.aghani.zaman.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The URI is queued after the downloader starts. The count raised above is
                // released when a DOWNLOADED, CANCELLED or ERROR broadcast for it arrives.
                queueFile(fromUri);
                return true;
            }
        }
        // Balances the increment made above. Example: with no other downloads the count goes 0,
        // then 1, then 0, and the service leaves the foreground.
        endDownload();
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", fromUri);
        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final void mergeAndDelete(String cacheName) {
        // The outer and inner length checks test the same condition.
        if (cacheName.length() > 0) {
            boolean notFound = false;
            if (cacheName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + cacheName, false);
                }
            }
            // The merge is skipped for names flagged not found and for the current file, which
            // cannot be merged into itself. Everything after the load happens in
            // AudioCacheLoaderReceiver.
            if (!notFound && !cacheName.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME", cacheName);
                intent.putExtra("com.drasaren.Media.aghani.zaman.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(final String cacheName, String errorMessage) {
        // ERROR broadcast carrying both a message and the name of the item it concerns.
        Intent intent = new Intent();
        intent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILE", cacheName);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final void selectCache(String cacheName) {
        // An empty name does nothing, and so does reselecting the current file.
        if (cacheName.length() > 0) {
            boolean saveCurrent = false;
            if (this.cacheMap != null) {
                if (cacheName.equals(this.currentFile)) {
                    return;
                }
                // When no file has been selected yet, the entries gathered so far are carried into
                // the new cache.
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    setCurrentCache(cacheName, true);
                    return;
                } else {
                    // Before switching, the old map is stored under its own name and a save of it
                    // starts, so a later selectCache of that name reuses it.
                    putCacheMap(this.currentFile, this.cacheMap);
                    saveCache(this.currentFile);
                }
            }
            // Reached with saveCurrent false: either after the old cache has been stored, or when
            // cacheMap is null, as after onDestroy. The new cache does not inherit the old
            // entries.
            setCurrentCache(cacheName, saveCurrent);
        }
    }

    final boolean isQueued(String fromUri) {
        // A null set or a null URI gives false.
        return this.queuedFiles != null && fromUri != null && this.queuedFiles.contains(fromUri);
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final boolean downloadFile(String fromUri) {
        // A plain download that does not overwrite, with no autoplay.
        return download(fromUri, false, false, null);
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final void cancelDownload(String fromUri) {
        // Only items in QUEUED or DOWNLOADING state get a cancel request. The count and status
        // change when the downloader's CANCELLED broadcast comes back.
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = this.cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.drasaren.Media.aghani.zaman.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", fromUri);
                intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final boolean deleteCache(final String fromUri) {
        // Requires that NetworkPolicy allows downloads and that the item is cached; otherwise
        // false. An empty file path still returns true and changes nothing.
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkPolicy.canDownload() && this.cacheMap.isCached(fromUri)) {
            final String filePath = this.cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // An existing file is deleted in the background. The map changes only in the
                    // callback, after a successful delete, and a failed delete sends an ERROR with
                    // the path.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override // com.drasaren.Media.aghani.zaman.FileDeleter.DeleteCallback
                        public final void onDeleted(boolean ok) {
                            if (ok) {
                                AudioCacheService.this.cacheMap.setDownloaded(fromUri, false);
                                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                    return true;
                }
                // With no file left on disk, the item is reset at once to not downloaded and
                // READY.
                this.cacheMap.setDownloaded(fromUri, false);
                this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() when no map is present.
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final boolean containsItem(String fromUri) {
        return this.cacheMap != null && this.cacheMap.contains(fromUri);
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final boolean isCached(String fromUri) {
        return this.cacheMap != null && this.cacheMap.isCached(fromUri);
    }

    @Override // com.drasaren.Media.aghani.zaman.AudioCacheManager
    public final String getFilePath(String key) {
        // Returns an empty string when no map is present.
        return this.cacheMap != null ? this.cacheMap.getFilePath(key) : "";
    }

    final void broadcastLoaded(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME", cacheName);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.drasaren.Media.aghani.zaman.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME", cacheName);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // The broadcaster must be set before the receiver registrations below and before any
        // broadcast helper runs.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService("notification");
        // Notification channels exist only from Android O onward. This one has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Ensures a usable map and gives it the status listener, so every status change marks the
        // cache unsaved and is broadcast.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.cacheListener;
        // Each receiver is registered only if it is not already present. Every filter needs the
        // DEFAULT category, which all the broadcasts here add.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.drasaren.Media.aghani.zaman.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.drasaren.Media.aghani.zaman.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.drasaren.Media.aghani.zaman.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, saverFilter);
                // savingFile and loadingFile start as empty strings here, once their receivers are
                // in place.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.drasaren.Media.aghani.zaman.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.drasaren.Media.aghani.zaman.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Receivers are removed first, so results arriving during teardown do not touch state that
        // is about to be cleared.
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // A save started here runs after the saver receiver has been removed, so this instance
        // does not record its result.
        saveCurrentCache();
        if (this.cacheMap != null) {
            // The listeners are detached, since the map can outlive this service in the static
            // table. Clearing cacheMap turns the interface methods into no-ops.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override // android.app.Service, android.content.ComponentCallbacks
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only starts the service. SAVE_CACHE and LOAD_CACHE use the current file when no
        // name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only unsaved data. SET_ITEM
        // does nothing, and unknown actions are ignored.
        String action = intent.getAction();
        if (!action.equals("com.drasaren.Media.aghani.zaman.AudioCache.action.START")) {
            if (action.equals("com.drasaren.Media.aghani.zaman.AudioCache.action.SAVE_CACHE")) {
                String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME");
                if ((cacheName == null || cacheName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    cacheName = this.currentFile;
                }
                if (!intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(cacheName);
                }
            } else if (action.equals("com.drasaren.Media.aghani.zaman.AudioCache.action.LOAD_CACHE")) {
                String cacheName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FILENAME");
                loadFile((cacheName == null || cacheName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0 ? this.currentFile : cacheName);
            } else if (action.equals("com.drasaren.Media.aghani.zaman.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI"), intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.extra.OVERWRITE", false), intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false), intent.getParcelableExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }
}
