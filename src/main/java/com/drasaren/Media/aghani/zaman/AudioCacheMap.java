package com.drasaren.Media.aghani.zaman;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's URI. AudioCacheService changes them on
 * the main thread while AudioCacheSaver writes them on its own, hence the locking.
 */
public class AudioCacheMap {
    /**
     * Told whether a cached file that the map dropped was deleted.
     */
    public interface AudioCacheMapListener {
        void onDeleteResult(String file, String path, boolean ok);
    }

    // Stands for "no map yet"; AudioCacheService replaces it before attaching listeners.
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheMapListener deleteListener;
    AudioCacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(AudioCacheMapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry for key, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The cached file's path for a track's URI or, for a key that is no entry, for that file name.
     * Empty when there is no name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        String fileName = item != null ? item.fileName : key;
        return fileName != null && fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Downloads go to the app's own folder on external storage, which needs no permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The URI's own file name, prefixed with a hash of the URI so that tracks of the same name
     * from different places do not overwrite each other.
     */
    public String createFileName(String fromUri) {
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Tells statusListener only of a real change.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in the entries of other; they replace this map's entries for the same URI, except
     * that a downloaded entry is not replaced by one that is not. Where two downloads of one URI
     * are in different files, the replaced one is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            String replacedPath = null;
            synchronized (this) {
                CacheItem mine = items.get(key);
                if (mine != null && mine.downloaded) {
                    if (!theirs.downloaded) {
                        continue;
                    }
                    if (mine.fileName != null && !mine.fileName.equals(theirs.fileName)) {
                        replacedPath = getFilePath(key);
                    }
                }
                items.put(key, theirs);
            }
            if (replacedPath != null) {
                final String path = replacedPath;
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override // com.drasaren.Media.aghani.zaman.FileDeleter.DeleteCallback
                    public void onDeleted(boolean deleted) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Replaces the entries with those in file, as AudioCacheSaver wrote them.
     */
    public synchronized void read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int length = 0;
            int read;
            while (length < bytes.length && (read = in.read(bytes, length, bytes.length - length)) > 0) {
                length += read;
            }
            JSONObject json = new JSONObject(new String(bytes, 0, length, StandardCharsets.UTF_8));
            items.clear();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = entry.optString("fileName", null);
                item.downloaded = entry.optBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
                item.progress = entry.optInt("progress");
                items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
    }

    /**
     * Writes the entries to file through a temporary file, so a reader never sees half of it.
     */
    public synchronized void write(File file) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
