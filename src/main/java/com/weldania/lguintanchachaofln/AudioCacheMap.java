/*
 * Keeps the cache entries keyed by URI in an access-ordered LinkedHashMap, so each get or put
 * moves an entry to the end and the front holds the least recently used one. When a put takes the
 * size past maxSize, removeEldestEntry drops the front entry and, if it owns a saved file, deletes
 * that file and tells deleteListener. The setters create entries on demand through item(), and
 * statusListener hears only real status changes. write stores the entries in snapshot order,
 * oldest use first, and read puts them back in that order, so a saved and reloaded map keeps its
 * usage order.
 */
package com.weldania.lguintanchachaofln;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by URI, most recently used last. Past its capacity the least recently
 * used entry is dropped and its saved file deleted.
 */
public class AudioCacheMap {
    /**
     * wasDeleted is the result of File.delete, so a listener can tell a file that could not be
     * removed.
     */
    interface SavedFileDeleteListener {
        void onFileDeleted(String key, String path, boolean wasDeleted);
    }

    /**
     * With maxSize 0, an entry put into this map is removed at once: after the put the size is 1 >
     * 0, and the new entry is also the eldest.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null, "");

    /**
     * Both listeners may be null; each call site checks before calling.
     */
    SavedFileDeleteListener deleteListener;
    CacheServiceApi.StatusListener statusListener;
    private final String directory;
    private final Map<String, CacheItem> items;

    /**
     * The default directory is "audio" under the app's files directory.
     */
    AudioCacheMap(final int maxSize, SavedFileDeleteListener deleteListener) {
        this(maxSize, deleteListener, new File(AudioPlayerApplication.getContext().getFilesDir(), "audio").getAbsolutePath());
    }

    AudioCacheMap(final int maxSize, SavedFileDeleteListener deleteListener, String directory) {
        this.deleteListener = deleteListener;
        this.directory = directory;
        // The third argument true selects access order; 16 and 0.75f are the usual capacity and
        // load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with maxSize 3: the fourth distinct put gives size 4 > 3, so the eldest
                // entry goes.
                if (size() <= maxSize) {
                    return false;
                }
                // The file is deleted before the entry leaves the map, and the entry is removed
                // even when the delete fails.
                deleteSavedFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteSavedFile(CacheItem item) {
        // An entry owns a file only when its flag is set and its path is non-empty, the same test
        // hasFile uses.
        if (item.flag && item.path.length() > 0) {
            boolean deleted = new File(item.path).delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(item.key, item.path, deleted);
            }
        }
    }

    // The entry for uri, made when there is none.
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // A new entry has no path, size 0, no file and READY status; putting it can evict
            // another entry.
            item = new CacheItem(uri, "", 0, false, CacheItem.CacheStatus.READY);
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * get counts as a use and moves the entry to the end, unlike containsKey in contains; it
     * reorders the map, so it needs the lock.
     */
    synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : null;
    }

    /**
     * Not synchronized itself: item() takes the lock, and the listener runs without it held.
     */
    void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    void setFlag(String uri, boolean flag) {
        item(uri).flag = flag;
    }

    synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flag && item.path.length() > 0;
    }

    void setSize(String uri, int size) {
        item(uri).size = size;
    }

    /**
     * The size is set first, so a status listener that reads the entry sees the new size.
     */
    void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gives CacheItem.empty() rather than null.
        return (item != null) ? item : CacheItem.empty();
    }

    String getDirectory() {
        return directory;
    }

    // A file in the cache directory for uri's download, named after the URI's hash and its file.
    String getTempPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : "";
    }

    void setPath(String uri, String path) {
        item(uri).path = path;
    }

    // The URI of the entry whose file is at path, or "" when none is.
    synchronized String getKey(String path) {
        // A linear scan in usage order; the first match wins, and iterating values does not count
        // as a use.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    /** Takes in other's entries; one with a file is kept over one without. */
    void mergeFrom(AudioCacheMap other) {
        // other is copied under its own lock, and this map is locked per entry, so neither lock is
        // held while taking the other.
        for (CacheItem theirs : other.snapshot()) {
            synchronized (this) {
                CacheItem ours = items.get(theirs.key);
                // Ours is kept only when it has a file and theirs does not; in each other case
                // theirs replaces it.
                if (ours == null || theirs.flag || !ours.flag) {
                    // A copy is stored so the two maps never share CacheItem objects; the put also
                    // moves the key to the end and may evict.
                    items.put(theirs.key, new CacheItem(theirs.key, theirs.path, theirs.size, theirs.flag, theirs.status));
                }
            }
        }
    }

    synchronized CacheItem[] snapshot() {
        return items.values().toArray(new CacheItem[0]);
    }

    /** Reads a map that write saved: FileNotFoundException when there is none. */
    static AudioCacheMap read(File file, int maxSize) throws IOException {
        // Checked separately so that callers can tell a missing file from an unreadable one.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        try (InputStream in = new FileInputStream(file)) {
            JSONObject json = new JSONObject(Playlist.PlaylistLoader.readText(in));
            // The map has no delete listener, so evictions while reading delete their files
            // without notice.
            AudioCacheMap map = new AudioCacheMap(maxSize, null, json.getString("directory"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String key = item.getString("key");
                // Past maxSize the oldest entries read so far are evicted as reading goes on, and
                // their files deleted.
                map.items.put(key, new CacheItem(key, item.getString("path"), item.getInt("size"),
                        item.getBoolean("flag"), CacheItem.CacheStatus.valueOf(item.getString("status"))));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file " + file, e);
        }
    }

    /** Saves the map as one JSON object: the directory and the entries. */
    void write(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // snapshot yields the least recently used entry first, which read relies on to rebuild
            // the order.
            for (CacheItem item : snapshot()) {
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("size", item.size)
                        .put("flag", item.flag).put("status", item.status.name()));
            }
            JSONObject json = new JSONObject().put("directory", directory).put("items", array);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
