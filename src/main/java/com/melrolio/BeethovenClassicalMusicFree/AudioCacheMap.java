package com.melrolio.BeethovenClassicalMusicFree;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's records: a CacheItem for each track URI. The service, its worker services
 * and the screens' background tasks use one map from several threads, so every method holds the
 * map's lock. Once more than maxSize files are kept, the map deletes the kept file of lowest
 * priority (the oldest first among equals) and tells its DeletionListener.
 */
public class AudioCacheMap
{
    /** Told when the map has deleted a kept file to make room, and whether the delete worked. */
    public interface DeletionListener
    {
        void onDeleted(String fileUri, String localPath, boolean result);
    }

    /** Stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by the others without the lock. Each is
     * read once into a local and called outside the lock.
     */
    public volatile StatusCallback statusCallback;
    public volatile DeletionListener deletionListener;
    private final int maxSize;
    /**
     * Insertion order matters: among kept files of equal priority the earliest added is evicted
     * first, and save writes records in this order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeletionListener deletionListener)
    {
        this.maxSize = maxSize;
        this.deletionListener = deletionListener;
    }

    /**
     * Reads the records stored in the app's private file fileName, stopping early when the task
     * is cancelled. Throws FileNotFoundException when there is no such file.
     */
    public void load(Context context, String fileName, CacheTask task) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // File layout: an int count, then for each record the key, fileName, saved, status
            // name and priority. Records read before a cancel or a failed read stay in the map. An
            // unknown status name throws IllegalArgumentException.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.saved = in.readBoolean();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.priority = in.readInt();
                // The lock is taken per record, so other threads are not held up by the file
                // reads.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        }
    }

    /**
     * Writes the records to the app's private file fileName in the form load reads. The file is
     * replaced only by a complete write: false when the task was cancelled first.
     */
    public boolean save(Context context, String fileName, CacheTask task) throws IOException
    {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // The entries are copied under the lock so the write runs without holding it. The
            // CacheItem objects are still shared, so their fields are read under the lock below.
            entries = new ArrayList<>(items.entrySet());
        }
        String partName = fileName + ".part";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
            // The count is the full size even if the write stops early; such a file is deleted
            // below and never replaces the real one.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                synchronized (this) {
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.saved);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.priority);
                }
            }
        }
        File part = context.getFileStreamPath(partName);
        if (task.isCancelled()) {
            part.delete();
            return false;
        }
        // On a failed rename the .part file is left behind and the old file stays as it was.
        if (!part.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
        return true;
    }

    /** Adds the other map's items; where both know a track, a kept file wins over none. */
    public void merge(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        // The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = items.get(entry.getKey());
                // A record is replaced only when this map lacks it, or holds it unkept while the
                // other keeps it. The other map's CacheItem itself is put, so both maps then share
                // that object.
                if (item == null || (!item.saved && entry.getValue().saved)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /** The track's record, or an empty one when the map has none. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The empty record is not added to the map, so changing its fields stores nothing.
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key)
    {
        return getItem(key).status;
    }

    /** Sets the track's status, adding a record for a track the map lacks, and reports it. */
    public void setStatus(String key, CacheItem.CacheItemStatus status)
    {
        synchronized (this) {
            obtain(key).status = status;
        }
        // Reported outside the lock, so the callback can call back into the map.
        reportStatus(key, status);
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).saved;
    }

    /** Marks the track's file as kept or not; keeping one too many makes room first. */
    public void setCached(String key, boolean cached)
    {
        String evictedKey = null;
        String evictedPath = null;
        synchronized (this) {
            // The track just marked is never the one evicted. Example: with maxSize 2, A kept at
            // priority 1 and B at 3, marking C kept makes 3 kept files, so A is evicted. The
            // strict < keeps the first found among equal priorities.
            obtain(key).saved = cached;
            int keptCount = 0;
            CacheItem evicted = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                if (item.saved) {
                    keptCount++;
                    if (!entry.getKey().equals(key) && (evicted == null || item.priority < evicted.priority)) {
                        evicted = item;
                        evictedKey = entry.getKey();
                    }
                }
            }
            // At most one file is evicted per call.
            if (keptCount <= maxSize || evicted == null) {
                return;
            }
            // The path is read and the record cleared under the lock; the file is deleted outside
            // it.
            evictedPath = getFilePath(evictedKey);
            evicted.saved = false;
            evicted.status = CacheItem.CacheItemStatus.READY;
        }
        File file = new File(evictedPath);
        // A file that is already gone counts as deleted.
        boolean deleted = file.delete() || !file.exists();
        reportStatus(evictedKey, CacheItem.CacheItemStatus.READY);
        DeletionListener listener = deletionListener;
        if (listener != null) {
            listener.onDeleted(evictedKey, evictedPath, deleted);
        }
    }

    public synchronized void setPriority(String key, int priority)
    {
        obtain(key).priority = priority;
    }

    public void update(String key, int priority, CacheItem.CacheItemStatus status)
    {
        synchronized (this) {
            // The priority is set before the status is reported, so the status callback sees the
            // new priority.
            obtain(key).priority = priority;
        }
        setStatus(key, status);
    }

    /** The folder that holds the downloaded files: the app's cache folder on external storage. */
    public String getFolderPath()
    {
        // A fixed folder under the external storage root, not a folder derived from the Context.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.melrolio.BeethovenClassicalMusicFree/cache/audio").getAbsolutePath();
    }

    /** A path in the cache folder for the track's file, named after the URI. */
    public String createFilePath(String key)
    {
        // hashCode may be negative; toHexString gives its unsigned form, e.g. -1 becomes
        // "ffffffff".
        String name = Integer.toHexString(key.hashCode());
        String lastSegment = Uri.parse(key).getLastPathSegment();
        if (lastSegment != null) {
            name += "_" + lastSegment;
        }
        return new File(getFolderPath(), name).getAbsolutePath();
    }

    /** Records the track's file: by its name when it lies in the cache folder. */
    public synchronized void setFilePath(String key, String path)
    {
        File file = new File(path);
        // Only the name is kept for files directly in the cache folder, and other paths stay
        // absolute; getFilePath restores the full path.
        obtain(key).fileName = getFolderPath().equals(file.getParent()) ? file.getName() : path;
    }

    /**
     * The full path of a track's file, given the track's URI or the item's fileName; "" for a
     * track with no file.
     */
    public synchronized String getFilePath(String keyOrName)
    {
        CacheItem item = items.get(keyOrName);
        // A string the map does not know is taken as a file name itself.
        String name = item != null ? item.fileName : keyOrName;
        if (name.isEmpty() || new File(name).isAbsolute()) {
            return name;
        }
        return new File(getFolderPath(), name).getAbsolutePath();
    }

    /** Where the track plays from: its kept file if that is there, its URI otherwise. */
    public synchronized String getUri(String key)
    {
        // When the record says kept but the file is missing, the track plays from its URI.
        if (isCached(key)) {
            File file = new File(getFilePath(key));
            if (file.exists()) {
                return Uri.fromFile(file).toString();
            }
        }
        return key;
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void reportStatus(String key, CacheItem.CacheItemStatus status)
    {
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }
}
